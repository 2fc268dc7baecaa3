/*
 * Draws a home-screen widget that shows the total balance of included accounts and the net of
 * income minus expense for the widget's chosen week, month or year. updateWidget is the single
 * render path; onUpdate, the custom broadcast in onReceive and the configuration screen all call
 * it. It reads theme, language, the subscription flag and the stored JSON for transactions,
 * accounts, currency and first weekday from "group.habit.tracker". If the user is not subscribed
 * it shows only a label. Otherwise computeSummary runs buildAccountBalances and filterByPeriod and
 * formats the values. Each widget's period is kept in "ExpenseBalanceWidgetPrefs" by savePeriod
 * and loadSavedPeriod.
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
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseTotalBalanceWidgetProvider extends AppWidgetProvider {
    /**
     * Colours for a zero-or-positive versus a negative net change; each is applied to both the net
     * text and the arrow tint.
     */
    private static final int POSITIVE_COLOR = Color.parseColor("#34C759");
    private static final int NEGATIVE_COLOR = Color.parseColor("#FF3B30");

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The custom action carries no widget ids, so every instance of this provider is looked up
        // and re-rendered.
        if ("com.solridex.UPDATE_EXPENSE_BALANCE_WIDGETS".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, ExpenseTotalBalanceWidgetProvider.class));
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Values for one render; computeSummary overwrites every default before updateWidget reads
     * them.
     */
    private static class BalanceSummary {
        String periodLabel = "";
        double netChange = 0.0;
        double totalBalance = 0.0;
        boolean isPositive = true;
        String formattedBalance = "";
        String formattedNet = "";
        int netColor = Color.GRAY;
    }

    /**
     * Public and static so the configuration screen can redraw right after saving. It builds a
     * complete RemoteViews for the widget and pushes it with updateAppWidget.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.expenseBalanceWidgetLayout);
        
        SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String lang = prefs.getString("lang", "en");
        JSONObject translations = loadTranslations(context, lang);

        try {
            String theme = prefs.getString("mode", "dark");
            // The flag is stored as a string; parseBoolean is true only for "true" (any case), so
            // a missing or other value counts as not subscribed.
            boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));
            boolean isDark = theme.equals("dark");
            int bgRes = isDark ? DrawableIds.widgetBackgroundDark : DrawableIds.widgetBackgroundLight;
            int textColor = StatusColors.labelColor(isDark);

            views.setInt(ViewIds.widgetRoot, "setBackgroundResource", bgRes);

            // Hides the five value views, shows only the label, pushes and returns early. No data
            // is parsed and no tap target is attached.
            if (!isSubscribed) {
                views.setViewVisibility(ViewIds.totalBalanceLabel, View.GONE);
                views.setViewVisibility(ViewIds.totalBalanceValue, View.GONE);
                views.setViewVisibility(ViewIds.netChangeIcon, View.GONE);
                views.setViewVisibility(ViewIds.netChangeValue, View.GONE);
                views.setViewVisibility(ViewIds.periodLabel, View.GONE);
                views.setViewVisibility(ViewIds.proLabel, View.VISIBLE);
                views.setTextViewText(ViewIds.proLabel, translations.optString("SolriDex Pro", "SolriDex Pro"));
                views.setTextColor(ViewIds.proLabel, textColor);
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }
            
            // Every visibility is set explicitly, so the subscribed layout does not depend on the
            // layout file's defaults.
            views.setViewVisibility(ViewIds.proLabel, View.GONE);
            views.setViewVisibility(ViewIds.totalBalanceLabel, View.VISIBLE);
            views.setViewVisibility(ViewIds.totalBalanceValue, View.VISIBLE);
            views.setViewVisibility(ViewIds.netChangeIcon, View.VISIBLE);
            views.setViewVisibility(ViewIds.netChangeValue, View.VISIBLE);
            views.setViewVisibility(ViewIds.periodLabel, View.VISIBLE);

            String period = loadSavedPeriod(context, appWidgetId);
            BalanceSummary summary = computeSummary(context, prefs, period, translations);
            
            int textColorSecondary = android.graphics.Color.parseColor("#8E8E93");
            
            views.setTextViewText(ViewIds.totalBalanceLabel, translations.optString("Total Balance", "Total Balance"));
            views.setTextColor(ViewIds.totalBalanceLabel, textColorSecondary);
            views.setTextViewText(ViewIds.totalBalanceValue, summary.formattedBalance);
            views.setTextColor(ViewIds.totalBalanceValue, textColor);
            
            views.setTextViewText(ViewIds.netChangeValue, summary.formattedNet);
            views.setTextColor(ViewIds.netChangeValue, summary.netColor);
            
            // An up arrow for zero or positive, down otherwise. setColorFilter, called by name on
            // the remote view, tints it with the net colour.
            views.setImageViewResource(ViewIds.netChangeIcon, summary.isPositive ? DrawableIds.arrowUp : DrawableIds.arrowDown);
            views.setInt(ViewIds.netChangeIcon, "setColorFilter", summary.netColor);
            
            views.setTextViewText(ViewIds.periodLabel, summary.periodLabel);
            views.setTextColor(ViewIds.periodLabel, textColorSecondary);

            // Tapping the widget reopens configuration for this widget. NEW_TASK is needed because
            // the activity is started from a non-activity context.
            Intent configIntent = new Intent(context, ExpenseTotalBalanceConfigActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // appWidgetId is the request code because PendingIntent equality ignores extras. With
            // one shared code, FLAG_UPDATE_CURRENT would make every widget open with the last id.
            PendingIntent configPIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, pendingFlags);
            views.setOnClickPendingIntent(ViewIds.widgetClickTarget, configPIntent);

        } catch (Exception e) {
            // Any JSON failure lands here, for example malformed stored data or a transaction or
            // account missing "type", "id" or "startDate". The error text replaces the balance
            // value and is still pushed below.
            Log.e("ExpenseBalanceWidget", "Error updating widget", e);
            views.setTextViewText(ViewIds.totalBalanceValue, translations.optString("Error loading data", "Error loading data"));
        }

        // Reached after a full render or a caught error; the not-subscribed path has already
        // pushed and returned.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Example: income 500 and expense 750 in the period give netChange -250. isPositive is false,
     * formattedNet is "-$250", and the colour is red. The total balance uses all settled history,
     * not just the period.
     */
    private static BalanceSummary computeSummary(Context context, SharedPreferences prefs, String period, JSONObject translations) throws JSONException {
        BalanceSummary summary = new BalanceSummary();
        summary.periodLabel = getPeriodLabel(period, translations);
        
        // Missing keys fall back to empty arrays, a "$" code and first weekday "0". Stored text
        // that is not valid JSON throws JSONException, which updateWidget catches.
        String transactionsJsonStr = prefs.getString("TRANSACTIONS", "[]");
        String accountsJsonStr = prefs.getString("ACCOUNTS", "[]");
        String currencyJsonStr = prefs.getString("CURRENCY", "{\"code\":\"$\"}");
        String firstDayOfWeekStr = prefs.getString("DAY_OF_WEEK", "0");
        
        JSONArray transactions = new JSONArray(transactionsJsonStr);
        JSONArray accounts = new JSONArray(accountsJsonStr);
        JSONObject currencyJson = new JSONObject(currencyJsonStr);
        // The code string is prefixed to amounts as is, with no locale lookup.
        String currencyCode = currencyJson.optString("code", "$");
        int firstDayOfWeek = parseFirstDayOfWeek(firstDayOfWeekStr);
        
        // 1. Calculate Total Balance: Sum of current balances of included accounts
        Map<String, Double> accountBalances = buildAccountBalances(accounts, transactions);
        double totalBalance = 0.0;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject acc = accounts.getJSONObject(i);
            String accId = acc.getString("id");
            // Only an explicit false excludes an account; a missing flag counts as included.
            boolean isIncluded = acc.optBoolean("isIncluded", true);
            if (isIncluded) {
                totalBalance += accountBalances.getOrDefault(accId, 0.0);
            }
        }
        summary.totalBalance = totalBalance;
        
        // 2. Calculate Net Change: Income - Expense within period
        JSONArray filteredTransactions = filterByPeriod(period, transactions, firstDayOfWeek);
        double totalIncome = 0.0;
        double totalExpense = 0.0;
        
        for (int i = 0; i < filteredTransactions.length(); i++) {
            JSONObject tx = filteredTransactions.getJSONObject(i);
            boolean isPending = tx.optBoolean("isPending", false);
            // A present, non-null transferId marks a transfer. Transfers and pending entries are
            // both skipped, so only settled non-transfer income and expense count.
            boolean hasTransferId = tx.has("transferId") && !tx.isNull("transferId");
            if (isPending || hasTransferId) continue;

            double amount = parseAmount(tx.optString("amount", "0"));
            // Types other than "income" and "expense" add nothing.
            String type = tx.getString("type");

            if (type.equals("income")) {
                totalIncome += amount;
            } else if (type.equals("expense")) {
                totalExpense += amount;
            }
        }
        
        summary.netChange = totalIncome - totalExpense;
        // Zero counts as positive and shows as "+$0" in green with an up arrow.
        summary.isPositive = summary.netChange >= 0;
        summary.formattedBalance = formatCurrency(summary.totalBalance, currencyCode);
        double absoluteNet = Math.abs(summary.netChange);
        summary.formattedNet = (summary.isPositive ? "+" : "-") + formatCurrency(absoluteNet, currencyCode);
        summary.netColor = summary.isPositive ? POSITIVE_COLOR : NEGATIVE_COLOR;

        return summary;
    }

    /**
     * Any unknown period gets the month label, matching filterByPeriod's default range.
     */
    private static String getPeriodLabel(String period, JSONObject translations) {
        switch (period) {
            case "week":
                return translations.optString("This week", "This week");
            case "year":
                return translations.optString("This year", "This year");
            case "month":
            default:
                return translations.optString("This month", "This month");
        }
    }

    /**
     * Each balance is initialBalance plus the settled deltas. Example: initial "100", an expense
     * of 30 and an income of 50 give 120. Pending entries and entries without accountId add
     * nothing. A settled transfer applies its signed amount to toAccountId instead of accountId,
     * and nothing if toAccountId is absent.
     */
    private static Map<String, Double> buildAccountBalances(JSONArray accounts, JSONArray transactions) throws JSONException {
        Map<String, Double> balances = new HashMap<>();
        // Initialize with initial balances
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject acc = accounts.getJSONObject(i);
            String accId = acc.getString("id");
            // An unparsable initialBalance becomes 0 through parseAmount.
            double initialBalance = parseAmount(acc.optString("initialBalance", "0"));
            balances.put(accId, initialBalance);
        }

        Map<String, Double> deltas = new HashMap<>();
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject tx = transactions.getJSONObject(i);
            double amount = parseAmount(tx.optString("amount", "0"));
            boolean isPending = tx.optBoolean("isPending", false);
            boolean hasTransferId = tx.has("transferId") && !tx.isNull("transferId");
            String accountId = tx.optString("accountId", null);
            
            if (accountId == null) continue;
            String type = tx.getString("type");
            
            if (!hasTransferId || isPending) {
                if (!isPending) {
                    // Income adds and any other type subtracts, so an unknown type lowers the
                    // balance.
                    double delta = type.equals("income") ? amount : -amount;
                    deltas.put(accountId, deltas.getOrDefault(accountId, 0.0) + delta);
                }
            } else {
                if (!isPending) {
                    String toAccId = tx.optString("toAccountId", null);
                    if (toAccId != null) {
                        double toDelta = type.equals("income") ? amount : -amount;
                        deltas.put(toAccId, deltas.getOrDefault(toAccId, 0.0) + toDelta);
                    }
                }
            }
        }

        // Deltas are merged after all transactions are summed. An id with no account gets an entry
        // starting from 0, but computeSummary only totals ids from the accounts array.
        for (java.util.Map.Entry<String, Double> entry : deltas.entrySet()) {
            String accId = entry.getKey();
            double delta = entry.getValue();
            balances.put(accId, balances.getOrDefault(accId, 0.0) + delta);
        }

        return balances;
    }

    /**
     * Builds an inclusive [start, end] range for the current period in the device's default time
     * zone. It keeps transactions whose startDate parses with "dd/MM/yyyy hh:mm a" in US locale
     * and falls in the range. Unparsable dates are logged and skipped.
     */
    private static JSONArray filterByPeriod(String period, JSONArray transactions, int firstDayOfWeek) throws JSONException {
        JSONArray filtered = new JSONArray();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        Date startOfPeriod;
        Date endOfPeriod;

        switch (period) {
            case "week":
                Calendar weekCal = Calendar.getInstance();
                weekCal.setTime(now);
                // The stored value is 0-based while Calendar.SUNDAY is 1, so 0 maps to Sunday and
                // 1 to Monday.
                weekCal.setFirstDayOfWeek(firstDayOfWeek + 1); 
                weekCal.set(Calendar.DAY_OF_WEEK, weekCal.getFirstDayOfWeek());
                weekCal.set(Calendar.HOUR_OF_DAY, 0);
                weekCal.set(Calendar.MINUTE, 0);
                weekCal.set(Calendar.SECOND, 0);
                weekCal.set(Calendar.MILLISECOND, 0);
                startOfPeriod = weekCal.getTime();
                // The end is start plus 7 days minus one second. Example: Monday 00:00:00 gives
                // the following Sunday 23:59:59.
                weekCal.add(Calendar.DAY_OF_YEAR, 7);
                weekCal.add(Calendar.SECOND, -1);
                endOfPeriod = weekCal.getTime();
                break;
                
            case "month":
                cal.setTime(now);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startOfPeriod = cal.getTime();
                // The end is the first of next month minus one day, at 23:59:59. Example: March 1
                // becomes April 1, then March 31 23:59:59. Milliseconds stay 0 from the start
                // setup.
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                endOfPeriod = cal.getTime();
                break;
                
            case "year":
                cal.setTime(now);
                cal.set(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startOfPeriod = cal.getTime();
                // January 1 becomes the next January 1, then December 31 23:59:59.
                cal.add(Calendar.YEAR, 1);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                endOfPeriod = cal.getTime();
                break;
                
            // Any unrecognised period uses the same current-month range as "month".
            default:
                cal.setTime(now);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startOfPeriod = cal.getTime();
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                endOfPeriod = cal.getTime();
                break;
        }
        
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            String dateStr = t.getString("startDate");
            try {
                Date date = sdf.parse(dateStr);
                // equals-or-after and equals-or-before make both ends inclusive.
                if (date != null && (date.equals(startOfPeriod) || date.after(startOfPeriod)) && 
                    (date.equals(endOfPeriod) || date.before(endOfPeriod))) {
                    filtered.put(t);
                }
            } catch (ParseException e) {
                Log.e("ExpenseBalanceWidget", "Error parsing date: " + dateStr, e);
            }
        }
        return filtered;
    }

    /**
     * Uses US symbols with comma grouping and up to two decimals, trailing zeros dropped. Example:
     * 1234.5 with "$" gives "$1,234.5", 1000 gives "$1,000", and 1234.567 gives "$1,234.57".
     */
    private static String formatCurrency(double amount, String symbol) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(',');
        DecimalFormat formatter = new DecimalFormat("#,##0.##", symbols);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(2);
        String formattedAmount = formatter.format(amount);
        return symbol + formattedAmount;
    }

    /**
     * Non-numeric text becomes 0, so bad amounts add nothing to balances or totals.
     */
    private static double parseAmount(String amountStr) {
        try {
            return Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Quotes are stripped because the value may be stored as a JSON string, so "\"1\"" gives 1.
     * Non-numeric text gives 0, which maps to Sunday.
     */
    private static int parseFirstDayOfWeek(String jsonString) {
        try {
            return Integer.parseInt(jsonString.replace("\"", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String loadSavedPeriod(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ExpenseBalanceWidgetPrefs", Context.MODE_PRIVATE);
        return prefs.getString("period_" + appWidgetId, "month");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so an updateWidget
     * call right after already reads the new period.
     */
    public static void savePeriod(Context context, int appWidgetId, String period) {
        SharedPreferences prefs = context.getSharedPreferences("ExpenseBalanceWidgetPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("period_" + appWidgetId, period).apply();
    }

    /**
     * Same loading as the configuration screen: on any failure it logs and returns an empty
     * object, and each label falls back to its English key.
     */
    private static JSONObject loadTranslations(Context context, String langCode) {
        try {
            InputStream is = context.getAssets().open("lang/" + langCode + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            Log.e("ExpenseBalanceWidget", "Error loading translation: " + langCode, e);
            return new JSONObject();
        }
    }
}
