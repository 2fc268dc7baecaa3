/*
 * Lets the user pick which non-archived habit a newly placed widget shows. onCreate reads the
 * theme mode and language from the shared "group.habit.tracker" preferences and styles the layout
 * to draw edge to edge. It then builds one clickable row per habit from the "HABITS" JSON array.
 * Tapping a row runs saveSelection, which stores the habit id and name under keys ending in the
 * widget id, asks DrinkWaterWidgetProvider.updateWidget to redraw that widget, and returns
 * RESULT_OK. The activity finishes without setting a result if the launching intent has no widget
 * id or the habit list fails to parse.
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
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrinkWaterWidgetConfigActivity extends Activity {
    /**
     * Stays INVALID until read from the launching intent; it is also the suffix of both preference
     * keys that saveSelection writes.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Filled in step with habitIds, one entry per row, so the same index in both lists refers to
     * the same habit.
     */
    private ArrayList<String> habitNames = new ArrayList<>();
    private ArrayList<String> habitIds = new ArrayList<>();
    private boolean isDarkMode = true;

    /**
     * Scales by display density and rounds; for example, 12 dp at density 2.75 gives 33 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Without a window neither the styling nor the content can be set, so the activity ends at
        // once.
        if (window == null) {
            finish();
            return;
        }

        // On API 30 and up, content draws behind the system bars through
        // setDecorFitsSystemWindows; older versions get the same layout from the deprecated system
        // UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            @SuppressWarnings("deprecation")
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(visibility);
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Stops the system from adding its contrast scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        setContentView(ResourceIds.small_widget_settings_configuration_activity);

        // The widget provider reads this same file; mode, language, habit list and per-widget
        // selections all live here.
        SharedPreferences prefs = getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);

        String rawMode = prefs.getString("mode", "dark");
        String rawLang = prefs.getString("lang", "en");

        // loadLanguage returns an empty object on any failure, so every optString lookup below
        // falls back to its English default.
        org.json.JSONObject lang = loadLanguage(this, rawLang);
        // Any stored mode other than exactly "dark" gives the light theme.
        isDarkMode = rawMode.equals("dark");

        int rootBg    = isDarkMode ? StatusColors.backgroundDark : StatusColors.backgroundLight;
        int cardColor = isDarkMode ? StatusColors.cardDark : StatusColors.cardLight;
        int textPrimary = StatusColors.labelColor(isDarkMode);
        int textSec   = 0xFF8E8E93;
        int rowDivider = isDarkMode ? 0x38545458 : 0x1F3C3C43;

        // Status bar icon appearance: dark icons in light mode
        View decorView = window.getDecorView();
        if (!isDarkMode) {
            // The flag is ORed into the current visibility so the layout flags set above for pre-R
            // versions are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Background root
        findViewById(ViewIds.configRoot).setBackgroundColor(rootBg);

        // Header
        LinearLayout header = findViewById(ViewIds.configHeader);
        header.setBackgroundColor(rootBg);

        // Title
        TextView title = findViewById(ViewIds.configTitle);
        title.setText(lang.optString("Select a Habit", "Select a Habit"));
        title.setTextColor(textPrimary);

        // Subtitle
        TextView subtitle = findViewById(ViewIds.configSubtitle);
        subtitle.setText(lang.optString("Choose a habit for the statistics widget", "Choose a habit for the statistics widget"));
        subtitle.setTextColor(textSec);

        // Scroll
        ScrollView scrollView = findViewById(ViewIds.configScroll);
        scrollView.setBackgroundColor(rootBg);

        // List container
        LinearLayout listContainer = findViewById(ViewIds.habitList);
        // In dark mode the card uses this fixed color rather than StatusColors.cardDark.
        int actualCard = isDarkMode ? 0xFF2C2C2E : cardColor;
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(actualCard);
        cardBg.setCornerRadius(dpToPx(12));
        listContainer.setBackground(cardBg);

        // The widget id is read only after the layout is styled. If the host sent none, finishing
        // here leaves no widget configured.
        appWidgetId = getIntent() != null && getIntent().getExtras() != null
                ? getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                : AppWidgetManager.INVALID_APPWIDGET_ID;
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // A malformed stored list or a non-object entry throws into the catch below, which shows a
        // toast and closes the activity.
        try {
            String habitsJson = prefs.getString("HABITS", "[]");
            JSONArray array = new JSONArray(habitsJson);
            List<JSONObject> validHabits = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Archived habits are dropped first, so index i in the next loop counts only shown
                // rows; that index drives divider placement and the empty check.
                if (!obj.optBoolean("isArchived", false)) validHabits.add(obj);
            }
            for (int i = 0; i < validHabits.size(); i++) {
                JSONObject obj = validHabits.get(i);
                // optString yields an empty string when name or id is missing, so such a habit
                // still gets a row.
                String name = obj.optString("name");
                String id = obj.optString("id");
                habitNames.add(name);
                habitIds.add(id);

                // Divider before item (except first)
                if (i > 0) {
                    View divider = new View(this);
                    LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
                    // The divider is inset 16 dp on the left, matching the row's left padding.
                    dividerLp.setMargins(dpToPx(16), 0, 0, 0);
                    divider.setLayoutParams(dividerLp);
                    divider.setBackgroundColor(rowDivider);
                    listContainer.addView(divider);
                }

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                row.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
                row.setMinimumHeight(dpToPx(44));
                row.setClickable(true);
                row.setFocusable(true);

                TextView nameView = new TextView(this);
                nameView.setText(name);
                nameView.setTextSize(17);
                nameView.setTextColor(textPrimary);
                // Zero width with weight 1 lets the name take all space left after the chevron,
                // which pushes the chevron to the right edge.
                LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                nameView.setLayoutParams(nameLp);

                TextView chevron = new TextView(this);
                chevron.setText("›");
                chevron.setTextSize(22);
                chevron.setTextColor(0xFFC7C7CC);

                row.addView(nameView);
                row.addView(chevron);

                // The lambda captures this row's own id and name, so each row saves its own habit.
                row.setOnClickListener(v -> saveSelection(prefs, id, name, v));
                listContainer.addView(row);
            }

            // An empty or fully archived list shows a placeholder instead of closing.
            if (validHabits.size() == 0) {
                TextView empty = new TextView(this);
                empty.setText(lang.optString("No habits found", "No habits found"));
                empty.setTextColor(textSec);
                empty.setTextSize(17);
                empty.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                empty.setGravity(android.view.Gravity.CENTER);
                listContainer.addView(empty);
            }
        } catch (Exception e) {
            Toast.makeText(this, lang.optString("Error loading habits", "Error loading habits"), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * updateWidget, which opens the same preference file, already sees the new habit id.
     */
    private void saveSelection(SharedPreferences prefs, String id, String name, View v) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("WIDGET_HABIT_ID_" + appWidgetId, id);
        editor.putString("WIDGET_HABIT_NAME_" + appWidgetId, name);
        editor.apply();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        DrinkWaterWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId);
        // The result echoes the widget id; the host needs RESULT_OK with it to keep the widget it
        // placed.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Opens assets/lang/<lowercased code>.json, reads it into a buffer sized by available(), and
     * parses it as UTF-8 JSON. Any exception, such as a missing file or bad JSON, is printed and
     * an empty object is returned, so callers' lookups use their defaults.
     */
    public static JSONObject loadLanguage(Context context, String code) {
        try {
            InputStream is = context.getAssets().open("lang/" + code.toLowerCase() + ".json");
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
