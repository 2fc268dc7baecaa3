/*
 * Lets the user choose which non-archived habit one calendar widget instance shows. onCreate
 * styles an edge-to-edge window from the "mode" and "lang" entries in the "group.habit.tracker"
 * preferences. It reads the widget id from the launching intent and builds one tappable row per
 * habit from the "HABITS" JSON array. Tapping a row calls saveHabitSelection, which stores the
 * habit id under a key suffixed with the widget id and redraws the widget through
 * HabitCalendarWidgetProvider.updateWidget. It then returns RESULT_OK to the widget host.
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
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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

public class HabitCalendarWidgetConfigActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID until read from the launching intent; onCreate closes the
     * activity if the id is never replaced.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * These two lists and the rows are filled in the same order, so index i in each list refers to
     * the same habit.
     */
    private ArrayList<String> habitNames = new ArrayList<>();
    private ArrayList<String> habitIds = new ArrayList<>();
    /**
     * Overwritten in onCreate from the "mode" preference; any value other than exactly "dark"
     * means light.
     */
    private boolean darkMode = true;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 12 dp at density 2.75 gives 33 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads lang/<code>.json with the code lowercased, so "EN" opens lang/en.json. A missing
     * asset, bad JSON or null code all yield an empty object, so every optString lookup then falls
     * back to the English key passed as its default.
     */
    public static JSONObject loadLanguage(Context context, String langCode) {
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open("lang/" + langCode.toLowerCase() + ".json");
            // The buffer is sized by available() and filled with a single read, so the whole asset
            // must be reported and delivered at once.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Stores the choice under the per-widget key that the provider reads back, reloads the grid
     * and redraws the widget. It then returns the widget id with RESULT_OK, as a widget
     * configuration activity must.
     */
    private void saveHabitSelection(SharedPreferences prefs, String habitId, View v) {
        // apply() updates the in-memory preferences at once, so updateWidget two lines later
        // already sees the new id even though the disk write is asynchronous.
        prefs.edit().putString("CALENDAR_WIDGET_HABIT_ID_" + appWidgetId, habitId).apply();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ViewIds.calendarGrid);
        HabitCalendarWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Without a window no content view can be set, so the activity closes immediately.
        if (window == null) { finish(); return; }
        // API 30+ uses setDecorFitsSystemWindows for edge-to-edge drawing; older versions get the
        // equivalent layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // On API 29+ the system contrast scrim is turned off so the transparent navigation bar
        // stays transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        setContentView(ResourceIds.configLayout);

        Context context = this;
        SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String modeStr = prefs.getString("mode", "dark");
        String lang = prefs.getString("lang", "en");
        JSONObject languageObject = loadLanguage(context, lang);
        darkMode = modeStr.equals("dark");
        int bg = darkMode ? StatusColors.backgroundGroupedDark : StatusColors.backgroundGroupedLight;
        int card = darkMode ? StatusColors.surfaceGroupedDark : StatusColors.surfaceGroupedLight;
        int textPrimary = StatusColors.labelColor(darkMode);
        int textSecondary = Color.parseColor("#8E8E93");

        // ✅ Edge-to-edge system bar appearance
        android.view.View decorView = window.getDecorView();
        // This ORs onto the current flags, so the layout flags set above for older versions are
        // kept. Dark status bar icons are requested only in light mode.
        if (!darkMode) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // ✅ Background
        findViewById(ViewIds.configRoot).setBackgroundColor(bg);
        LinearLayout container = findViewById(ViewIds.configContainer);
        container.setBackgroundColor(bg);

        // ✅ Title
        TextView title = findViewById(ViewIds.configTitle);
        title.setText(languageObject.optString("Select a Habit", "Select a Habit"));
        title.setTextColor(textPrimary);

        // ✅ Subtitle
        TextView subtitle = findViewById(ViewIds.configSubtitle);
        subtitle.setText(languageObject.optString("Choose a habit for the calendar widget", "Choose a habit for the calendar widget"));
        subtitle.setTextColor(textSecondary);

        // ✅ Habits card background
        ScrollView scrollView = findViewById(ViewIds.habitScroll);
        scrollView.setBackgroundColor(bg);
        LinearLayout habitsList = findViewById(ViewIds.habitList);
        GradientDrawable cardBg = new GradientDrawable();
        // In dark mode the card uses a fixed colour, so card only takes effect in light mode.
        cardBg.setColor(darkMode ? android.graphics.Color.parseColor("#2C2C2E") : card);
        cardBg.setCornerRadius(dpToPx(12));
        habitsList.setBackground(cardBg);

        // The widget id is read after styling. Missing extras or a missing id leave it INVALID,
        // and the activity closes with the default canceled result.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        try {
            // An absent key parses as an empty array, which leads to the "No habits found" message
            // below.
            String habitsJson = prefs.getString("HABITS", "[]");
            JSONArray habitsArray = new JSONArray(habitsJson);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < habitsArray.length(); i++) {
                JSONObject h = habitsArray.getJSONObject(i);
                // Archived habits are skipped, the same filter the provider applies, so only
                // habits the widget can display are offered.
                if (h.optBoolean("isArchived", false)) continue;
                list.add(h);
            }
            for (int i = 0; i < list.size(); i++) {
                JSONObject h = list.get(i);
                String name = h.optString("name");
                String id = h.optString("id");
                habitNames.add(name);
                habitIds.add(id);

                // Divider between rows
                if (i > 0) {
                    View divider = new View(this);
                    LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
                    divParams.setMargins(dpToPx(16), 0, 0, 0);
                    divider.setLayoutParams(divParams);
                    divider.setBackgroundColor(Color.parseColor(darkMode ? "#38545458" : "#1F3C3C43"));
                    habitsList.addView(divider);
                }

                // Row: habit name + chevron
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
                row.setMinimumHeight(dpToPx(44));
                row.setClickable(true);
                row.setFocusable(true);

                TextView nameView = new TextView(this);
                nameView.setText(name);
                nameView.setTextSize(17f);
                nameView.setTextColor(textPrimary);
                // Zero width with weight 1 gives the name all the remaining width, which pushes
                // the chevron to the right edge.
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                nameView.setLayoutParams(nameParams);

                TextView chevron = new TextView(this);
                chevron.setText("›");
                chevron.setTextSize(22f);
                chevron.setTextColor(Color.parseColor("#C7C7CC"));

                row.addView(nameView);
                row.addView(chevron);

                // The lambda captures this iteration's id, so each row saves its own habit.
                row.setOnClickListener(v -> saveHabitSelection(prefs, id, v));
                habitsList.addView(row);
            }
            // Shown when no non-archived habit exists, including when "HABITS" is empty or absent.
            if (list.size() == 0) {
                TextView empty = new TextView(this);
                empty.setText(languageObject.optString("No habits found", "No habits found"));
                empty.setTextColor(textSecondary);
                empty.setTextSize(17f);
                empty.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                empty.setGravity(Gravity.CENTER);
                habitsList.addView(empty);
            }
        } catch (Exception e) {
            // Malformed "HABITS" JSON or a non-object entry shows a toast and closes the activity
            // without setting a result.
            Toast.makeText(this, languageObject.optString("Error loading habits", "Error loading habits"), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
