/*
 * Lets the user choose which non-archived habits a home-screen habit widget shows. onCreate styles
 * an edge-to-edge screen from the saved theme and language, reads the widget id from the launching
 * intent, restores that widget's earlier picks into selectedHabits and builds one checkbox row per
 * habit from the HABITS JSON in preferences. Checkbox changes go through onHabitChecked into that
 * shared set. The apply button hands the set to onApplyClicked, which stores it under a per-widget
 * key, calls HabitList.onUpdate for that one widget and returns RESULT_OK. The widget id must be
 * valid before the list is built or apply is wired.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.ViewIds;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetHabitSelectorActivity extends AppCompatActivity {

    private LinearLayout habitListLayout;
    private Button applyButton;

    /**
     * Ids that are currently checked; the set is seeded from saved preferences in onCreate and
     * changed afterwards only through onHabitChecked.
     */
    private Set<String> selectedHabits = new HashSet<>();

    /**
     * Stays INVALID unless the launching intent carries EXTRA_APPWIDGET_ID, and in that case
     * onCreate finishes early.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private boolean darkMode = true;

    /**
     * Scales dp to pixels by screen density and rounds the result: 12 dp at density 2.75 gives 33
     * px.
     */
    private int dpToPx(int value) {
        float density = this.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Because this is a set, checking the same id twice has no extra effect; buttonView is not
     * used.
     */
    private void onHabitChecked(String habitId, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            selectedHabits.add(habitId);
        } else {
            selectedHabits.remove(habitId);
        }
    }

    private void onApplyClicked(JSONObject lang, SharedPreferences prefs, String selectedKey, View v) {
        // An empty selection is refused with a localized toast and the activity stays open, so
        // this screen never saves an empty list.
        if(selectedHabits.isEmpty()) {
            Toast.makeText(WidgetHabitSelectorActivity.this, lang.optString("Please select at least one habit", "Please select at least one habit"), Toast.LENGTH_SHORT).show();

            return;
        }

        // The key is SELECTED_HABITS_ plus the widget id, for example SELECTED_HABITS_42, so each
        // widget instance keeps its own list.
        prefs.edit().putStringSet(selectedKey, selectedHabits).apply();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetHabitSelectorActivity.this);
        // onUpdate runs after the save, and apply() updates the in-memory preferences at once, so
        // anything onUpdate reads from these preferences already sees the new set.
        HabitList provider = new HabitList();
        provider.onUpdate(WidgetHabitSelectorActivity.this, appWidgetManager, new int[]{widgetId});

        // The host that started this screen receives RESULT_OK with the same widget id in the
        // extras.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Reads assets/lang/<code>.json with the code lowercased, so "EN" opens lang/en.json. Any
     * failure, such as a missing file or bad JSON, is printed and returns an empty object, which
     * makes every optString lookup fall back to its English default.
     */
    public static JSONObject loadLanguage(Context context, String lang) {
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open("lang/" + lang.toLowerCase() + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch(Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // With no window nothing can be shown, so the activity finishes at once.
        if(window == null) {
            this.finish();
        } else {
            // Draws edge to edge: Android R and later use setDecorFitsSystemWindows, older
            // versions use layout flags, and both paths pair this with the transparent bars set
            // below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, this stops the system from adding a contrast scrim behind the
                // transparent navigation bar.
                window.setNavigationBarContrastEnforced(false);
            }

            this.setContentView(ResourceIds.layoutWidgetHabitSelector);
            SharedPreferences prefs = this.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            String mode = prefs.getString("mode", "dark");
            String lang = prefs.getString("lang", "en");
            JSONObject langData = loadLanguage(this, lang);
            // A missing mode means dark; any stored value other than "dark" gives the light
            // palette.
            boolean isDark = mode.equals("dark");
            this.darkMode = isDark;
            int bgColor = isDark ? StatusColors.backgroundGroupedDark:StatusColors.backgroundGroupedLight;
            int cardColor = isDark ? StatusColors.surfaceGroupedDark:StatusColors.surfaceGroupedLight;
            int textColor = StatusColors.labelColor(this.darkMode);
            int secondaryTextColor = Color.parseColor("#8E8E93");
            View decorView = window.getDecorView();
            if(!this.darkMode) {
                // The light-status-bar flag is ORed onto the existing flags, so the status icons
                // are drawn dark on the light background.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            View root = this.findViewById(ViewIds.selectorRoot);
            root.setBackgroundColor(bgColor);
            LinearLayout headerContainer = this.findViewById(ViewIds.selectorHeader);
            headerContainer.setBackgroundColor(bgColor);
            TextView headerTitle = this.findViewById(ViewIds.selectorTitle);
            headerTitle.setText(langData.optString("Select Habits", "Select Habits"));
            headerTitle.setTextColor(textColor);
            TextView subtitleText = this.findViewById(ViewIds.selectorSubtitle);
            subtitleText.setText(langData.optString("Choose which habits to display in the widget", "Choose which habits to display in the widget"));
            subtitleText.setTextColor(secondaryTextColor);
            ScrollView scrollView = this.findViewById(ViewIds.selectorScroll);
            scrollView.setBackgroundColor(bgColor);
            this.habitListLayout = this.findViewById(ViewIds.habitListContainer);
            // Dark mode uses a fixed card color instead of cardColor, and the rounded 12 dp
            // background sits behind the whole habit list.
            int cardBg = this.darkMode ? Color.parseColor("#2C2C2E"):cardColor;
            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setColor(cardBg);
            cardBackground.setCornerRadius(this.dpToPx(12));
            this.habitListLayout.setBackground(cardBackground);
            LinearLayout buttonContainer = this.findViewById(ViewIds.selectorFooter);
            buttonContainer.setBackgroundColor(bgColor);
            this.applyButton = this.findViewById(ViewIds.applyButton);
            String applyText = langData.optString("Apply", "Apply");
            this.applyButton.setText(applyText);
            this.applyButton.setTextColor(Color.WHITE);
            Intent intent = this.getIntent();
            Bundle extras = intent.getExtras();
            if(extras != null) {
                this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // With no valid id there is no key to load or save, so the screen closes after a toast
            // and no apply listener is attached.
            if(this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Toast.makeText(this, "Invalid widget ID", Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                String habitsJson = prefs.getString("HABITS", "[]");
                String selectedKey = "SELECTED_HABITS_" + this.widgetId;
                // Earlier picks for this widget pre-check their rows; the empty default leaves
                // every row unchecked on first setup.
                Set<String> previouslySelected = prefs.getStringSet(selectedKey, new HashSet<>());
                this.selectedHabits.addAll(previouslySelected);

                int i;
                try {
                    JSONArray habits = new JSONArray(habitsJson);
                    List<JSONObject> activeHabits = new ArrayList<>();

                    // Archived habits are dropped first, so the divider logic below counts only
                    // visible rows; a habit with no isArchived field counts as active.
                    for(i = 0; i < habits.length(); ++i) {
                        JSONObject habit = habits.getJSONObject(i);
                        boolean isArchived = habit.optBoolean("isArchived", false);
                        if(!isArchived) {
                            activeHabits.add(habit);
                        }
                    }

                    for(i = 0; i < activeHabits.size(); ++i) {
                        JSONObject habitObj = activeHabits.get(i);
                        String habitName = habitObj.optString("name", "Unnamed");
                        String habitId = habitObj.optString("id");
                        // Dividers go only between rows: three habits get two dividers, each 1 dp
                        // high and indented 52 dp from the left.
                        if(i > 0) {
                            View divider = new View(this);
                            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(1));
                            int indent = this.dpToPx(52);
                            dividerParams.setMargins(indent, 0, 0, 0);
                            divider.setLayoutParams(dividerParams);
                            int dividerColor = this.darkMode ? Color.parseColor("#38545458"):Color.parseColor("#1F3C3C43");
                            divider.setBackgroundColor(dividerColor);
                            this.habitListLayout.addView(divider);
                        }

                        LinearLayout row = new LinearLayout(this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        int padH = this.dpToPx(16);
                        int padV = this.dpToPx(12);
                        row.setPadding(padH, padV, padH, padV);
                        int minHeight = this.dpToPx(44);
                        row.setMinimumHeight(minHeight);
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setTag(habitId);
                        ColorStateList colorStateList = ColorStateList.valueOf(StatusColors.blueAccent);
                        checkBox.setButtonTintList(colorStateList);
                        // The checked state is set before the listener is attached, so restoring
                        // it does not call onHabitChecked.
                        if(this.selectedHabits.contains(habitId)) {
                            checkBox.setChecked(true);
                        }

                        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            this.onHabitChecked(habitId, buttonView, isChecked);
                        });
                        TextView habitLabel = new TextView(this);
                        habitLabel.setText(habitName);
                        habitLabel.setTextSize(17.0F);
                        habitLabel.setTextColor(textColor);
                        int leftPad = this.dpToPx(12);
                        habitLabel.setPadding(leftPad, 0, 0, 0);
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                        habitLabel.setLayoutParams(labelParams);
                        row.addView(checkBox);
                        row.addView(habitLabel);
                        row.setClickable(true);
                        row.setFocusable(true);
                        // Tapping anywhere on the row toggles the checkbox, which fires its
                        // listener, so row taps and box taps update selectedHabits the same way.
                        row.setOnClickListener(v -> {
                            checkBox.toggle();
                        });
                        this.habitListLayout.addView(row);
                    }

                    // With no active habits, a centered localized message fills the card instead
                    // of rows.
                    if(activeHabits.size() == 0) {
                        TextView emptyText = new TextView(this);
                        emptyText.setText(langData.optString("No habits found", "No habits found"));
                        emptyText.setTextColor(secondaryTextColor);
                        emptyText.setTextSize(17.0F);
                        int emptyPad = this.dpToPx(16);
                        emptyText.setPadding(emptyPad, emptyPad, emptyPad, emptyPad);
                        emptyText.setGravity(Gravity.CENTER);
                        this.habitListLayout.addView(emptyText);
                    }
                } catch(Exception e) {
                    // A HABITS value that is not a JSON array of objects is printed and the list
                    // stays without rows, but the apply button is still wired below.
                    e.printStackTrace();
                }

                // The listener captures langData, prefs and selectedKey from this onCreate call.
                this.applyButton.setOnClickListener((v) -> {
                    this.onApplyClicked(langData, prefs, selectedKey, v);
                });
            }
        }
    }
}
