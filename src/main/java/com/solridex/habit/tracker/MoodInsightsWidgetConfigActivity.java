/*
 * Configuration screen shown when a Mood Insights widget is placed; it lets the user pick the
 * period the widget summarises. onCreate sets up an edge-to-edge window and applies the theme and
 * language from shared preferences. It then reads the widget id, finishing at once if none was
 * supplied, and builds one tappable row per period. A tap goes to savePeriod, which stores the
 * choice under a key per widget id and renders the widget through
 * MoodInsightsWidgetProvider.updateWidget. It then returns RESULT_OK with the id and closes.
 * Leaving without a tap keeps Activity's default cancelled result.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.ViewIds;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONObject;

public class MoodInsightsWidgetConfigActivity extends Activity {

    /**
     * These keys are the values saved to preferences, and their order sets the row order. Index i
     * must line up with the same index in the two text arrays below.
     */
    private static final String[] PERIOD_KEYS = {"week", "month", "year", "all_time"};
    private static final String[] PERIOD_TITLES = {
            "This Week", "This Month", "This Year", "All Time"
    };
    private static final String[] PERIOD_DESCRIPTIONS = {
            "Based on your week start", "Current calendar month",
            "Current calendar year", "Since you started tracking"
    };

    /**
     * Stays invalid unless the launching intent carries the widget id; savePeriod uses it to build
     * the per-widget preference key.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean isDarkMode = true;

    private int dpToPx(int dp) {
        // Example: 12 dp at density 2.75 rounds to 33 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Without a window, none of the edge-to-edge setup can be applied, so the screen closes.
        if (window == null) {
            finish();
            return;
        }

        // Let content draw behind status bar and nav bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system from adding a contrast scrim behind the transparent navigation bar.
            window.setNavigationBarContrastEnforced(false);
        }

        setContentView(ResourceIds.moodInsightsConfig);

        SharedPreferences prefs = getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String mode = prefs.getString("mode", "dark");
        String langCode = prefs.getString("lang", "en");
        JSONObject t = loadLanguage(this, langCode);

        isDarkMode = mode.equals("dark");
        int bg = isDarkMode ? StatusColors.backgroundGroupedDark : StatusColors.backgroundGroupedLight;
        int cardColor = isDarkMode ? StatusColors.surfaceGroupedDark : StatusColors.surfaceGroupedLight;
        int textColor = StatusColors.labelColor(isDarkMode);
        int secondaryColor = Color.parseColor("#8E8E93");

        // Dark status bar icons for light backgrounds
        View decor = window.getDecorView();
        if (!isDarkMode) {
            // The light-status-bar flag is OR-ed into the current flags, so the layout flags set
            // above on older versions are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Root
        findViewById(ViewIds.configRoot).setBackgroundColor(bg);

        // Header wrapper
        LinearLayout headerWrapper = findViewById(ViewIds.configHeader);
        headerWrapper.setBackgroundColor(bg);

        // Header content
        TextView title = findViewById(ViewIds.configTitle);
        title.setText(t.optString("Mood Insights", "Mood Insights"));
        title.setTextColor(textColor);

        TextView subtitle = findViewById(ViewIds.configSubtitle);
        subtitle.setText(t.optString("Select time period for insights", "Select time period for insights"));
        subtitle.setTextColor(secondaryColor);

        // Scroll area
        ScrollView scrollView = findViewById(ViewIds.configScroll);
        scrollView.setBackgroundColor(bg);

        // Options container + rounded card background
        LinearLayout optionsContainer = findViewById(ViewIds.periodOptions);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(cardColor);
        cardBg.setCornerRadius(dpToPx(12));
        // The rounded background sits on the container, so all rows and dividers share one card.
        optionsContainer.setBackground(cardBg);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // With no valid id there is nothing to configure or report back, so the rows are never
        // built.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Build period rows programmatically
        for (int i = 0; i < PERIOD_KEYS.length; i++) {
            final String key = PERIOD_KEYS[i];
            String titleStr = PERIOD_TITLES[i];
            String descStr = PERIOD_DESCRIPTIONS[i];

            // Translation files are keyed by the English text itself. A missing key or an empty
            // language object leaves the English string on screen.
            switch (key) {
                case "week":
                    titleStr = t.optString("This Week", "This Week");
                    descStr = t.optString("Based on your week start", "Based on your week start");
                    break;
                case "month":
                    titleStr = t.optString("This Month", "This Month");
                    descStr = t.optString("Current calendar month", "Current calendar month");
                    break;
                case "year":
                    titleStr = t.optString("This Year", "This Year");
                    descStr = t.optString("Current calendar year", "Current calendar year");
                    break;
                case "all_time":
                    titleStr = t.optString("All Time", "All Time");
                    descStr = t.optString("Since you started tracking", "Since you started tracking");
                    break;
            }

            // A divider goes before every row except the first, so four rows get three dividers.
            // Its 16 dp left margin lines up with the row text padding.
            if (i > 0) {
                View divider = new View(this);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
                dividerParams.setMargins(dpToPx(16), 0, 0, 0);
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(Color.parseColor(isDarkMode ? "#38545458" : "#1F3C3C43"));
                optionsContainer.addView(divider);
            }

            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            rowLayout.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
            rowLayout.setMinimumHeight(dpToPx(60));
            rowLayout.setClickable(true);
            rowLayout.setFocusable(true);

            TextView tvTitle = new TextView(this);
            tvTitle.setText(titleStr);
            tvTitle.setTextSize(17);
            tvTitle.setTextColor(textColor);
            tvTitle.setMaxLines(1);

            TextView tvDesc = new TextView(this);
            tvDesc.setText(descStr);
            tvDesc.setTextSize(13);
            tvDesc.setTextColor(secondaryColor);
            tvDesc.setMaxLines(1);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.setMargins(0, dpToPx(2), 0, 0);
            tvDesc.setLayoutParams(descParams);

            rowLayout.addView(tvTitle);
            rowLayout.addView(tvDesc);

            // key is a fresh final variable in each iteration, so every row's listener saves its
            // own period.
            rowLayout.setOnClickListener(v -> savePeriod(prefs, key, v));

            optionsContainer.addView(rowLayout);
        }
    }

    private void savePeriod(SharedPreferences prefs, String key, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        // The key includes the widget id, so several Mood Insights widgets can each keep a
        // different period.
        editor.putString("MOOD_INSIGHTS_PERIOD_" + widgetId, key);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // The render on the next lines can therefore read the new value without waiting for the
        // write.
        editor.apply();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        MoodInsightsWidgetProvider.updateWidget(this, appWidgetManager, widgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The host only keeps the newly placed widget when the result is RESULT_OK and carries its
        // id.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    public static JSONObject loadLanguage(Context context, String langCode) {
        try {
            InputStream is = context.getAssets().open("lang/" + langCode.toLowerCase() + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
