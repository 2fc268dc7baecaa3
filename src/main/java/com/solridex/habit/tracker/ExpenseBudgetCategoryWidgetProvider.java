/*
 * Renders an Android home-screen widget that shows spending against one expense budget, rebuilt
 * whenever the system or a custom broadcast asks for an update. For each widget id, updateWidget
 * reads the theme, language and subscription flag from the "group.habit.tracker" preferences.
 * Non-subscribers get a Pro label that launches the app. Subscribers get either budget figures or
 * a "select a budget" prompt, and a tap opens ExpenseBudgetCategoryConfigActivity. The figures
 * come from calculateBudgetData, which finds the stored budget JSON, resolves its category name,
 * computes the current cycle with computeCycle and sums matching expenses with sumSpent into a
 * BudgetSummary. Each widget's chosen budget id lives in a separate preferences file under
 * "budget_id_<widgetId>": saveBudgetId writes it, getBudgetId reads it and onDeleted removes it.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.DrawableIds;
import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.ViewIds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; all data is read from shared preferences and assets on every update, so
 * instances created by the system for each broadcast need nothing carried between calls.
 */
public class ExpenseBudgetCategoryWidgetProvider extends AppWidgetProvider {

    // Helper classes
    static class BudgetSummary {
        /**
         * Carries computed figures from calculateBudgetData to bindBudgetViews; the *Str fields
         * are preformatted so binding does no number formatting itself.
         */
        String categoryName;
        double totalSpent;
        double limit;
        /**
         * Can exceed 100 when overspent, e.g. 250 spent of 200 gives 125; it is 0 whenever the
         * limit is not positive.
         */
        double percentUsed;
        double remaining;
        /**
         * Counts today as well as the cycle's last day, and is clamped so it is never negative.
         */
        int daysLeft;
        String frequencyLabel;
        int statusColor;
        /**
         * Prefixed to the amount strings with no space, e.g. "$" + "1,250.5" shows "$1,250.5".
         */
        String currencyCode;
        String totalSpentStr;
        String limitStr;
        /**
         * Rounded whole percent without the "%" sign, which bindBudgetViews appends.
         */
        String progressPercentStr;
    }

    /**
     * Date range of one budget period, inclusive at both ends, since sumSpent keeps dates that are
     * neither before start nor after end.
     */
    static class BudgetCycle {
        LocalDate start;
        LocalDate end;
        /**
         * Only "active" cycles are displayed; calculateBudgetData returns null for the other two.
         */
        String status; // "active", "upcoming", "ended"
    }

    // Update all widgets
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is updated on its own; updateWidget catches its own exceptions, so one failing
        // widget does not stop the rest.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard update broadcast routed to onUpdate, and the
        // custom action below adds a second way to refresh.
        super.onReceive(context, intent);
        // The constant is on the left so an intent with a null action is simply ignored.
        if ("com.solridex.UPDATE_EXPENSE_BUDGET_WIDGETS".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ExpenseBudgetCategoryWidgetProvider.class);
            // Collects every placed instance of this provider; if none exist the array is empty
            // and onUpdate does nothing.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Public and static so it can refresh a single widget without a provider instance. Any
     * exception is logged and the widget keeps whatever the host last showed.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            // Read data from SharedPreferences
            SharedPreferences appSharedPrefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            // Any stored mode other than exactly "dark" is treated as light.
            String themeMode = appSharedPrefs.getString("mode", "dark");
            String language = appSharedPrefs.getString("lang", "en");
            boolean isDarkMode = themeMode.equals("dark");
            // An empty JSONObject comes back if the language file cannot be loaded, so every
            // optString lookup below falls back to its English key.
            JSONObject translations = loadTranslations(context, language);

            // Check subscription status
            boolean isSubscribed = Boolean.parseBoolean(appSharedPrefs.getString("isSubscribed", "false"));

            // The subscription flag is stored as text and Boolean.parseBoolean accepts only "true"
            // (any case), so a missing or malformed value shows the Pro label. Each branch below
            // sets the visibility of every section it uses on this freshly built RemoteViews.
            RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.expense_budget_category_widget_layout);

            // Set background
            int bgResourceId = isDarkMode ? DrawableIds.widget_bg_dark : DrawableIds.widget_bg_light;

            // Get theme color using StatusColors helper
            int labelColor = StatusColors.labelColor(isDarkMode);

            // Set before branching so both the Pro and the subscribed layouts get the themed
            // background.
            views.setInt(ViewIds.widget_background, "setBackgroundResource", bgResourceId);

            // Handle non-subscription case
            if (!isSubscribed) {
                // Hides every data section and the empty prompt so only the Pro label remains.
                views.setInt(ViewIds.header_container, "setVisibility", View.GONE);
                views.setInt(ViewIds.percent_text, "setVisibility", View.GONE);
                views.setInt(ViewIds.amounts_container, "setVisibility", View.GONE);
                views.setInt(ViewIds.progress_container, "setVisibility", View.GONE);
                views.setInt(ViewIds.footer_container, "setVisibility", View.GONE);
                views.setInt(ViewIds.empty_state_text, "setVisibility", View.GONE);

                views.setInt(ViewIds.pro_text, "setVisibility", View.VISIBLE);
                // Translation keys are the English strings themselves, and the same text is the
                // fallback.
                views.setTextViewText(ViewIds.pro_text, translations.optString("SolriDex Pro", "SolriDex Pro"));

                // Apply theme color to SolriDex Pro text
                views.setTextColor(ViewIds.pro_text, labelColor);

                // Set click intent to open the app
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // getLaunchIntentForPackage can return null, in which case the widget is left
                // without a tap action.
                if (launchIntent != null) {
                    // Using the widget id as request code keeps each widget's PendingIntent
                    // separate; FLAG_UPDATE_CURRENT refreshes extras on an existing one and
                    // FLAG_IMMUTABLE stops the host from altering it.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent, 
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(ViewIds.widget_root, pendingIntent);
                }

                appWidgetManager.updateAppWidget(appWidgetId, views);
                // Returning here keeps non-subscribers from getting the configuration tap action
                // attached below.
                return;
            }

            views.setInt(ViewIds.pro_text, "setVisibility", View.GONE);

            // Get saved budget ID for this widget
            String budgetId = getBudgetId(context, appWidgetId);

            // DEBUG: Log widget state
            Log.d("ExpenseBudgetWidget", "Widget " + appWidgetId + " - Budget ID: " + budgetId);

            // getBudgetId returns "" for a widget that was never configured, so the empty check is
            // what routes new widgets to the prompt.
            if (budgetId != null && !budgetId.isEmpty()) {
                // Load budget data for selected category
                Log.d("ExpenseBudgetWidget", "Widget " + appWidgetId + " - Loading budget data for: " + budgetId);
                // Null when the budget is missing, any required field cannot be read, or its cycle
                // is upcoming or ended; all of these show the same empty prompt.
                BudgetSummary budgetData = calculateBudgetData(context, appSharedPrefs, budgetId, translations);
                if (budgetData == null) {
                    Log.w("ExpenseBudgetWidget", "Widget " + appWidgetId + " - Budget data is null, showing empty state");
                    bindEmptyState(context, views, isDarkMode, translations);
                } else {
                    Log.d("ExpenseBudgetWidget", "Widget " + appWidgetId + " - Applying budget data: " + budgetData.categoryName);
                    bindBudgetViews(context, views, budgetData, isDarkMode, translations);
                }
            } else {
                // Show empty state - no budget selected
                Log.d("ExpenseBudgetWidget", "Widget " + appWidgetId + " - Showing empty state (no budget selected)");
                bindEmptyState(context, views, isDarkMode, translations);
            }

            // Click intent to open configuration activity
            Intent clickIntent = new Intent(context, ExpenseBudgetCategoryConfigActivity.class);
            // The extra tells the configuration screen which widget's budget it is choosing,
            // matching the key used by saveBudgetId.
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // NEW_TASK is needed because the activity is started from the home screen, outside any
            // task of this app.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent clickPendingIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(ViewIds.widget_root, clickPendingIntent);

            // Pushes the finished layout to the host; nothing is shown until this call.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (Exception e) {
            Log.e("ExpenseBudgetWidget", "Error updating widget", e);
        }
    }

    /**
     * Makes every data section visible, hides the prompt and Pro label, and fills text and colors
     * from the summary; amounts and percent use statusColor, secondary labels a fixed gray.
     */
    private static void bindBudgetViews(Context context, RemoteViews views, BudgetSummary summary, boolean isDarkMode,
                                 JSONObject translations) {
        int labelColor = StatusColors.labelColor(isDarkMode);
        int secondaryColor = Color.parseColor("#8E8E93");

        views.setInt(ViewIds.empty_state_text, "setVisibility", View.GONE);
        views.setInt(ViewIds.pro_text, "setVisibility", View.GONE);
        views.setInt(ViewIds.header_container, "setVisibility", View.VISIBLE);
        views.setInt(ViewIds.percent_text, "setVisibility", View.VISIBLE);
        views.setInt(ViewIds.amounts_container, "setVisibility", View.VISIBLE);
        views.setInt(ViewIds.progress_container, "setVisibility", View.VISIBLE);
        views.setInt(ViewIds.footer_container, "setVisibility", View.VISIBLE);

        // Category name
        views.setTextViewText(ViewIds.category_name, summary.categoryName);
        views.setTextColor(ViewIds.category_name, labelColor);

        // Frequency label
        views.setTextViewText(ViewIds.frequency_label, summary.frequencyLabel);
        views.setTextColor(ViewIds.frequency_label, secondaryColor);

        // Percentage
        views.setTextViewText(ViewIds.percent_text, summary.progressPercentStr + "%");
        views.setTextColor(ViewIds.percent_text, summary.statusColor);

        // Spent amount
        views.setTextViewText(ViewIds.spent_amount, summary.currencyCode + summary.totalSpentStr);
        views.setTextColor(ViewIds.spent_amount, summary.statusColor);

        // "Spent" label
        views.setTextViewText(ViewIds.spent_label, translations.optString("Spent", "Spent"));
        views.setTextColor(ViewIds.spent_label, secondaryColor);

        // Limit amount
        views.setTextViewText(ViewIds.budget_amount, summary.currencyCode + summary.limitStr);
        views.setTextColor(ViewIds.budget_amount, labelColor);

        // "Budget" label
        views.setTextViewText(ViewIds.budget_label, translations.optString("Budget", "Budget"));
        views.setTextColor(ViewIds.budget_label, secondaryColor);

        // Status-specific progress bar
        int progressPercent = (int) Math.min(100, summary.percentUsed);

        // All four bars are hidden first so exactly one, chosen by the thresholds below, ends up
        // visible.
        views.setInt(ViewIds.progress_bar_green, "setVisibility", View.GONE);
        views.setInt(ViewIds.progress_bar_orange, "setVisibility", View.GONE);
        views.setInt(ViewIds.progress_bar_red, "setVisibility", View.GONE);
        views.setInt(ViewIds.progress_bar_exceeded, "setVisibility", View.GONE);

        // Same cut-offs as progressColor, so bar and percent text agree in color. The bar value is
        // truncated and capped, e.g. 137.4 fills the exceeded bar to 100 and 49.6 fills the green
        // bar to 49, while the text shows the rounded "50%".
        if (summary.percentUsed < 50) {
            views.setInt(ViewIds.progress_bar_green, "setVisibility", View.VISIBLE);
            views.setProgressBar(ViewIds.progress_bar_green, 100, progressPercent, false);
        } else if (summary.percentUsed < 80) {
            views.setInt(ViewIds.progress_bar_orange, "setVisibility", View.VISIBLE);
            views.setProgressBar(ViewIds.progress_bar_orange, 100, progressPercent, false);
        } else if (summary.percentUsed < 100) {
            views.setInt(ViewIds.progress_bar_red, "setVisibility", View.VISIBLE);
            views.setProgressBar(ViewIds.progress_bar_red, 100, progressPercent, false);
        } else {
            views.setInt(ViewIds.progress_bar_exceeded, "setVisibility", View.VISIBLE);
            views.setProgressBar(ViewIds.progress_bar_exceeded, 100, progressPercent, false);
        }

        // Days left
        String daysLeftText;
        // Only exactly one day takes the singular; zero uses the plural, e.g. "0 days left".
        if (summary.daysLeft == 1) {
            daysLeftText = translations.optString("day left", "day left");
        } else {
            daysLeftText = translations.optString("days left", "days left");
        }
        // The count always comes first followed by the translated phrase, e.g. "3 days left".
        String daysLeftString = String.valueOf(summary.daysLeft) + " " + daysLeftText;
        views.setTextViewText(ViewIds.days_left, daysLeftString);
        views.setTextColor(ViewIds.days_left, secondaryColor);

        // Hide status text
        views.setInt(ViewIds.status_text, "setVisibility", View.GONE);
    }

    /**
     * Hides every data section and the Pro label and shows only the gray "Tap to select a budget"
     * prompt.
     */
    private static void bindEmptyState(Context context, RemoteViews views, boolean isDarkMode,
                                 JSONObject translations) {
        int secondaryColor = Color.parseColor("#8E8E93");

        views.setInt(ViewIds.header_container, "setVisibility", View.GONE);
        views.setInt(ViewIds.percent_text, "setVisibility", View.GONE);
        views.setInt(ViewIds.amounts_container, "setVisibility", View.GONE);
        views.setInt(ViewIds.progress_container, "setVisibility", View.GONE);
        views.setInt(ViewIds.footer_container, "setVisibility", View.GONE);
        views.setInt(ViewIds.pro_text, "setVisibility", View.GONE);

        views.setInt(ViewIds.empty_state_text, "setVisibility", View.VISIBLE);
        views.setTextViewText(ViewIds.empty_state_text, translations.optString("Tap to select a budget", "Tap to select a budget"));
        views.setTextColor(ViewIds.empty_state_text, secondaryColor);
    }

    /**
     * Every stored value is JSON text; any parse failure or missing required field reaches the
     * catch below and yields null, which updateWidget shows as the empty prompt.
     */
    private static BudgetSummary calculateBudgetData(Context context, SharedPreferences appSharedPrefs,
                                                     String budgetId, JSONObject translations) {
        try {
            // Parse JSON data from SharedPreferences
            String budgetsJson = appSharedPrefs.getString("BUDGETS", "[]");
            String transactionsJson = appSharedPrefs.getString("TRANSACTIONS", "[]");
            // Category names for the lookup are read from the INCOME_CATEGORY key, while amounts
            // come from the TRANSACTIONS key.
            String categoriesJson = appSharedPrefs.getString("INCOME_CATEGORY", "[]");
            // The currency default is a JSON object so the parse below succeeds with "$" when
            // nothing is stored.
            String currencyJson = appSharedPrefs.getString("CURRENCY", "{\"code\":\"$\"}");
            JSONObject currency = new JSONObject(currencyJson);
            String currencyCode = currency.optString("code", "$");

            // DEBUG: Log what we're looking for
            Log.d("ExpenseBudgetWidget", "calculateBudgetData - Looking for budget: " + budgetId);
            Log.d("ExpenseBudgetWidget", "calculateBudgetData - Budgets JSON: " + budgetsJson);
            Log.d("ExpenseBudgetWidget", "calculateBudgetData - Categories JSON: " + categoriesJson);

            JSONArray budgetsArray = new JSONArray(budgetsJson);
            JSONArray transactionsArray = new JSONArray(transactionsJson);
            JSONArray categoriesArray = new JSONArray(categoriesJson);

            // Find the budget
            JSONObject budget = null;
            // Takes the first budget whose id matches; an entry without an "id" throws and makes
            // the whole result null.
            for (int i = 0; i < budgetsArray.length(); i++) {
                JSONObject b = budgetsArray.getJSONObject(i);
                if (b.getString("id").equals(budgetId)) {
                    budget = b;
                    Log.d("ExpenseBudgetWidget", "calculateBudgetData - Found budget: " + b.toString());
                    break;
                }
            }

            if (budget == null) {
                // Budget not found
                Log.w("ExpenseBudgetWidget", "calculateBudgetData - Budget not found for ID: " + budgetId);
                return null;
            }

            // Extract budget properties
            String categoryId = budget.getString("categoryId");

            String subCategoryId;
            // A JSON null becomes "" so the budget covers the whole category; optString on a JSON
            // null can yield the text "null" instead.
            if (budget.isNull("subCategoryId")) {
                subCategoryId = "";
            } else {
                subCategoryId = budget.optString("subCategoryId", "");
            }

            // optString accepts the limit whether stored as a number or as text; if it cannot be
            // parsed the limit stays 0, which later forces percentUsed to 0.
            String limitStr = budget.optString("limit", "0");
            double limit = 0.0;
            try {
                limit = Double.parseDouble(limitStr);
            } catch (NumberFormatException e) {
                // Handle parsing error - limit remains 0.0
                Log.w("ExpenseBudgetWidget", "Failed to parse budget limit: " + limitStr, e);
            }
            String startDateStr = budget.getString("startDate");
            // The end date is optional; computeCycle treats both "" and the text "null" as having
            // no end.
            String endDateStr = budget.optString("endDate", "");
            // getInt and getString throw when these fields are absent, ending with null through
            // the outer catch.
            int frequencyCount = budget.getInt("frequencyCount");
            String frequencyType = budget.getString("frequencyType");

            // Get category name
            String categoryName = categoryName(categoriesArray, categoryId, subCategoryId, translations);

            // Calculate current cycle
            Log.d("ExpenseBudgetWidget", "calculateBudgetData - Calculating cycle: start=" + startDateStr + 
                  ", freq=" + frequencyCount + " " + frequencyType);
            BudgetCycle cycle = computeCycle(startDateStr, endDateStr, frequencyCount, frequencyType);
            if (cycle == null) {
                // Cycle calculation failed
                Log.w("ExpenseBudgetWidget", "calculateBudgetData - Cycle is null");
                return null;
            }

            Log.d("ExpenseBudgetWidget", "calculateBudgetData - Cycle status: " + cycle.status + 
                  ", start=" + cycle.start + ", end=" + cycle.end);

            // Only process if budget is active
            String cycleStatus = cycle.status;
            // Upcoming and ended budgets are not displayed, so they fall back to the empty prompt
            // like a missing budget.
            if (!cycleStatus.equals("active")) {
                // Budget is not active - don't show anything
                Log.w("ExpenseBudgetWidget", "calculateBudgetData - Budget is not active (status: " + cycleStatus + ")");
                return null;
            }

            // Calculate spending
            double totalSpent = sumSpent(transactionsArray, categoryId, subCategoryId, cycle.start, cycle.end);

            double percentUsed;
            // Guards against dividing by a zero limit. Example: 75 spent of a 200 limit gives
            // 37.5.
            if (limit > 0) {
                percentUsed = (totalSpent / limit) * 100;
            } else {
                percentUsed = 0.0;
            }

            int statusColor = progressColor(percentUsed);
            double remaining = limit - totalSpent;

            // Calculate days left
            LocalDate today = LocalDate.now();
            // Adding one counts today as well, e.g. today the 10th and cycle end the 12th gives 2
            // + 1 = 3 days.
            long daysLeft = ChronoUnit.DAYS.between(today, cycle.end) + 1;
            if (daysLeft < 0) {
                daysLeft = 0;
            }

            String frequencyLabel = frequencyLabel(frequencyType, frequencyCount, translations);

            BudgetSummary summary = new BudgetSummary();
            summary.categoryName = categoryName;
            summary.totalSpent = totalSpent;
            summary.limit = limit;
            summary.percentUsed = percentUsed;
            summary.remaining = remaining;
            summary.daysLeft = (int) daysLeft;
            summary.frequencyLabel = frequencyLabel;
            summary.statusColor = statusColor;
            summary.currencyCode = currencyCode;
            summary.totalSpentStr = formatAmount(totalSpent);
            summary.limitStr = formatAmount(limit);
            // Math.round rounds half up, so 37.5 shows as "38".
            summary.progressPercentStr = String.valueOf((int) Math.round(percentUsed));

            return summary;
        } catch (Exception e) {
            Log.e("ExpenseBudgetWidget", "Error calculating budget data", e);
            return null;
        }
    }

    /**
     * Parses dd/MM/yyyy dates and returns the first cycle if today is before the start, the cycle
     * containing the end date if today is past it, or otherwise the cycle containing today. An
     * unknown frequencyType returns null, and a frequencyCount of zero makes the integer division
     * throw, which the catch also turns into null.
     */
    private static BudgetCycle computeCycle(String startDateStr, String endDateStr, int frequencyCount, String frequencyType) {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US);
            LocalDate startDate = LocalDate.parse(startDateStr, formatter);
            LocalDate today = LocalDate.now();

            LocalDate endDate = null;
            // The literal text "null" is treated like an empty end date.
            if (!endDateStr.isEmpty() && !endDateStr.equals("null")) {
                endDate = LocalDate.parse(endDateStr, formatter);
            }

            // Check if cycle hasn't started yet
            if (today.isBefore(startDate)) {
                // Before the start, the upcoming cycle is simply the first period, e.g. monthly
                // with count 1 from 15/03 ends on 14/04.
                LocalDate cycleEnd;
                switch (frequencyType) {
                    case "day":
                        cycleEnd = startDate.plusDays(frequencyCount).minusDays(1);
                        break;
                    case "week":
                        cycleEnd = startDate.plusWeeks(frequencyCount).minusDays(1);
                        break;
                    case "month":
                        cycleEnd = startDate.plusMonths(frequencyCount).minusDays(1);
                        break;
                    case "year":
                        cycleEnd = startDate.plusYears(frequencyCount).minusDays(1);
                        break;
                    default:
                        return null;
                }
                BudgetCycle cycle = new BudgetCycle();
                cycle.start = startDate;
                cycle.end = cycleEnd;
                cycle.status = "upcoming";
                return cycle;
            }

            // Check if cycle has ended (past end date)
            if (endDate != null && today.isAfter(endDate)) {
                // Find the ended cycle
                long periodsSinceStart;
                // ChronoUnit counts whole elapsed units only, e.g. from 31/01 to 28/02 is 0
                // months.
                switch (frequencyType) {
                    case "day":
                        periodsSinceStart = ChronoUnit.DAYS.between(startDate, endDate);
                        break;
                    case "week":
                        periodsSinceStart = ChronoUnit.WEEKS.between(startDate, endDate);
                        break;
                    case "month":
                        periodsSinceStart = ChronoUnit.MONTHS.between(startDate, endDate);
                        break;
                    case "year":
                        periodsSinceStart = ChronoUnit.YEARS.between(startDate, endDate);
                        break;
                    default:
                        return null;
                }

                // Integer division drops the partial cycle, e.g. count 2 weeks with 5 weeks
                // elapsed gives 2 full cycles, so the cycle starts 4 weeks after startDate.
                long periodsCompleted = periodsSinceStart / frequencyCount;
                LocalDate cycleStart;
                LocalDate cycleEnd;

                switch (frequencyType) {
                    case "day":
                        cycleStart = startDate.plusDays(periodsCompleted * frequencyCount);
                        cycleEnd = cycleStart.plusDays(frequencyCount).minusDays(1);
                        break;
                    case "week":
                        cycleStart = startDate.plusWeeks(periodsCompleted * frequencyCount);
                        cycleEnd = cycleStart.plusWeeks(frequencyCount).minusDays(1);
                        break;
                    case "month":
                        cycleStart = startDate.plusMonths(periodsCompleted * frequencyCount);
                        cycleEnd = cycleStart.plusMonths(frequencyCount).minusDays(1);
                        break;
                    case "year":
                        cycleStart = startDate.plusYears(periodsCompleted * frequencyCount);
                        cycleEnd = cycleStart.plusYears(frequencyCount).minusDays(1);
                        break;
                    default:
                        return null;
                }

                BudgetCycle cycle = new BudgetCycle();
                cycle.start = cycleStart;
                cycle.end = cycleEnd;
                cycle.status = "ended";
                return cycle;
            }

            // Calculate current active cycle
            long periodsSinceStart;
            // Same arithmetic as the ended case, measured to today instead of the end date.
            switch (frequencyType) {
                case "day":
                    periodsSinceStart = ChronoUnit.DAYS.between(startDate, today);
                    break;
                case "week":
                    periodsSinceStart = ChronoUnit.WEEKS.between(startDate, today);
                    break;
                case "month":
                    periodsSinceStart = ChronoUnit.MONTHS.between(startDate, today);
                    break;
                case "year":
                    periodsSinceStart = ChronoUnit.YEARS.between(startDate, today);
                    break;
                default:
                    return null;
            }

            // Example: daily count 7 from 01/01 with today 20/01 gives 19 days, 2 full cycles, so
            // the cycle runs 15/01 to 21/01.
            long periodsCompleted = periodsSinceStart / frequencyCount;
            LocalDate cycleStart;
            LocalDate cycleEnd;

            switch (frequencyType) {
                case "day":
                    cycleStart = startDate.plusDays(periodsCompleted * frequencyCount);
                    cycleEnd = cycleStart.plusDays(frequencyCount).minusDays(1);
                    break;
                case "week":
                    cycleStart = startDate.plusWeeks(periodsCompleted * frequencyCount);
                    cycleEnd = cycleStart.plusWeeks(frequencyCount).minusDays(1);
                    break;
                case "month":
                    cycleStart = startDate.plusMonths(periodsCompleted * frequencyCount);
                    cycleEnd = cycleStart.plusMonths(frequencyCount).minusDays(1);
                    break;
                case "year":
                    cycleStart = startDate.plusYears(periodsCompleted * frequencyCount);
                    cycleEnd = cycleStart.plusYears(frequencyCount).minusDays(1);
                    break;
                default:
                    return null;
            }

            // Cap the end date if needed
            if (endDate != null && cycleEnd.isAfter(endDate)) {
                cycleEnd = endDate;
            }

            BudgetCycle cycle = new BudgetCycle();
            cycle.start = cycleStart;
            cycle.end = cycleEnd;
            cycle.status = "active";
            return cycle;
        } catch (Exception e) {
            Log.e("ExpenseBudgetWidget", "Error calculating cycle", e);
            return null;
        }
    }

    /**
     * The budget's category name, also listed by the budget settings screen.
     */
    static String categoryName(JSONArray categoriesArray, String categoryId, String subCategoryId,
                               JSONObject translations) throws JSONException {
        // Returned untranslated when no category matches.
        String categoryName = "Unknown";
        for (int i = 0; i < categoriesArray.length(); i++) {
            JSONObject cat = categoriesArray.getJSONObject(i);
            String checkId;
            // A subcategory id is looked up in the same flat array, so subcategory entries must
            // appear there alongside main categories.
            if (subCategoryId.isEmpty()) {
                checkId = categoryId;
            } else {
                checkId = subCategoryId;
            }
            if (cat.getString("id").equals(checkId)) {
                // Default categories store a translation key as their name; user-created names are
                // shown as entered.
                boolean isDefault = cat.optBoolean("isDefault", false);
                String catName = cat.getString("name");
                if (isDefault) {
                    categoryName = translations.optString(catName, catName);
                } else {
                    categoryName = catName;
                }
                break;
            }
        }
        return categoryName;
    }

    /**
     * Adds amounts of non-pending expense transactions that match the budget's category and fall
     * in the inclusive cycle range; the date pattern uses a 12-hour clock with an AM/PM marker,
     * parsed in Locale.US.
     */
    private static double sumSpent(JSONArray transactions, String categoryId, String subCategoryId, LocalDate start, LocalDate end) {
        double sum = 0.0;
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.US);

        try {
            // A transaction missing "type" or "startDate" throws out of the loop, and the sum
            // gathered so far is returned.
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject transaction = transactions.getJSONObject(i);
                String type = transaction.getString("type");

                if (!type.equals("expense")) {
                    continue;
                }

                // Check if transaction matches category/subcategory
                String txCategoryId = transaction.optString("categoryId", "");
                String txSubCategoryId = transaction.optString("subCategoryId", "");
                boolean isPending = transaction.optBoolean("isPending", false);

                if (isPending) {
                    continue;
                }

                // A subcategory budget matches a transaction whose subcategory or category field
                // equals that id; a category budget matches either field equal to the category id,
                // so transactions whose category is the parent count whatever their subcategory.
                if (!subCategoryId.isEmpty()) {
                    // Budget is for specific subcategory
                    if (!txSubCategoryId.equals(subCategoryId)) {
                        if (!txCategoryId.equals(subCategoryId)) {
                            continue;
                        }
                    }
                } else {
                    // Budget is for main category - match either categoryId or subCategoryId
                    if (!txCategoryId.equals(categoryId)) {
                        if (!txSubCategoryId.equals(categoryId)) {
                            continue;
                        }
                    }
                }

                // Check if transaction date is within cycle
                String dateStr = transaction.getString("startDate");
                // An unparsable date skips only that transaction.
                try {
                    LocalDateTime dateTime = LocalDateTime.parse(dateStr, dateFormatter);
                    LocalDate txDate = dateTime.toLocalDate();

                    if (!txDate.isBefore(start) && !txDate.isAfter(end)) {
                        // A malformed amount is logged and skipped, leaving the running sum
                        // unchanged.
                        String amountStr = transaction.optString("amount", "0");
                        try {
                            double amount = Double.parseDouble(amountStr);
                            sum += amount;
                        } catch (NumberFormatException e) {
                            Log.w("ExpenseBudgetWidget", "Failed to parse transaction amount: " + amountStr, e);
                        }
                    }
                } catch (DateTimeParseException e) {
                    Log.w("ExpenseBudgetWidget", "Failed to parse transaction date: " + dateStr, e);
                }
            }
        } catch (Exception e) {
            Log.e("ExpenseBudgetWidget", "Error calculating spent", e);
        }

        return sum;
    }

    /**
     * Thresholds: below 50 green, below 80 orange, below 100 red, 100 or more dark red;
     * bindBudgetViews uses the same cut-offs for its bars.
     */
    private static int progressColor(double percentUsed) {
        if (percentUsed < 50) {
            return Color.parseColor("#34C759"); // Green
        } else if (percentUsed < 80) {
            return Color.parseColor("#FF9F0A"); // Orange
        } else if (percentUsed < 100) {
            return Color.parseColor("#FF453A"); // Red
        } else {
            return Color.parseColor("#D70015"); // Dark Red
        }
    }

    private static String formatAmount(double value) {
        // Groups thousands and keeps at most two decimals, using the device locale's separators,
        // e.g. 1234.5 gives "1,234.5" and 1000 gives "1,000".
        DecimalFormat formatter = new DecimalFormat("#,##0.##");
        return formatter.format(value);
    }

    /**
     * A count of one gives the adjective form such as "Monthly"; any other count gives "Every N
     * Unit", e.g. 2 and "week" give "Every 2 Weeks". An unknown type yields "" or an empty unit.
     */
    private static String frequencyLabel(String frequencyType, int frequencyCount, JSONObject translations) {
        if (frequencyCount == 1) {
            switch (frequencyType) {
                case "day": return translations.optString("Daily", "Daily");
                case "week": return translations.optString("Weekly", "Weekly");
                case "month": return translations.optString("Monthly", "Monthly");
                case "year": return translations.optString("Yearly", "Yearly");
                default: return "";
            }
        } else {
            String unit;
            switch (frequencyType) {
                case "day": unit = translations.optString("Days", "Days"); break;
                case "week": unit = translations.optString("Weeks", "Weeks"); break;
                case "month": unit = translations.optString("Months", "Months"); break;
                case "year": unit = translations.optString("Years", "Years"); break;
                default: unit = "";
            }
            return translations.optString("Every", "Every") + " " + frequencyCount + " " + unit;
        }
    }

    /**
     * Loads assets/lang/<language>.json; any failure returns an empty object so callers fall back
     * to their English keys.
     */
    private static JSONObject loadTranslations(Context context, String language) {
        try {
            android.content.res.AssetManager am = context.getAssets();
            InputStream is = am.open("lang/" + language + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            Log.e("ExpenseBudgetWidget", "Error loading translation: " + language, e);
            return new JSONObject();
        }
    }

    /**
     * Public so the configuration screen can store the chosen budget; apply() writes
     * asynchronously, and the key format must match getBudgetId and onDeleted.
     */
    public static void saveBudgetId(Context context, int appWidgetId, String budgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ExpenseBudgetWidgetPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("budget_id_" + appWidgetId, budgetId).apply();
    }

    private static String getBudgetId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ExpenseBudgetWidgetPrefs", Context.MODE_PRIVATE);
        // Returns "" rather than null when no budget was saved, which updateWidget treats as
        // unconfigured.
        return prefs.getString("budget_id_" + appWidgetId, "");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clean up saved preferences when widget is deleted
        SharedPreferences prefs = context.getSharedPreferences("ExpenseBudgetWidgetPrefs", Context.MODE_PRIVATE);
        // Removes all deleted widgets' keys in one editor and applies them together.
        SharedPreferences.Editor editor = prefs.edit();
        for (int widgetId : appWidgetIds) {
            editor.remove("budget_id_" + widgetId);
        }
        editor.apply();
    }
}
