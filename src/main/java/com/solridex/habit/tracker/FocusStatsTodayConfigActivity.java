/*
 * Configuration screen shown when a focus-stats widget is placed, where the user picks the period
 * the widget reports on. It starts with a cancelled result and reads the theme mode and language
 * from the shared "group.habit.tracker" preferences. It then localizes its labels from a JSON
 * asset, reads the widget id from the launching intent and preselects the period already stored
 * for that id. On submit it stores the chosen period under a per-widget key, renders the widget at
 * once through FocusStatsTodayWidgetProvider.updateWidget and returns RESULT_OK with the id. The
 * static savePeriod, getPeriod and clearPeriod methods are the period store that the provider also
 * reads in onUpdate and clears in onDeleted.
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
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class FocusStatsTodayConfigActivity extends Activity {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, which makes onCreate
     * finish without configuring anything.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Kept as a field because the submit listener and selectPeriod read the checked button after
     * onCreate's locals are gone.
     */
    private RadioGroup periodGroup;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so every early finish, or a back press, reports cancellation
        // and the host does not keep an unconfigured widget.
        setResult(RESULT_CANCELED);
        
        // Set up edge-to-edge with transparent status and navigation bars
        android.view.Window window = getWindow();
        // Without a window the screen cannot be shown, so it closes with the cancelled result
        // already set.
        if (window == null) {
            finish();
            return;
        }
        
        // API 30 and later replace the deprecated layout flags with
        // setDecorFitsSystemWindows(false) to draw behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            // Below API 30, use layout flags to allow drawing behind the system bars
            window.getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
        
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later this stops the system from adding its own scrim behind the now
            // transparent navigation bar.
            window.setNavigationBarContrastEnforced(false);
        }
        
        setContentView(ResourceIds.focusStatsConfig);
        View background = findViewById(ViewIds.configBackground);
        View line = findViewById(ViewIds.configLine);
        android.widget.TextView title = findViewById(ViewIds.configTitle);
        android.widget.TextView subtitle = findViewById(ViewIds.configSubtitle);
        periodGroup = findViewById(ViewIds.periodGroup);
        RadioButton todayBtn = findViewById(ViewIds.periodToday);
        RadioButton weekBtn = findViewById(ViewIds.periodWeek);
        RadioButton monthBtn = findViewById(ViewIds.periodMonth);
        RadioButton yearBtn = findViewById(ViewIds.periodYear);
        RadioButton allTimeBtn = findViewById(ViewIds.periodAllTime);
        Button submitBtn = findViewById(ViewIds.submitButton);
        
        // Get mode and language
        SharedPreferences prefs = getSharedPreferences("group.habit.tracker", MODE_PRIVATE);
        // Defaults to "dark"; any stored value other than exactly "dark" gives the light theme.
        String mode = prefs.getString("mode", "dark");
        boolean isDark = mode.equals("dark");
        String language = prefs.getString("lang", "en");
        
        // Use dark status bar icons in light mode
        android.view.View decorView = getWindow().getDecorView();
        if (!isDark) {
            // ORs the light-status-bar flag onto the current flags so the layout flags set above
            // on older APIs are kept.
            decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() | 
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        }
        
        // Load translation JSON
        org.json.JSONObject i18n = loadLanguage(language);
        
        // Translate text
        title.setText(i18n.optString("Select Time Period", "Select Time Period"));
        // Each label, the title above included, uses its English text as both the lookup key and
        // the fallback, so a missing key or an empty translation object still shows English.
        subtitle.setText(i18n.optString("Choose a time period for focus statistics", "Choose a time period for focus statistics"));
        todayBtn.setText(i18n.optString("Today", "Today"));
        weekBtn.setText(i18n.optString("This Week", "This Week"));
        monthBtn.setText(i18n.optString("This Month", "This Month"));
        yearBtn.setText(i18n.optString("This Year", "This Year"));
        allTimeBtn.setText(i18n.optString("All Time", "All Time"));
        submitBtn.setText(i18n.optString("Submit", "Submit"));
        
        // Apply theme
        int bgColor = isDark ? StatusColors.backgroundGroupedDark : StatusColors.backgroundGroupedLight;
        int lineColor = isDark ? StatusColors.surfaceGroupedDark : StatusColors.surfaceGroupedLight;
        int textColor = StatusColors.labelColor(isDark);
        // The secondary text colour is the same in both themes; only the primary colours switch on
        // isDark.
        int secondaryTextColor = Color.parseColor("#8E8E93");
        background.setBackgroundColor(bgColor);
        line.setBackgroundColor(lineColor);
        title.setTextColor(textColor);
        subtitle.setTextColor(secondaryTextColor);
        todayBtn.setTextColor(textColor);
        weekBtn.setTextColor(textColor);
        monthBtn.setTextColor(textColor);
        yearBtn.setTextColor(textColor);
        allTimeBtn.setTextColor(textColor);
        
        // Apply accent color to radio buttons
        ColorStateList accentColor = ColorStateList.valueOf(StatusColors.blueAccent);
        todayBtn.setButtonTintList(accentColor);
        weekBtn.setButtonTintList(accentColor);
        monthBtn.setButtonTintList(accentColor);
        yearBtn.setButtonTintList(accentColor);
        allTimeBtn.setButtonTintList(accentColor);
        
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // getInt falls back to INVALID_APPWIDGET_ID when the extra is absent, and a missing extras
        // bundle leaves the field at its initial invalid value.
        if (b != null) widgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // With no valid id there is nothing to configure, so the activity finishes and the
        // cancelled result stands.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { 
            finish(); 
            return; 
        }
        
        // Load saved period and select appropriate radio button
        String savedPeriod = getPeriod(this, widgetId);
        // getPeriod gives "today" for a widget with no stored period, so a freshly placed widget
        // opens with Today checked.
        selectPeriod(savedPeriod);
        
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts at "today" so both the Today button and a group with nothing checked
                // store "today"; the chain maps each other button id to its period string.
                String selectedPeriod = "today";
                if (periodGroup.getCheckedRadioButtonId() == ViewIds.periodWeek) selectedPeriod = "week";
                else if (periodGroup.getCheckedRadioButtonId() == ViewIds.periodMonth) selectedPeriod = "month";
                else if (periodGroup.getCheckedRadioButtonId() == ViewIds.periodYear) selectedPeriod = "year";
                else if (periodGroup.getCheckedRadioButtonId() == ViewIds.periodAllTime) selectedPeriod = "allTime";
                
                // Saved first because later onUpdate calls read the period back from preferences,
                // while this immediate update receives it directly.
                savePeriod(FocusStatsTodayConfigActivity.this, widgetId, selectedPeriod);
                
                // Update widget immediately
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(FocusStatsTodayConfigActivity.this);
                FocusStatsTodayWidgetProvider.updateWidget(FocusStatsTodayConfigActivity.this, widgetManager, widgetId, selectedPeriod);
                
                // The host expects the widget id back with RESULT_OK to keep the widget it is
                // adding.
                Intent r = new Intent();
                r.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, r);
                finish();
            }
        });
    }
    
    /**
     * Maps a stored period string to its radio button; any string not listed keeps the Today
     * default.
     */
    private void selectPeriod(String period) {
        int resId = ViewIds.periodToday; // default to today
        switch (period) {
            case "today":
                resId = ViewIds.periodToday;
                break;
            case "week":
                resId = ViewIds.periodWeek;
                break;
            case "month":
                resId = ViewIds.periodMonth;
                break;
            case "year":
                resId = ViewIds.periodYear;
                break;
            case "allTime":
                resId = ViewIds.periodAllTime;
                break;
        }
        periodGroup.check(resId);
    }
    
    /**
     * Reads the whole asset "lang/<lang>.json" into a buffer sized by available() and parses it.
     * Any failure, such as a missing file or bad JSON, retries with "lang/en.json". If that also
     * fails, it returns an empty object, which leaves every optString call on its English
     * fallback. For example, a stored "xx" with no asset falls back to English.
     */
    private org.json.JSONObject loadLanguage(String lang) {
        try {
            java.io.InputStream is = getAssets().open("lang/" + lang + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new org.json.JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback to English if language file not found
            try {
                java.io.InputStream is = getAssets().open("lang/en.json");
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                String json = new String(buffer, "UTF-8");
                return new org.json.JSONObject(json);
            } catch (Exception ex) {
                ex.printStackTrace();
                return new org.json.JSONObject();
            }
        }
    }
    
    /**
     * Periods live in their own preferences file under "focus_period_<id>", for example
     * "focus_period_42" for widget 42. apply() writes asynchronously.
     */
    static void savePeriod(Context c, int id, String period) {
        SharedPreferences p = c.getSharedPreferences("com.solridex.habit.tracker.FocusStatsTodayWidget", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putString("focus_period_" + id, period);
        e.apply();
    }
    
    /**
     * Returns "today" when nothing is stored for this id.
     */
    static String getPeriod(Context c, int id) {
        SharedPreferences p = c.getSharedPreferences("com.solridex.habit.tracker.FocusStatsTodayWidget", Context.MODE_PRIVATE);
        return p.getString("focus_period_" + id, "today");
    }
    
    /**
     * Removes the stored period so it does not outlive the widget; the provider calls this from
     * onDeleted.
     */
    static void clearPeriod(Context c, int id) {
        SharedPreferences p = c.getSharedPreferences("com.solridex.habit.tracker.FocusStatsTodayWidget", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.remove("focus_period_" + id);
        e.apply();
    }
}
