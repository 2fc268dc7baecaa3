/*
 * Configuration screen for one balance widget. It reads the widget id from the launching intent
 * and themes and translates its views from the app-wide "group.habit.tracker" preferences. It
 * preselects the period stored for that widget. On submit it saves the chosen period through the
 * provider, redraws the widget, and returns RESULT_OK with the id. The period lives in
 * "ExpenseBalanceWidgetPrefs" under "period_<id>", which this screen reads and the provider both
 * reads and writes.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONObject;

public class ExpenseTotalBalanceConfigActivity extends Activity {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent extra. The submit listener
     * captures it so that only this widget's period is saved and only this widget is redrawn.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private RadioGroup periodGroup;
    private Button submitButton;

    /**
     * Reads the same "period_<id>" key that the provider's savePeriod writes. A widget that was
     * never configured gets "month", so the month option is preselected.
     */
    private String loadSavedPeriod(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ExpenseBalanceWidgetPrefs", MODE_PRIVATE);
        return prefs.getString("period_" + widgetId, "month");
    }

    /**
     * Reads the asset lang/<code>.json into one JSONObject. Any failure, such as no file for the
     * code or malformed JSON, is logged and returns an empty object, so every optString lookup
     * below falls back to its English key.
     */
    private JSONObject loadTranslations(String langCode) {
        try {
            InputStream is = getAssets().open("lang/" + langCode + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            Log.e("BalanceConfig", "Error loading translation: " + langCode, e);
            return new JSONObject();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before any early finish, so leaving the screen without submitting reports cancel to
        // the widget host.
        setResult(RESULT_CANCELED);
        Window window = getWindow();
        if (window == null) {
            finish();
            return;
        }
        
        // Lays the window out edge to edge: API 30 and up use setDecorFitsSystemWindows, older
        // versions use the layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        setContentView(ResourceIds.expenseBalanceConfigLayout);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid id there is no widget to save or redraw, so the screen closes and the
        // result stays canceled.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        TextView titleTextView = findViewById(ViewIds.configTitle);
        TextView descriptionTextView = findViewById(ViewIds.configDescription);
        periodGroup = findViewById(ViewIds.periodRadioGroup);
        RadioButton radioThisWeek = findViewById(ViewIds.radioThisWeek);
        RadioButton radioThisMonth = findViewById(ViewIds.radioThisMonth);
        RadioButton radioThisYear = findViewById(ViewIds.radioThisYear);
        submitButton = findViewById(ViewIds.submitButton);

        // Reads the same keys the provider reads for theme and language. Any mode other than
        // "dark", including an unknown value, gets the light colours.
        SharedPreferences prefs = getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String theme = prefs.getString("mode", "dark");
        String lang = prefs.getString("lang", "en");

        boolean isDark = theme.equals("dark");

        View decorView = window.getDecorView();

        // ORs into the existing flags so the layout flags set above on older versions are kept.
        if (!isDark) {
            // Dark status bar icons for the light theme
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        JSONObject translations = loadTranslations(lang);
        titleTextView.setText(translations.optString("Select Period", "Select Period"));
        descriptionTextView.setText(translations.optString("Select period for net change", "Select period for net change"));
        radioThisWeek.setText(translations.optString("This week", "This week"));
        radioThisMonth.setText(translations.optString("This month", "This month"));
        radioThisYear.setText(translations.optString("This year", "This year"));
        submitButton.setText(translations.optString("Submit", "Submit"));

        int bgColorInt = isDark ? StatusColors.backgroundGroupedDark : StatusColors.backgroundGroupedLight;
        int separatorColorInt = isDark ? StatusColors.surfaceGroupedDark : StatusColors.surfaceGroupedLight;
        int textColorInt = StatusColors.labelColor(isDark);
        int textColorSecondary = android.graphics.Color.parseColor("#8E8E93");

        View topBar = findViewById(ViewIds.topBar);
        View separator = findViewById(ViewIds.separator);

        topBar.setBackgroundColor(bgColorInt);
        separator.setBackgroundColor(separatorColorInt);
        
        titleTextView.setTextColor(textColorInt);
        descriptionTextView.setTextColor(textColorSecondary);
        radioThisWeek.setTextColor(textColorInt);
        radioThisMonth.setTextColor(textColorInt);
        radioThisYear.setTextColor(textColorInt);
        
        android.content.res.ColorStateList radioButtonColor = android.content.res.ColorStateList.valueOf(StatusColors.STRAWBERRY_RED);
        radioThisWeek.setButtonTintList(radioButtonColor);
        radioThisMonth.setButtonTintList(radioButtonColor);
        radioThisYear.setButtonTintList(radioButtonColor);

        // Maps the saved string to a radio button. Any value other than "week" or "year" checks
        // month, which matches the provider's default label and date range.
        String currentPeriod = loadSavedPeriod(this, appWidgetId);
        if (currentPeriod.equals("week")) {
            radioThisWeek.setChecked(true);
        } else if (currentPeriod.equals("year")) {
            radioThisYear.setChecked(true);
        } else {
            radioThisMonth.setChecked(true);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is checked (-1) or the id is unrecognised, the period stays "month".
                int checkedId = periodGroup.getCheckedRadioButtonId();
                String period = "month";
                if (checkedId == ViewIds.radioThisWeek) {
                    period = "week";
                } else if (checkedId == ViewIds.radioThisMonth) {
                    period = "month";
                } else if (checkedId == ViewIds.radioThisYear) {
                    period = "year";
                }

                // Must run before updateWidget, because updateWidget reads the period back from
                // preferences.
                ExpenseTotalBalanceWidgetProvider.savePeriod(ExpenseTotalBalanceConfigActivity.this, appWidgetId, period);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ExpenseTotalBalanceConfigActivity.this);
                ExpenseTotalBalanceWidgetProvider.updateWidget(ExpenseTotalBalanceConfigActivity.this, appWidgetManager, appWidgetId);

                // The widget host expects RESULT_OK with the widget id in the extras before it
                // keeps a newly placed widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }
}
