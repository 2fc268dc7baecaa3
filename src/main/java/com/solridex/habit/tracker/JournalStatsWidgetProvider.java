/*
 * Computes journal statistics from the JOURNAL JSON array in shared preferences and shows them in
 * a four-card widget. updateWidget is the single render path, reached from onUpdate and from a
 * custom refresh broadcast. It applies the theme and translations, then either shows only a
 * translated message when not subscribed or runs computeStats and bindStatsViews. computeStats
 * turns each entry into a date with parseEntryDate and buckets the dates by local calendar day.
 * From those buckets it counts entries and distinct days, finds the longest run of consecutive
 * days, and finds the run ending at the latest day when that day is no later than one day back.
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalStatsWidgetProvider extends AppWidgetProvider {

    /**
     * Plain holder for the four numbers the cards show; every field is 0 when the journal is empty
     * or the computation fails.
     */
    static class JournalStats {
        int totalEntries;
        int currentStreak;
        int bestStreak;
        int daysWritten;

        JournalStats(int totalEntries, int currentStreak, int bestStreak, int daysWritten) {
            this.totalEntries = totalEntries;
            this.currentStreak = currentStreak;
            this.bestStreak = bestStreak;
            this.daysWritten = daysWritten;
        }
    }

    // Load translations from assets
    private static JSONObject loadTranslations(Context context, String lang) {
        try {
            // Unlike the habit list widget, lang is used as stored, without lower-casing, and the
            // bytes are decoded with the platform default charset. On any failure the error is
            // logged and an empty object returned, so each label falls back to its English key.
            InputStream is = context.getAssets().open("lang/" + lang + ".json");
            String jsonString = new String(is.readAllBytes());
            is.close();
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e("JournalStatsWidget", "Error loading translations for " + lang, e);
            return new JSONObject();
        }
    }

    // Bind values of stats layout
    private static void bindStatsViews(Context context, RemoteViews rv, JournalStats s, boolean isDark, JSONObject translations) {
        // Only the background drawable, the foreground label color and the card color depend on
        // isDark; the gray label color, the blue logo tint and each card's icon tint are fixed.
        int bgRes = isDark ? DrawableIds.gradient_background_dark : DrawableIds.gradient_background_light;
        int fg = StatusColors.labelColor(isDark);
        int accentGray = Color.parseColor("#8E8E93");
        int cardBg = Color.parseColor(isDark ? "#121214" : "#F6F6F8");
        int blue = Color.parseColor("#007AFF");

        // Set background according to mode
        rv.setInt(ViewIds.journal_stats_bg, "setBackgroundResource", bgRes);

        // Logo and title text
        rv.setTextViewText(ViewIds.journal_stats_title, translations.optString("Journal Statistics", "Journal Statistics"));
        rv.setTextColor(ViewIds.journal_stats_title, fg);
        rv.setInt(ViewIds.journal_stats_logo, "setColorFilter", blue);

        // Set background for stat cards
        rv.setInt(ViewIds.total_entries_card, "setBackgroundColor", cardBg);
        rv.setInt(ViewIds.current_streak_card, "setBackgroundColor", cardBg);
        rv.setInt(ViewIds.best_streak_card, "setBackgroundColor", cardBg);
        rv.setInt(ViewIds.days_written_card, "setBackgroundColor", cardBg);

        // Total entries
        rv.setTextViewText(ViewIds.total_entries_value, String.valueOf(s.totalEntries));
        rv.setTextColor(ViewIds.total_entries_value, fg);
        rv.setTextViewText(ViewIds.total_entries_label, translations.optString("Total Entries", "Total Entries"));
        rv.setTextColor(ViewIds.total_entries_label, accentGray);
        rv.setInt(ViewIds.total_entries_icon, "setColorFilter", Color.parseColor("#34C759"));

        // Current streak
        rv.setTextViewText(ViewIds.current_streak_value, String.valueOf(s.currentStreak));
        rv.setTextColor(ViewIds.current_streak_value, fg);
        rv.setTextViewText(ViewIds.current_streak_label, translations.optString("Current Streak", "Current Streak"));
        rv.setTextColor(ViewIds.current_streak_label, accentGray);
        rv.setInt(ViewIds.current_streak_icon, "setColorFilter", Color.parseColor("#FF9500"));

        // Best streak
        rv.setTextViewText(ViewIds.best_streak_value, String.valueOf(s.bestStreak));
        rv.setTextColor(ViewIds.best_streak_value, fg);
        rv.setTextViewText(ViewIds.best_streak_label, translations.optString("Best Streak", "Best Streak"));
        rv.setTextColor(ViewIds.best_streak_label, accentGray);
        rv.setInt(ViewIds.best_streak_icon, "setColorFilter", Color.parseColor("#FFD60A"));

        // Days written
        rv.setTextViewText(ViewIds.days_written_value, String.valueOf(s.daysWritten));
        rv.setTextColor(ViewIds.days_written_value, fg);
        rv.setTextViewText(ViewIds.days_written_label, translations.optString("Days Written", "Days Written"));
        rv.setTextColor(ViewIds.days_written_label, accentGray);
        rv.setInt(ViewIds.days_written_icon, "setColorFilter", Color.parseColor("#5AC8FA"));
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            String mode = prefs.getString("mode", "dark");
            boolean isDark = mode.equals("dark");

            // Load translations
            String lang = prefs.getString("lang", "en");
            JSONObject translations = loadTranslations(context, lang);

            boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));

            // The layout and background are set before the subscription check, so both branches
            // below share them.
            RemoteViews rv = new RemoteViews(context.getPackageName(), ResourceIds.journal_stats_widget);

            int bgRes = isDark ? DrawableIds.gradient_background_dark : DrawableIds.gradient_background_light;
            int fg = StatusColors.labelColor(isDark);
            rv.setInt(ViewIds.journal_stats_bg, "setBackgroundResource", bgRes);

            // Unsubscribed instances return here before computeStats runs, so the journal is not
            // parsed for them.
            if (!isSubscribed) {
                // Show a "Pro" message and hide the rest
                rv.setViewVisibility(ViewIds.journal_stats_logo, View.GONE);
                rv.setViewVisibility(ViewIds.journal_stats_title, View.GONE);
                rv.setViewVisibility(ViewIds.total_entries_card, View.GONE);
                rv.setViewVisibility(ViewIds.current_streak_card, View.GONE);
                rv.setViewVisibility(ViewIds.best_streak_card, View.GONE);
                rv.setViewVisibility(ViewIds.days_written_card, View.GONE);

                rv.setViewVisibility(ViewIds.journal_stats_pro_message, View.VISIBLE);
                rv.setTextViewText(ViewIds.journal_stats_pro_message, translations.optString("SolriDex Pro", "SolriDex Pro"));
                rv.setTextColor(ViewIds.journal_stats_pro_message, fg);
                appWidgetManager.updateAppWidget(widgetId, rv);
                return;
            }

            // Hide pro message and show stats
            rv.setViewVisibility(ViewIds.journal_stats_pro_message, View.GONE);
            rv.setViewVisibility(ViewIds.journal_stats_logo, View.VISIBLE);
            rv.setViewVisibility(ViewIds.journal_stats_title, View.VISIBLE);
            rv.setViewVisibility(ViewIds.total_entries_card, View.VISIBLE);
            rv.setViewVisibility(ViewIds.current_streak_card, View.VISIBLE);
            rv.setViewVisibility(ViewIds.best_streak_card, View.VISIBLE);
            rv.setViewVisibility(ViewIds.days_written_card, View.VISIBLE);

            JournalStats stats = computeStats(prefs);
            bindStatsViews(context, rv, stats, isDark, translations);

            // Clicking opens the app
            Intent launchIntent = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT means every instance refers to one
            // PendingIntent for MainActivity, updated in place; FLAG_IMMUTABLE keeps its holder
            // from filling in the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            rv.setOnClickPendingIntent(ViewIds.habit_list_bg, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, rv);
        } catch (Exception e) {
            // Any failure is logged and the instance keeps its previous content.
            Log.e("JournalStatsWidget", "Error updating widget", e);
        }
    }

    /**
     * Makes one pass over the journal and one over the distinct days, and never throws: any error
     * is logged and replaced by all-zero stats.
     */
    private static JournalStats computeStats(SharedPreferences prefs) {
        try {
            String journalJson = prefs.getString("JOURNAL", "[]");
            JSONArray journal = new JSONArray(journalJson);

            // An empty journal returns zeros without building any formatter.
            if (journal.length() == 0) {
                return new JournalStats(0, 0, 0, 0);
            }

            TimeZone timeZone = TimeZone.getDefault();
            // All three entry formats use Locale.US so AM/PM markers parse the same on every
            // device. The date forms are read in the device time zone, and the ISO form, whose
            // trailing Z is matched literally, is read in UTC.
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
            dtFormat.setTimeZone(timeZone);
            SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            dFormat.setTimeZone(timeZone);
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // yyyy-MM-dd keys in the device time zone bucket entries by local calendar day: e.g.
            // three entries on one day and one on the next give totalEntries 4 and daysWritten 2.
            DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dayFormat.setTimeZone(timeZone);
            Map<String, Integer> dayCounts = new HashMap<>();
            int totalEntries = 0;

            for (int i = 0; i < journal.length(); i++) {
                JSONObject entry = journal.getJSONObject(i);
                Date entryDate = parseEntryDate(entry, dtFormat, dFormat, isoFormat);

                // Entries whose date can't be parsed are skipped entirely and not counted in
                // totalEntries.
                if (entryDate != null) {
                    totalEntries++;
                    String dayKey = dayFormat.format(entryDate);
                    dayCounts.put(dayKey, dayCounts.getOrDefault(dayKey, 0) + 1);
                }
            }

            int daysWritten = dayCounts.keySet().size();

            int currentStreak = 0;
            int bestStreak = 0;

            if (!dayCounts.isEmpty()) {
                List<Date> sortedDays = new ArrayList<>();
                Calendar calendar = Calendar.getInstance(timeZone);

                // Each key is parsed back to a Date at local midnight so the days can be sorted
                // and stepped through. A key that fails to parse is logged and left out of the
                // streak work but still counts in daysWritten.
                for (String dayString : dayCounts.keySet()) {
                    try {
                        Date date = dayFormat.parse(dayString);
                        if (date != null) {
                            calendar.setTime(date);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            sortedDays.add(calendar.getTime());
                        }
                    } catch (ParseException ex) {
                        Log.e("JournalStatsWidget", "Failed to parse day key: " + dayString, ex);
                    }
                }

                Collections.sort(sortedDays);

                if (!sortedDays.isEmpty()) {
                    Date previousDay = sortedDays.get(0);
                    int longestStreak = 1;
                    int streakLength = 1;

                    // Walks the sorted days, growing the run while each day is the day after the
                    // previous one and otherwise closing it. Days D, D+1, D+2 and D+5 give runs 3
                    // and 1, so bestStreak is 3, and a single day gives 1. The final max covers a
                    // run that reaches the last day.
                    for (int i = 1; i < sortedDays.size(); i++) {
                        Date currentDay = sortedDays.get(i);
                        calendar.setTime(previousDay);
                        calendar.add(Calendar.DAY_OF_YEAR, 1);

                        // The third argument, the previous day plus one, is evaluated before
                        // isSameDay overwrites the same calendar. Comparing by day of year and
                        // year still matches across a year end, since add rolls the year.
                        if (isSameDay(calendar, currentDay, calendar.getTime())) {
                            streakLength++;
                        } else {
                            longestStreak = Math.max(longestStreak, streakLength);
                            streakLength = 1;
                        }
                        previousDay = currentDay;
                    }

                    bestStreak = Math.max(longestStreak, streakLength);

                 // Compute current streak
                    Date lastDay = sortedDays.get(sortedDays.size() - 1);

                    Calendar today = Calendar.getInstance(timeZone);
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);

                    Calendar lastEntryDay = Calendar.getInstance(timeZone);
                    lastEntryDay.setTime(lastDay);
                    lastEntryDay.set(Calendar.HOUR_OF_DAY, 0);
                    lastEntryDay.set(Calendar.MINUTE, 0);
                    lastEntryDay.set(Calendar.SECOND, 0);
                    lastEntryDay.set(Calendar.MILLISECOND, 0);

                    // Both values are at local midnight, so the difference is rounded: a
                    // daylight-saving change makes it an hour off. 0 means the last entry is today,
                    // 1 means yesterday, and anything larger leaves currentStreak at 0.
                    long daysDifference = Math.round((today.getTimeInMillis() - lastEntryDay.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
                    // A negative difference, from a last day later than today, also passes this
                    // check.
                    if (daysDifference <= 1) {
                        int consecutiveDays = 0;
                        Date currentDate = lastDay;

                        // Counts back from the last day while each earlier day has a key in
                        // dayCounts: entries today, yesterday and three days ago give 2.
                        while (dayCounts.containsKey(dayFormat.format(currentDate))) {
                            consecutiveDays++;
                            calendar.setTime(currentDate);
                            calendar.add(Calendar.DAY_OF_YEAR, -1);
                            currentDate = calendar.getTime();
                        }

                        currentStreak = consecutiveDays;
                    }
                }
            }

            return new JournalStats(totalEntries, currentStreak, bestStreak, daysWritten);
        } catch (Exception e) {
            Log.e("JournalStatsWidget", "Error calculating journal stats", e);
            return new JournalStats(0, 0, 0, 0);
        }
    }

    /**
     * Tries the entry's fields in a fixed order and returns the first successful parse. The order
     * is date plus time in 12-hour form with an AM/PM marker, then date alone, then createdAt as
     * an ISO UTC string with milliseconds, then createdAt through Instant.parse. Returns null when
     * every attempt fails or all fields are empty, and the caller then skips the entry.
     */
    private static Date parseEntryDate(JSONObject entry, SimpleDateFormat dtFormat, SimpleDateFormat dFormat, SimpleDateFormat isoFormat) {
        try {
            String date = entry.optString("date", "");
            String time = entry.optString("time", "");
            String createdAtRaw = entry.optString("createdAt", "");

            // First try to parse date + time
            String combined = (date + " " + time).trim();
            // When time is empty the combined string is just the date, which fails the date-time
            // pattern and falls through to the date-only parse.
            if (!combined.isEmpty()) {
                try {
                    return dtFormat.parse(combined);
                } catch (ParseException ignored) {}
            }

            // Then try to parse date only
            if (!date.isEmpty()) {
                try {
                    return dFormat.parse(date);
                } catch (ParseException ignored) {}
            }

            // Finally try to parse createdAt ISO string
            if (!createdAtRaw.isEmpty()) {
                try {
                    return isoFormat.parse(createdAtRaw);
                } catch (ParseException ignored) {}

                try {
                    // Instant.parse accepts ISO-8601 instants that the fixed pattern above
                    // rejects, such as ones without a fractional second.
                    Instant instant = Instant.parse(createdAtRaw);
                    return Date.from(instant);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.e("JournalStatsWidget", "Error parsing entry date", e);
        }

        return null;
    }

    /**
     * Compares day of year and year after loading each date into the caller's calendar, so the
     * calendar's time is left at date2 afterwards.
     */
    private static boolean isSameDay(Calendar cal, Date date1, Date date2) {
        cal.setTime(date1);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        int year1 = cal.get(Calendar.YEAR);
        cal.setTime(date2);
        int day2 = cal.get(Calendar.DAY_OF_YEAR);
        int year2 = cal.get(Calendar.YEAR);
        return day1 == day2 && year1 == year2;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each instance is rendered on its own; updateWidget catches its own errors, so one
        // failure doesn't stop the loop.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();

        // The custom refresh action re-renders every instance of this provider, with ids looked up
        // from the widget manager.
        if ("com.solridex.UPDATE_JOURNAL_STATS_WIDGETS".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, JournalStatsWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
    
}
