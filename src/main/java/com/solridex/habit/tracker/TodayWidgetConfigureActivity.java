/*
 * Builds the setup screen a launcher opens when a Today widget is placed, then saves which item
 * kinds that widget shows. onCreate reads the widget id from the launching intent and themes the
 * screen from the shared "group.habit.tracker" preferences. It adds one checkbox row per kind
 * (tasks, habits, recurring tasks), and each checkbox carries its preference-key prefix as a tag.
 * On submit, saveSelections reads those rows back and stores each state under prefix plus widget
 * id. If at least one kind is checked, it draws the widget through TodayWidgetProvider.onUpdate
 * and returns RESULT_OK.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.ViewIds;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;

import org.json.JSONObject;

public class TodayWidgetConfigureActivity extends AppCompatActivity {



    /**
     * Starts invalid so a launch without the extra is caught; once set it is the suffix of every
     * per-widget key, e.g. id 42 gives "WIDGET_SHOW_TASKS_42".
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * saveSelections finds the checkboxes by walking this container's children, so it relies on
     * each option row keeping its CheckBox as the first child.
     */
    private LinearLayout containerLayout;
    private boolean darkMode = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Without a window none of the edge-to-edge or theming calls below can run, so the screen
        // closes at once.
        if (window == null) {
            finish();
            return;

        }

        // API 30+ draws edge to edge through setDecorFitsSystemWindows; older versions get the
        // same layout through the legacy visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);

        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the system contrast scrim so the transparent navigation bar set above
            // stays transparent.
            window.setNavigationBarContrastEnforced(false);
        }

        setContentView(ResourceIds.todayWidgetConfigureLayout);

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(this, "Invalid widget ID", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // This is the same preferences file the widget provider and the app read, so the keys
        // written here are the ones onUpdate looks up.
        SharedPreferences prefs = getSharedPreferences("group.habit.tracker", MODE_PRIVATE);
        String theme = prefs.getString("mode", "dark");
        String lang = prefs.getString("lang", "en");
        // loadLanguage returns an empty object on any failure, so every optString below falls back
        // to its English text, which is also the lookup key.
        JSONObject stringsJson = loadLanguage(this, lang);

        darkMode = theme.equals("dark");


        int backgroundColor = darkMode ? StatusColors.backgroundGroupedDark : StatusColors.backgroundGroupedLight;
        int cardBackground = darkMode ? StatusColors.surfaceGroupedDark : StatusColors.surfaceGroupedLight;
        int textMain = StatusColors.labelColor(darkMode);
        int textSecondary = Color.parseColor("#8E8E93");
        View decorView = window.getDecorView();
        if (!darkMode) {
            // The flag is OR-ed onto the current visibility so the layout flags set earlier are
            // kept; dark mode leaves the light icons alone.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }


        findViewById(ViewIds.configureRoot).setBackgroundColor(backgroundColor);

        LinearLayout header = findViewById(ViewIds.headerLayout);
        header.setBackgroundColor(backgroundColor);

// Title
        TextView titleView = findViewById(ViewIds.titleText);
        titleView.setText(stringsJson.optString("Choose What to Show", "Choose What to Show"));
        titleView.setTextColor(textMain);

// Description
        TextView descView = findViewById(ViewIds.subtitleText);
        descView.setText(stringsJson.optString("Select which activities to display", "Select which activities to display"));
        descView.setTextColor(textSecondary);

// Main layout background
        findViewById(ViewIds.contentLayout).setBackgroundColor(backgroundColor);

// Options container (LinearLayout with rounded bg)
        containerLayout = findViewById(ViewIds.optionsContainer);
        // Dark mode uses a fixed fill here instead of cardBackground; light mode uses the grouped
        // surface colour.
        int containerBg = darkMode ? Color.parseColor("#2C2C2E") : cardBackground;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(containerBg);
        shape.setCornerRadius(dpToPx(12));
        containerLayout.setBackground(shape);

// Footer info text
        TextView infoText = findViewById(ViewIds.footerText);
        infoText.setText(stringsJson.optString(
                "To hide completed activities in the widget, enable the option in the app's Settings screen.",
                "To hide completed activities in the widget, enable the option in the app's Settings screen."));
        infoText.setTextColor(textSecondary);

// Submit button container
        findViewById(ViewIds.buttonContainer).setBackgroundColor(backgroundColor);

// Submit button
        Button submitButton = findViewById(ViewIds.submitButton);
        submitButton.setText(stringsJson.optString("Submit", "Submit"));
        submitButton.setTextColor(Color.WHITE); // Always white


// Option toggles
        String[] keys = {"WIDGET_SHOW_TASKS_", "WIDGET_SHOW_HABITS_", "WIDGET_SHOW_RECURRING_",};
        String[] labels = new String[] {
                stringsJson.optString("Tasks", "Tasks"),
                stringsJson.optString("Habits", "Habits"),
                stringsJson.optString("Periodic Tasks", "Periodic Tasks")

        };

// Validation message
        String validationMsg = stringsJson.optString("Select at least one option", "Select at least one option");

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String label = labels[i];
            // A missing key reads as true, so a newly placed widget starts with all three kinds
            // checked.
            boolean checked = prefs.getBoolean(key + widgetId, true);

            LinearLayout optionLayout = new LinearLayout(this);
            optionLayout.setOrientation(LinearLayout.HORIZONTAL);
            optionLayout.setGravity(Gravity.CENTER_VERTICAL);
            optionLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
            optionLayout.setMinimumHeight(dpToPx(44));

            CheckBox checkBox = new CheckBox(this);
            checkBox.setChecked(checked);
            // The tag is the only link from a checkbox back to its key, and saveSelections appends
            // the widget id to it.
            checkBox.setTag(key);

            int accentColor = StatusColors.blueAccent;
            checkBox.setButtonTintList(ColorStateList.valueOf(accentColor));

            TextView optionText = new TextView(this);
            optionText.setText(label);
            optionText.setTextSize(17f);
            optionText.setTextColor(textMain);
            optionText.setPadding(dpToPx(12), 0, 0, 0);
            // Width 0 with weight 1 lets the label take all width left after the checkbox.
            optionText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            optionLayout.addView(checkBox);
            optionLayout.addView(optionText);
            optionLayout.setClickable(true);
            optionLayout.setFocusable(true);
            // Tapping anywhere in the row toggles the box, so the whole row of at least 44 dp is
            // the touch target.
            optionLayout.setOnClickListener(v -> checkBox.toggle());

            containerLayout.addView(optionLayout);

            // Dividers go only between rows, so three rows give two dividers; they are plain
            // Views, so saveSelections skips them.
            if (i < keys.length - 1) {
                View divider = new View(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
                params.setMargins(dpToPx(52), 0, 0, 0);
                divider.setLayoutParams(params);
                divider.setBackgroundColor(Color.parseColor(darkMode ? "#38545458" : "#1F3C3C43"));
                containerLayout.addView(divider);
            }
        }

        submitButton.setOnClickListener(v -> saveSelections(prefs, validationMsg, v));
    }


    /**
     * Rounds dp times screen density, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Each box's state is written before the count check, so with nothing checked the all-false
     * values are still saved while the screen stays open and no result is set.
     */
    private void saveSelections(SharedPreferences prefs, String errorMsg, View v) {
        int selectedCount = 0;
        for (int i = 0; i < containerLayout.getChildCount(); i++) {
            View child = containerLayout.getChildAt(i);
            // Only the option rows are LinearLayouts; the divider Views fail this test and are
            // passed over.
            if (child instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) child;
                if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) layout.getChildAt(0);
                    String key = (String) checkBox.getTag();
                    boolean checked = checkBox.isChecked();
                    prefs.edit().putBoolean(key + widgetId, checked).apply();
                    if (checked) selectedCount++;
                }
            }
        }


        if (selectedCount == 0) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // The host runs no onUpdate for a widget that has a configure screen, so draw it here; it
        // also tells the list to reload before the host receives RESULT_OK, so it uses the new
        // selections.
        new TodayWidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{widgetId});

        // The host needs the widget id back with RESULT_OK to keep the widget; finishing without a
        // result leaves it unconfirmed.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);
        finish();
    }


    /**
     * Reads the whole asset "lang/<code in lower case>.json", so "EN" opens lang/en.json. A
     * missing file or bad JSON gives an empty object, and callers then fall back to their English
     * defaults.
     */
    public static JSONObject loadLanguage(Context context, String langCode) {
        try {
            InputStream is = context.getAssets().open("lang/" + langCode.toLowerCase() + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject(); // fallback
        }
    }
}
