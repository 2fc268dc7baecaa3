/*
 * Home-screen widget provider that shows focus-session statistics for a chosen period.
 * updateWidget reads the theme, language, subscription flag, week start and the FOCUS_SESSIONS
 * JSON array from the "group.habit.tracker" preferences. loadStats sums the sessions that start
 * inside the window from periodBounds into a FocusStats. buildTexts turns those totals into
 * localized strings held in a WidgetTexts, which are pushed into RemoteViews. Refreshes arrive
 * from the config activity after submit, from onUpdate with each widget's stored period, and from
 * a custom broadcast that reruns onUpdate for every instance; onDeleted drops stored periods.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.DrawableIds;
import app.habit.calendar.HabitWidgetViews;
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
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

public class FocusStatsTodayWidgetProvider extends AppWidgetProvider {
    
    /**
     * Unlike the config screen's loader, this has no English-file retry: any failure logs and
     * returns an empty object, so every label shows its English fallback.
     */
    private static org.json.JSONObject loadTranslations(Context context, String lang) {
        try {
            java.io.InputStream is = context.getAssets().open("lang/" + lang + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new org.json.JSONObject(json);
        } catch (Exception e) {
            android.util.Log.e("FocusStatsWidget", "Error loading translation: " + lang, e);
            return new org.json.JSONObject();
        }
    }
    
    
    /**
     * Builds a complete RemoteViews for one widget and hands it to the manager: either the locked
     * layout state or the full stats state.
     */
    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId, String period) {
        // Read mode and language from SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String mode = prefs.getString("mode", "dark");
        String language = prefs.getString("lang", "en");
        boolean isDark = mode.equals("dark");
        
        // Load translations
        org.json.JSONObject i18n = loadTranslations(context, language);
        
        // The flag is stored as a string; parseBoolean is true only for "true" in any letter case,
        // so an absent or other value shows the locked state.
        boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));
        int weekStart = 0;
        // A non-numeric DAY_OF_WEEK falls back to 0. The value is zero-based and is shifted by one
        // into a Calendar day constant in periodBounds.
        try { weekStart = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0")); } catch (Exception e) { weekStart = 0; }
        
        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.focusStatsWidget);
        
        // Apply background drawable
        int bgRes = (isDark ? DrawableIds.widgetBackgroundDark : DrawableIds.widgetBackgroundLight);
        int textColor = StatusColors.labelColor(isDark);
        // RemoteViews can only invoke view methods by name, so the background drawable is applied
        // through setInt with "setBackgroundResource".
        views.setInt(ViewIds.widgetBackground, "setBackgroundResource", bgRes);

        // The locked state hides the stats views, shows only the lock text, and returns before any
        // session data is read.
        if (!isSubscribed) {
            // Show lock state
            views.setViewVisibility(ViewIds.headerTitle, View.GONE);
            views.setViewVisibility(ViewIds.periodLabel, View.GONE);
            views.setViewVisibility(ViewIds.focusedText, View.GONE);
            views.setViewVisibility(ViewIds.sessionSummary, View.GONE);
            views.setViewVisibility(ViewIds.header, View.GONE);
            views.setViewVisibility(ViewIds.widgetContainer, View.GONE);
            views.setViewVisibility(ViewIds.proLockedText, View.VISIBLE);
            views.setTextViewText(ViewIds.proLockedText, i18n.optString("SolriDex Pro", "SolriDex Pro"));
            views.setTextColor(ViewIds.proLockedText, textColor);
            manager.updateAppWidget(widgetId, views);
            return;
        }

        // Mirror of the locked branch: each view it hid is made visible and the lock text is
        // hidden.
        views.setViewVisibility(ViewIds.proLockedText, View.GONE);
        views.setViewVisibility(ViewIds.widgetContainer, View.VISIBLE);
        views.setViewVisibility(ViewIds.headerTitle, View.VISIBLE);
        views.setViewVisibility(ViewIds.periodLabel, View.VISIBLE);
        views.setViewVisibility(ViewIds.focusedText, View.VISIBLE);
        views.setViewVisibility(ViewIds.sessionSummary, View.VISIBLE);
        views.setViewVisibility(ViewIds.header, View.VISIBLE);

        // Load focus sessions
        FocusStats stats = loadStats(prefs, period, weekStart);
        
        // Build text content
        WidgetTexts w = buildTexts(stats, period, weekStart, context, i18n, language);

        // Apply header theme
        int headerBg = isDark ? 0xFF121214 : 0xFFF6F6F8;
        // The header background colour switches on isDark, while the header title colour below is
        // the same in both themes.
        views.setInt(ViewIds.header, "setBackgroundColor", headerBg);
        views.setTextColor(ViewIds.headerTitle, 0xFF007AFF);
        // Period label
        views.setTextViewText(ViewIds.periodLabel, w.periodTitle);
        views.setTextColor(ViewIds.periodLabel, textColor);
        // Focused time
        views.setTextViewText(ViewIds.focusedText, w.focusedText);
        views.setTextColor(ViewIds.focusedText, textColor);
        // Sessions summary
        views.setTextViewText(ViewIds.sessionSummary, w.sessionSummary);
        views.setTextColor(ViewIds.sessionSummary, 0xFF8E8E93);

        // Total time block
        views.setTextViewText(ViewIds.totalTimeLabel, w.totalTimeLabel);
        views.setTextViewText(ViewIds.totalTimeValue, w.totalTime);
        views.setTextColor(ViewIds.totalTimeLabel, 0xFF8E8E93);
        views.setTextColor(ViewIds.totalTimeValue, textColor);

        // Break time block
        views.setTextViewText(ViewIds.breakTimeLabel, w.breakTimeLabel);
        views.setTextViewText(ViewIds.breakTimeValue, w.breakTime);
        views.setTextColor(ViewIds.breakTimeLabel, 0xFF8E8E93);
        views.setTextColor(ViewIds.breakTimeValue, textColor);

        // Dividers
        int dividerColor = isDark ? 0x26FFFFFF : 0x26000000;
        // The same low-alpha divider colour is used, white-based in dark mode and black-based in
        // light mode.
        views.setInt(ViewIds.divider, "setBackgroundColor", dividerColor);

        // Click to open app
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage can return null, in which case the widget gets no tap action.
        if (launch != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases. Request
            // code 0 with FLAG_UPDATE_CURRENT means all widget instances share one PendingIntent
            // for the launch intent.
            PendingIntent pi = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(ViewIds.widgetContainer, pi);
        }

        manager.updateAppWidget(widgetId, views);
    }
    
    /**
     * Parses FOCUS_SESSIONS, a JSON array of session objects whose missing value defaults to "[]".
     * It keeps sessions whose startTime lies in the half-open window [start, end) and tallies
     * counts and durations. An empty array, or any JSON error outside the per-session date
     * parsing, yields an all-zero FocusStats.
     */
    private static FocusStats loadStats(SharedPreferences prefs, String period, int weekStart) {
        String sessionsJson = prefs.getString("FOCUS_SESSIONS", "[]");
        try {
            org.json.JSONArray sessions = new org.json.JSONArray(sessionsJson);

            if (sessions.length() == 0) {
                return new FocusStats(0, 0, 0, 0, 0);
            }

            // Start times are tried with milliseconds, then without, then through Instant.parse;
            // both SimpleDateFormats use UTC because the strings end in a literal Z.
            java.text.SimpleDateFormat utcFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
            utcFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.text.SimpleDateFormat utcFormatNoMs = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
            utcFormatNoMs.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

            java.util.Calendar now = java.util.Calendar.getInstance();
            Date today = new Date();
            // Uses the same bounds logic as buildTexts, so the counted sessions match the period
            // title shown on the widget.
            long[] periodBounds = periodBounds(period, today, weekStart, now);
            long startOfPeriod = periodBounds[0];
            long endOfPeriod = periodBounds[1];

            int totalFocusTime = 0;
            int currentTotalTime = 0;
            int currentBreakTime = 0;
            int sessionCount = 0;
            int totalFocusSessions = 0;
            int completedSessions = 0;
            
            for (int i = 0; i < sessions.length(); i++) {
                org.json.JSONObject session = sessions.getJSONObject(i);
                String startTimeStr = session.optString("startTime", "");
                if (!startTimeStr.isEmpty()) {
                    Date sessionDate = null;
                    try {
                        sessionDate = utcFormat.parse(startTimeStr);
                    } catch (Exception e1) {
                        try {
                            sessionDate = utcFormatNoMs.parse(startTimeStr);
                        } catch (Exception e2) {
                            try {
                                sessionDate = java.util.Date.from(java.time.Instant.parse(startTimeStr));
                            } catch (Exception e3) {
                                // A start time that none of the three parsers accepts skips just
                                // this session rather than failing the whole load.
                                continue;
                            }
                        }
                    }
                    if (sessionDate != null) {
                        long sessionTime = sessionDate.getTime();
                        if (sessionTime >= startOfPeriod && sessionTime < endOfPeriod) {
                            // Counts every session in range whatever its type, while only type 1
                            // adds to the focus count and only types 2 and 3 add break time.
                            sessionCount++;
                            int sessionType = session.optInt("type", 0);
                            if (sessionType == 1) { // FOCUS
                                totalFocusSessions++;
                            }
                            
                            boolean completed = session.optBoolean("completed", false);
                            if (completed) {
                                completedSessions++;
                            }
                            
                            // Prefers actualDuration and falls back to the planned duration when
                            // it is zero or negative; for example, actual 0 and duration 1500 adds
                            // 1500. formatDuration reads these values as seconds.
                            int dur = session.optInt("actualDuration", 0);
                            if (dur <= 0) {
                                dur = session.optInt("duration", 0);
                            }
                            
                            // Calculate times based on session type
                            // 1=FOCUS, 2=SHORT_BREAK, 3=LONG_BREAK
                            if (sessionType == 1) { // FOCUS
                                totalFocusTime += dur;
                            } else if (sessionType == 2 || sessionType == 3) { // SHORT_BREAK or LONG_BREAK
                                currentBreakTime += dur;
                            }
                        }
                    }
                }
            }
            
            // Total is focus plus break time only; for example, 3000 focus and 600 break gives
            // 3600, which formatDuration shows as "1h".
            currentTotalTime = totalFocusTime + currentBreakTime;
            int incompleteSessions = sessionCount - completedSessions;
            // Integer division truncates: 2 completed out of 3 gives 66.
            int completionPercentage = sessionCount > 0 ? (completedSessions * 100 / sessionCount) : 0;
            return new FocusStats(totalFocusTime, sessionCount, currentTotalTime, currentBreakTime, totalFocusSessions, completedSessions, incompleteSessions, completionPercentage);
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or JSON failure shows zeros rather than leaving the widget unrendered.
            return new FocusStats(0, 0, 0, 0, 0);
        }
    }
    
    /**
     * Recomputes the period window from the current time to derive the title, then formats the
     * durations and summary strings with translated units and words.
     */
    private static WidgetTexts buildTexts(FocusStats stats, String period, int weekStart, Context context, org.json.JSONObject i18n, String lang) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        Date today = new Date();
        long[] periodBounds = periodBounds(period, today, weekStart, now);
        
        java.util.Calendar cal1 = java.util.Calendar.getInstance();
        cal1.setTimeInMillis(periodBounds[0]);
        java.util.Calendar cal2 = java.util.Calendar.getInstance();
        cal2.setTimeInMillis(periodBounds[1]);

        String periodTitle = periodTitle(period, cal1, cal2, context, i18n, lang);

        String focusTimeStr = formatDuration(stats.focusTime, i18n);
        String totalTimeStr = formatDuration(stats.totalTime, i18n);
        String breakTimeStr = formatDuration(stats.breakTime, i18n);
        // The average is taken over focus-type sessions only, with integer division; for example,
        // 3000 seconds over 2 focus sessions gives 1500, shown as "25m".
        int avgSessionDuration = stats.focusSessionCount > 0 ? (stats.focusTime / stats.focusSessionCount) : 0;
        String avgSessionDurationStr = formatDuration(avgSessionDuration, i18n);
        // The singular word is used only for exactly one session; zero uses the plural.
        String sessionWord = (stats.sessionCount == 1) ? i18n.optString("session", "session") : i18n.optString("sessions", "sessions");
        String avgWord = i18n.optString("avg", "avg");
        String focusedWord = i18n.optString("focused", "focused");

        // Produces text such as "3 sessions • 25m avg".
        String sessionSummary = stats.sessionCount + " " + sessionWord + " • " + avgSessionDurationStr + " " + avgWord;
        String focusedText = focusTimeStr + " " + focusedWord;
        String totalTimeLabel = i18n.optString("Total Time", "Total Time");
        String breakTimeLabel = i18n.optString("Break Time", "Break Time");
        
        return new WidgetTexts(stats, periodTitle, focusTimeStr, focusedText, 
            String.valueOf(stats.sessionCount), sessionSummary, totalTimeStr, breakTimeStr, totalTimeLabel, breakTimeLabel);
    }
    
    /**
     * Returns {startMillis, endMillis} as a half-open window in the default time zone. It mutates
     * the passed calendar, which callers create fresh for each call.
     */
    static long[] periodBounds(String period, Date today, int weekStart, java.util.Calendar cal) {
        cal.setTime(today);
        long startMillis, endMillis;
        
        switch (period) {
            case "today":
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MILLISECOND, 0);
                startMillis = cal.getTimeInMillis();
                // Adding one calendar day rolls correctly across month and year ends and follows
                // local midnight on daylight-saving days.
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
                endMillis = cal.getTimeInMillis();
                break;
                
            case "week":
                // weekStart is zero-based, so adding 1 gives the Calendar constant: 0 becomes
                // SUNDAY (1) and 1 becomes MONDAY (2). Setting DAY_OF_WEEK then moves to that day
                // of the current week, so with a Monday start a Wednesday resolves to the
                // preceding Monday at midnight, and the end is seven days later.
                cal.setFirstDayOfWeek(weekStart + 1);
                cal.set(java.util.Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MILLISECOND, 0);
                startMillis = cal.getTimeInMillis();
                cal.add(java.util.Calendar.DAY_OF_MONTH, 7);
                endMillis = cal.getTimeInMillis();
                break;
                
            case "month":
                // The window runs from the first of the month to the first of the next month;
                // MONTH rolls December into January of the following year.
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MILLISECOND, 0);
                startMillis = cal.getTimeInMillis();
                cal.add(java.util.Calendar.MONTH, 1);
                endMillis = cal.getTimeInMillis();
                break;
                
            case "year":
                // The window runs from January 1 of the current year to January 1 of the next.
                cal.set(java.util.Calendar.DAY_OF_YEAR, 1);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MILLISECOND, 0);
                startMillis = cal.getTimeInMillis();
                cal.add(java.util.Calendar.YEAR, 1);
                endMillis = cal.getTimeInMillis();
                break;
                
            case "allTime":
                // Set start to January 1, 2000
                java.util.Calendar start = java.util.Calendar.getInstance();
                // Sessions before this local start are excluded even for "allTime".
                start.set(2000, java.util.Calendar.JANUARY, 1, 0, 0, 0);
                start.set(java.util.Calendar.MILLISECOND, 0);
                startMillis = start.getTimeInMillis();
                // Set end to far future
                java.util.Calendar end = java.util.Calendar.getInstance();
                end.setTime(today);
                end.add(java.util.Calendar.YEAR, 100);
                endMillis = end.getTimeInMillis();
                break;
                
            // Any unrecognized period string gets the same local-day window as "today".
            default: // Default to today
                cal.setTime(today);
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                cal.set(java.util.Calendar.MINUTE, 0);
                cal.set(java.util.Calendar.SECOND, 0);
                cal.set(java.util.Calendar.MILLISECOND, 0);
                startMillis = cal.getTimeInMillis();
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
                endMillis = cal.getTimeInMillis();
                break;
        }
        
        return new long[]{startMillis, endMillis};
    }

    /**
     * Localized heading: translated words for today and all time, a day range for weeks, and
     * locale-formatted month-year or year taken from the window start.
     */
    private static String periodTitle(String period, java.util.Calendar cal1, java.util.Calendar cal2, Context context, org.json.JSONObject i18n, String lang) {
        java.util.Locale locale = HabitWidgetViews.parseLocale(lang);
    
        switch (period) {
            case "today":
                return i18n.optString("Today", "Today");
                
            case "week":
                // Format as a date range, e.g. "MMM d-MMM d, yyyy"
                return formatDateRange(cal1, cal2, locale);
                
            case "month":
                java.text.SimpleDateFormat monthFormat = new java.text.SimpleDateFormat("MMM yyyy", locale);
                return monthFormat.format(cal1.getTime());
                
            case "year":
                java.text.SimpleDateFormat yearFormat = new java.text.SimpleDateFormat("yyyy", locale);
                return yearFormat.format(cal1.getTime());
                
            case "allTime":
                return i18n.optString("All Time", "All Time");
                
            default:
                return i18n.optString("Today", "Today");
        }
    }
    
    /**
     * The window end is exclusive, so a cloned copy is moved back one day to show the last
     * included day without changing the caller's calendar. The output drops repeated parts: "MMM
     * d-d, yyyy" within one month, "MMM d-MMM d, yyyy" across months, and both years when the week
     * spans two years.
     */
    private static String formatDateRange(java.util.Calendar cal1, java.util.Calendar cal2, java.util.Locale locale) {
        java.text.SimpleDateFormat monthFormat = new java.text.SimpleDateFormat("MMM", locale);
        java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("d", locale);
        java.text.SimpleDateFormat yearFormat = new java.text.SimpleDateFormat("yyyy", locale);
        
        // Clone cal2 and subtract one day for display
        java.util.Calendar displayCal2 = (java.util.Calendar) cal2.clone();
        displayCal2.add(java.util.Calendar.DAY_OF_MONTH, -1);
        
        int year1 = cal1.get(java.util.Calendar.YEAR);
        int year2 = displayCal2.get(java.util.Calendar.YEAR);
        int month1 = cal1.get(java.util.Calendar.MONTH);
        int month2 = displayCal2.get(java.util.Calendar.MONTH);
        
        String startMonth = monthFormat.format(cal1.getTime());
        String endMonth = monthFormat.format(displayCal2.getTime());
        String startDay = dayFormat.format(cal1.getTime());
        String endDay = dayFormat.format(displayCal2.getTime());
        String startYear = yearFormat.format(cal1.getTime());
        String endYear = yearFormat.format(displayCal2.getTime());
        
        if (year1 == year2) {
            if (month1 == month2) {
                return startMonth + " " + startDay + "-" + endDay + ", " + startYear;
            } else {
                return startMonth + " " + startDay + "-" + endMonth + " " + endDay + ", " + startYear;
            }
        } else {
            return startMonth + " " + startDay + ", " + startYear + " - " + endMonth + " " + endDay + ", " + endYear;
        }
    }
    
    /**
     * Takes seconds and shows whole hours and minutes, dropping leftover seconds. For example,
     * 3660 gives "1h 1m", 7200 gives "2h", 1500 gives "25m" and 59 gives "0m"; zero or a negative
     * value also gives "0m".
     */
    static String formatDuration(int totalSeconds, org.json.JSONObject i18n) {
        String hLabel = i18n.optString("h", "h");
        String mLabel = i18n.optString("m", "m");
        
        if (totalSeconds <= 0) return "0" + mLabel;
        
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        
        if (hours > 0 && minutes > 0) {
            return hours + hLabel + " " + minutes + mLabel;
        } else if (hours > 0) {
            return hours + hLabel;
        } else {
            return minutes + mLabel;
        }
    }
    
    /**
     * Immutable per-period totals; durations are in seconds, matching what formatDuration expects.
     */
    private static class FocusStats {
        final int focusTime;
        final int sessionCount;
        final int totalTime;
        final int breakTime;
        final int focusSessionCount;
        final int completedCount;
        final int incompleteCount;
        final int completionPercent;
        
        FocusStats(int focusTime, int sessionCount, int totalTime, int breakTime, int focusSessionCount) {
            // Used for the empty and failure cases, so the completion fields are zero.
            this(focusTime, sessionCount, totalTime, breakTime, focusSessionCount, 0, 0, 0);
        }
        
        FocusStats(int focusTime, int sessionCount, int totalTime, int breakTime, int focusSessionCount, 
                   int completedCount, int incompleteCount, int completionPercent) {
            this.focusTime = focusTime;
            this.sessionCount = sessionCount;
            this.totalTime = totalTime;
            this.breakTime = breakTime;
            this.focusSessionCount = focusSessionCount;
            this.completedCount = completedCount;
            this.incompleteCount = incompleteCount;
            this.completionPercent = completionPercent;
        }
    }
    
    /**
     * Immutable bundle of the ready-to-display strings that updateWidget copies into the views.
     */
    private static class WidgetTexts {
        final FocusStats stats;
        final String periodTitle;
        final String focusTime;
        final String focusedText;
        final String sessionCount;
        final String sessionSummary;
        final String totalTime;
        final String breakTime;
        final String totalTimeLabel;
        final String breakTimeLabel;
        
        WidgetTexts(FocusStats stats, String periodTitle, String focusTime, String focusedText, String sessionCount, String sessionSummary, String totalTime, String breakTime, String totalTimeLabel, String breakTimeLabel) {
            this.stats = stats;
            this.periodTitle = periodTitle;
            this.focusTime = focusTime;
            this.focusedText = focusedText;
            this.sessionCount = sessionCount;
            this.sessionSummary = sessionSummary;
            this.totalTime = totalTime;
            this.breakTime = breakTime;
            this.totalTimeLabel = totalTimeLabel;
            this.breakTimeLabel = breakTimeLabel;
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is redrawn with its own stored period, defaulting to "today" when none was
        // saved.
        for (int id : appWidgetIds) {
            String period = FocusStatsTodayConfigActivity.getPeriod(context, id);
            updateWidget(context, appWidgetManager, id, period);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops each removed widget's stored period so it does not stay behind in preferences.
        for (int id : appWidgetIds) {
            FocusStatsTodayConfigActivity.clearPeriod(context, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call still dispatches the standard widget broadcasts to onUpdate and
        // onDeleted.
        super.onReceive(context, intent);
        
        // Refresh all focus stats widgets on the update broadcast
        if ("com.solridex.UPDATE_FOCUS_STATS_WIDGETS".equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName me = new ComponentName(context, FocusStatsTodayWidgetProvider.class);
            // Looks up every placed instance of this provider so one broadcast refreshes them all.
            int[] appWidgetIds = mgr.getAppWidgetIds(me);
            onUpdate(context, mgr, appWidgetIds);
        }
    }
}
