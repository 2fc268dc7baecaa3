/*
 * Lets the user choose which budget a budget widget instance shows. The screen takes its theme and
 * language from stored preferences, reads the widget id from the launching intent, and then builds
 * one tappable row for each stored budget. A tap stores the choice, redraws the widget and returns
 * RESULT_OK with the widget id. A missing widget id or unreadable budget data ends the screen with
 * the cancelled result set at the start.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.ViewIds;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that binds one budget widget instance to a budget. The budget id is stored per widget id
 * through ExpenseBudgetCategoryWidgetProvider.saveBudgetId, which the provider reads back.
 */
public class ExpenseBudgetCategoryConfigActivity extends Activity {
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id, and onCreate then closes
     * the screen.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Multiplies dp by the screen density and rounds; for example, 12 dp at density 2.75 gives 33
     * px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without a pick tells the host the widget was not configured.
        setResult(RESULT_CANCELED);
        setContentView(ResourceIds.expenseBudgetCategoryConfigLayout);

        SharedPreferences prefs = getSharedPreferences("group.habit.tracker", MODE_PRIVATE);
        // A missing mode key counts as dark; any stored value other than "dark" gives the light
        // theme.
        boolean isDarkMode = prefs.getString("mode", "dark").equals("dark");
        JSONObject lang = DrinkWaterWidgetConfigActivity.loadLanguage(this, prefs.getString("lang", "en"));

        int rootBg = isDarkMode ? StatusColors.backgroundDark : StatusColors.backgroundLight;
        int textPrimary = StatusColors.labelColor(isDarkMode);
        findViewById(ViewIds.configRoot).setBackgroundColor(rootBg);
        TextView title = findViewById(ViewIds.configTitle);
        title.setText(lang.optString("Budget", "Budget"));
        title.setTextColor(textPrimary);
        TextView subtitle = findViewById(ViewIds.configSubtitle);
        subtitle.setText(lang.optString("Tap to select a budget", "Tap to select a budget"));
        // The subtitle uses one fixed gray in both themes.
        subtitle.setTextColor(0xFF8E8E93);

        Bundle extras = getIntent().getExtras();
        if (extras != null) appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        LinearLayout listContainer = findViewById(ViewIds.budgetList);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(isDarkMode ? StatusColors.cardDark : StatusColors.cardLight);
        cardBg.setCornerRadius(dpToPx(12));
        listContainer.setBackground(cardBg);

        try {
            // Missing keys read as empty arrays, which leave the list empty instead of failing.
            JSONArray budgets = new JSONArray(prefs.getString("BUDGETS", "[]"));
            JSONArray categories = new JSONArray(prefs.getString("INCOME_CATEGORY", "[]"));
            for (int i = 0; i < budgets.length(); i++) {
                JSONObject budget = budgets.getJSONObject(i);
                // getString throws when a budget has no id or categoryId, which jumps to the catch
                // below.
                String budgetId = budget.getString("id");
                // Both a JSON null and a missing subCategoryId become the empty string.
                String subCategoryId = budget.isNull("subCategoryId") ? "" : budget.optString("subCategoryId", "");
                TextView row = new TextView(this);
                // The name the budget widget shows for it.
                row.setText(ExpenseBudgetCategoryWidgetProvider.categoryName(categories, budget.getString("categoryId"), subCategoryId, lang));
                row.setTextSize(17);
                row.setTextColor(textPrimary);
                row.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
                row.setOnClickListener(v -> {
                    // Saved first, because updateWidget reads the budget id back.
                    ExpenseBudgetCategoryWidgetProvider.saveBudgetId(this, appWidgetId, budgetId);
                    ExpenseBudgetCategoryWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
                    // The host keeps the new widget only when the activity returns RESULT_OK with
                    // the widget's id.
                    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                    finish();
                });
                listContainer.addView(row);
            }
        } catch (Exception e) {
            // Any failure, including one malformed entry, shows this toast and closes with the
            // cancelled result, even when some rows were already added.
            Toast.makeText(this, lang.optString("Error loading data", "Error loading data"), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
