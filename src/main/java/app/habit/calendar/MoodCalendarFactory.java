/*
 * Supplies the cells of a month-view mood calendar home-screen widget: seven weekday header labels
 * followed by one cell per day of the current month, padded with leading blanks. loadData runs on
 * onCreate and on every onDataSetChanged. It reads theme, week start, accent colour, language,
 * mood types and mood entries from shared preferences and rebuilds the label and cell lists.
 * getViewAt then turns a position into a header cell or a day cell. Each day cell is coloured by
 * date and logged moods, and carries a click fill-in intent with the date, whether it has a mood,
 * and whether it is clickable.
 */
package app.habit.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget data provider for mood calendar.
 * Handles displaying mood data for each day.
 */
public class MoodCalendarFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Fallback scores by mood name, used by averageScore when a mood type has no entry in
     * iconScores.
     */
    private static final Map<String, Integer> moodScores = new HashMap<>();
    /**
     * Reverse of moodScores, turning a day's score back into a mood name whose colour is then
     * looked up in moodColors.
     */
    private static final Map<Integer, String> scoreMoods = new HashMap<>();

    static {
        // Initialize default mood scores
        moodScores.put("Awful", 1);
        moodScores.put("Sad", 2);
        moodScores.put("Tired", 3);
        moodScores.put("Stressed", 4);
        moodScores.put("Sick", 5);
        moodScores.put("Neutral", 6);
        moodScores.put("Calm", 7);
        moodScores.put("Smile", 8);
        moodScores.put("Excited", 9);
        moodScores.put("Awesome", 10);

        // Build reverse map for closest score lookup
        scoreMoods.put(1, "Awful");
        scoreMoods.put(2, "Sad");
        scoreMoods.put(3, "Tired");
        scoreMoods.put(4, "Stressed");
        scoreMoods.put(5, "Sick");
        scoreMoods.put(6, "Neutral");
        scoreMoods.put(7, "Calm");
        scoreMoods.put(8, "Smile");
        scoreMoods.put(9, "Excited");
        scoreMoods.put(10, "Awesome");
    }

    private final Context context;
    private final int appWidgetId;
    /**
     * All of these are rewritten by loadData on each refresh; getViewAt only reads them.
     */
    private boolean darkMode;
    /**
     * Week start as an offset from Sunday: 0 is Sunday, 1 is Monday, and so on; it shifts both the
     * header order and the leading blanks.
     */
    private int firstDayOfWeek = 0;
    private int accentColor;
    /**
     * Current date in dateFormat form, compared as a string for "today" and parsed again for the
     * future-date check.
     */
    private String today;
    private static final int headerTextColor = Color.parseColor("#8E8E93");
    private final List<String> weekdayLabels = new ArrayList<>();
    /**
     * Day cells in grid order, where an empty string is a leading blank and any other value is a
     * "dd/MM/yyyy" date.
     */
    private final List<String> dayCells = new ArrayList<>();
    /**
     * Moods grouped by their raw "date" string, so an entry only matches a cell if its date text
     * is exactly in dd/MM/yyyy form.
     */
    private Map<String, List<JSONObject>> moodsByDate = new HashMap<>();
    /**
     * Keyed by mood-type icon; a day's colour is found by the mood name from scoreMoods, so icons
     * that differ from those names fall back to gray.
     */
    private Map<String, Integer> moodColors = new HashMap<>();
    private Map<String, Integer> iconScores = new HashMap<>();

    final private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    final private SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.ENGLISH);

    public MoodCalendarFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        loadData();
    }

    @Override
    public void onDataSetChanged() {
        loadData();
    }

    @Override
    public void onDestroy() {
        // Nothing to do
    }

    @Override
    public int getCount() {
        // Always seven header positions plus every blank and day cell; getViewAt relies on the
        // first seven positions being headers.
        return weekdayLabels.size() + dayCells.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        try {
            if (position < 7) {
                RemoteViews row = new RemoteViews(context.getPackageName(), LayoutIds.habit_mood_widget_header_cell);
                row.setTextViewText(ViewIds.weekdayHeaderText, weekdayLabels.get(position));
                row.setTextColor(ViewIds.weekdayHeaderText, headerTextColor);
                return row;
            }

            // Day cells start after the seven headers, so position 7 maps to dayCells index 0.
            String dateStr = dayCells.get(position - 7);
            RemoteViews dayCell = new RemoteViews(context.getPackageName(), LayoutIds.habit_mood_widget_day_cell);

            // Leading blanks get no text and no background, so the grid's first week lines up
            // under the right weekday.
            if (dateStr.isEmpty()) {
                dayCell.setTextViewText(ViewIds.dayCellViewSmall, "");
                dayCell.setInt(ViewIds.dayCellViewSmall, "setBackgroundResource", 0);
            } else {
                Calendar dayCal = Calendar.getInstance();
                dayCal.setTime(dateFormat.parse(dateStr));
                String dayNumber = dayFormat.format(dayCal.getTime());
                dayCell.setTextViewText(ViewIds.dayCellViewSmall, dayNumber);

                Calendar date = Calendar.getInstance();
                date.setTime(dateFormat.parse(dateStr));
                Calendar todayCal = Calendar.getInstance();
                todayCal.setTime(dateFormat.parse(today));
                // Set time to start of day for comparison
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                todayCal.set(Calendar.HOUR_OF_DAY, 0);
                todayCal.set(Calendar.MINUTE, 0);
                todayCal.set(Calendar.SECOND, 0);
                todayCal.set(Calendar.MILLISECOND, 0);

                // String equality is enough here because both sides use the same dd/MM/yyyy
                // format.
                boolean isToday = dateStr.equals(today);
                // Both calendars are truncated to midnight so only the calendar day decides
                // "future", not the time of day.
                boolean isFuture = date.after(todayCal);

                // Priority 1: Future dates (check before mood data - no interaction allowed)
                if (isFuture) {
                    // Future days are dimmed more strongly than empty past days, and their intent
                    // marks them as not clickable.
                    int grayBg = darkMode ? Color.parseColor("#52787880") : Color.parseColor("#29787880");
                    int textColor = darkMode ? Color.parseColor("#4DEBEBF5") : Color.parseColor("#4D3C3C43");
                    dayCell.setInt(ViewIds.dayCellViewSmall, "setBackgroundColor", grayBg);
                    dayCell.setTextColor(ViewIds.dayCellViewSmall, textColor);
                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("date", dateStr);
                    fillInIntent.putExtra("hasMood", false);
                    fillInIntent.putExtra("clickable", false);
                    dayCell.setOnClickFillInIntent(ViewIds.dayCellViewSmall, fillInIntent);
                    return dayCell;
                }

                // Priority 2: Days with mood data (past or today - colored square)
                List<JSONObject> dayMoods = moodsByDate.get(dateStr);
                if (dayMoods != null && !dayMoods.isEmpty()) {
                    // Several entries on one day are reduced to a single score, then mapped to a
                    // mood name and colour; unknown names give Neutral and missing colours give
                    // medium gray.
                    int avgScore = averageScore(dayMoods);
                    String moodType = scoreMoods.getOrDefault(avgScore, "Neutral");
                    int moodColor = moodColors.getOrDefault(moodType, 0xFF888888);

                    dayCell.setInt(ViewIds.dayCellViewSmall, "setBackgroundColor", moodColor);
                    dayCell.setTextColor(ViewIds.dayCellViewSmall, Color.WHITE);

                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("date", dateStr);
                    fillInIntent.putExtra("hasMood", true);
                    fillInIntent.putExtra("clickable", true);
                    dayCell.setOnClickFillInIntent(ViewIds.dayCellViewSmall, fillInIntent);
                    return dayCell;
                }

                // Priority 3: Today (accent color fill - clickable, no data)
                if (isToday) {
                    dayCell.setInt(ViewIds.dayCellViewSmall, "setBackgroundColor", accentColor);
                    dayCell.setTextColor(ViewIds.dayCellViewSmall, Color.WHITE);

                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("date", dateStr);
                    fillInIntent.putExtra("hasMood", false);
                    fillInIntent.putExtra("clickable", true);
                    dayCell.setOnClickFillInIntent(ViewIds.dayCellViewSmall, fillInIntent);
                    return dayCell;
                }

                // Priority 4: Past days without mood data (light gray fill - clickable)
                int grayBg = darkMode ? Color.parseColor("#3D767680") : Color.parseColor("#1F767680");
                int textColor = darkMode ? Color.parseColor("#99EBEBF5") : Color.parseColor("#993C3C43");
                dayCell.setInt(ViewIds.dayCellViewSmall, "setBackgroundColor", grayBg);
                dayCell.setTextColor(ViewIds.dayCellViewSmall, textColor);

                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("date", dateStr);
                fillInIntent.putExtra("hasMood", false);
                fillInIntent.putExtra("clickable", true);
                dayCell.setOnClickFillInIntent(ViewIds.dayCellViewSmall, fillInIntent);
            }

            return dayCell;
        } catch (Exception e) {
            Log.e("MoodCalendarView", "getViewAt", e);
        }
        // Any failure, such as an unparsable date string, is logged and yields null for this
        // position.
        return null;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown while real cells load: an empty day cell with no background, matching a leading
        // blank.
        RemoteViews dayCell = new RemoteViews(context.getPackageName(), LayoutIds.habit_mood_widget_day_cell);
        dayCell.setTextViewText(ViewIds.dayCellViewSmall, "");
        dayCell.setInt(ViewIds.dayCellViewSmall, "setBackgroundResource", 0);
        return dayCell;
    }

    @Override
    public int getViewTypeCount() {
        // Header cells and day cells use two different layouts, so two view types are reported.
        return 2; // 0 => header text, 1 => day cell
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which stays stable only while the grid for a month is
        // unchanged.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Each entry's score comes from the configured icon scores first, then the built-in name
     * scores, then 6. The rounded mean is snapped to a score that actually occurs that day. For
     * example, Sad (2), Tired (3) and Awesome (10) give total 15 and mean 5, which snaps to 3.
     */
    private int averageScore(List<JSONObject> moods) {
        // An empty or null list returns 0, which scoreMoods does not contain, so the caller would
        // fall back to Neutral.
        if (moods == null || moods.isEmpty()) return 0;
        int total = 0;
        Set<Integer> scores = new HashSet<>();
        for (JSONObject mood : moods) {
            String moodType = mood.optString("moodType", "Neutral");
            int score = iconScores.getOrDefault(moodType, moodScores.getOrDefault(moodType, 6));
            total += score;
            scores.add(score);
        }
        // Math.round on a double returns a long; the cast is safe because scores are small.
        int avg = (int) Math.round((double) total / moods.size());
        return closestScore(avg, new ArrayList<>(scores));
    }

    /**
     * Returns the score in scoreList nearest to avg, and avg itself if the list is empty.
     */
    private int closestScore(int avg, List<Integer> scoreList) {
        if (scoreList.isEmpty()) return avg;
        int closest = scoreList.get(0);
        for (int s : scoreList) {
            int d1 = Math.abs(s - avg);
            int d2 = Math.abs(closest - avg);
            // Ties go to the higher score. For example, Sad (2) and Awesome (10) average to 6,
            // both are 4 away, and 10 is chosen.
            if (d1 == d2) {
                closest = Math.max(s, closest);
            } else if (d1 < d2) {
                closest = s;
            }
        }
        return closest;
    }

    private void loadData() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            // A missing "mode" counts as dark, so only an explicit non-"dark" value selects the
            // light palette.
            darkMode = sharedPreferences.getString("mode", "dark").equals("dark");

            String dayOfWeekRaw = sharedPreferences.getString("DAY_OF_WEEK", "0");
            try {
                // An unparsable value falls back to Sunday as the first day.
                firstDayOfWeek = Integer.parseInt(dayOfWeekRaw);
            } catch (Exception e) {
                firstDayOfWeek = 0;
            }

            String accentColorNorm = ColorParser.normalizeColor(
                sharedPreferences.getString("color", "rgba(0, 122, 255, 1)")
            );
            // A colour that ColorParser cannot normalise falls back to opaque blue.
            accentColor = Color.parseColor(accentColorNorm != null ? accentColorNorm : "#FF007AFF");

            Calendar calendar = Calendar.getInstance();
            today = dateFormat.format(calendar.getTime());

            // Mood types must load before any cell is drawn, because averageScore and the colour
            // lookup read iconScores and moodColors.
            loadMoodTypes(sharedPreferences);
            moodsByDate = loadMoods(sharedPreferences);

            // Build labels in the correct order based on firstDayOfWeek
            weekdayLabels.clear();
            Locale systemLocale = HabitWidgetViews.parseLocale(sharedPreferences.getString("lang", "en"));
            DateFormat weekdayFormat = new SimpleDateFormat("EEE", systemLocale);

            Calendar labelCal = Calendar.getInstance();
            // Any date with the wanted weekday gives the right abbreviation, so only DAY_OF_WEEK
            // is changed on the current calendar.
            labelCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            for (int i = 0; i < 7; i++) {
                // Rotates Sunday-based indices by the week start. With firstDayOfWeek 1 the labels
                // run Monday through Sunday, since (1+6)%7 is 0, Sunday.
                int dayIndex = (firstDayOfWeek + i) % 7;
                labelCal.set(Calendar.DAY_OF_WEEK, dayIndex + Calendar.SUNDAY);
                weekdayLabels.add(weekdayFormat.format(labelCal.getTime()));
            }

            dayCells.clear();
            Calendar monthCal = Calendar.getInstance();
            monthCal.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar counts Sunday as 1, so subtracting 1 gives the Sunday-based index used by
            // firstDayOfWeek.
            int firstDayOfMonth = monthCal.get(Calendar.DAY_OF_WEEK) - 1; // Sunday=0 .. Saturday=6
            int daysInMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);

            // Counts blanks from the week start to the month's first day. For example, a month
            // starting Wednesday (3) with a Monday start (1) gives (3-1+7)%7 = 2 blanks.
            int blanksBefore = (firstDayOfMonth - firstDayOfWeek + 7) % 7;

            for (int i = 0; i < blanksBefore; i++) {
                dayCells.add("");
            }

            for (int day = 1; day <= daysInMonth; day++) {
                monthCal.set(Calendar.DAY_OF_MONTH, day);
                dayCells.add(dateFormat.format(monthCal.getTime()));
            }

        } catch (Exception e) {
            // A failure partway leaves earlier fields updated and later lists as they were or
            // partly rebuilt.
            Log.e("MoodCalendarFactory", "loadData", e);
        }
    }

    private void loadMoodTypes(SharedPreferences sharedPreferences) {
        // Both maps are cleared so icons removed from preferences stop affecting scores and
        // colours.
        moodColors.clear();
        iconScores.clear();

        String moodTypesJson = sharedPreferences.getString("MOODTYPES", "[]");
        try {
            JSONArray moodTypesArray = new JSONArray(moodTypesJson);
            for (int i = 0; i < moodTypesArray.length(); i++) {
                JSONObject moodType = moodTypesArray.getJSONObject(i);
                String icon = moodType.optString("icon", "");
                String color = moodType.optString("color", "#969696");
                // Missing scores default to 6, the Neutral score.
                int score = moodType.optInt("score", 6);

                // Entries without an icon are skipped entirely, since icon is the key for both
                // maps.
                if (!icon.isEmpty()) {
                    iconScores.put(icon, score);
                    // Convert color format
                    if (color.startsWith("#") && color.length() == 7) {
                        color = "#FF" + color.substring(1);
                    } else if (!color.startsWith("#")) {
                        color = "#FF" + color;
                    }
                    try {
                        int colorInt = Color.parseColor(color);
                        moodColors.put(icon, colorInt);
                    } catch (Exception e) {
                        // A bad colour only drops that icon's colour; its score stays registered.
                        Log.e("MoodCalendar", "Invalid color: " + color, e);
                    }
                }
            }
        } catch (Exception e) {
            // If the JSON fails to parse, the built-in palette and scores are written over
            // whatever entries were added before the failure.
            Log.e("MoodCalendar", "Failed to parse mood types", e);
            // Set default colors
            moodColors.put("Awful", 0xFFE83B49);
            moodColors.put("Sad", 0xFFF58C1E);
            moodColors.put("Tired", 0xFFF59F4C);
            moodColors.put("Stressed", 0xFFD96DC3);
            moodColors.put("Sick", 0xFF9ACD32);
            moodColors.put("Neutral", 0xFFF6BA1E);
            moodColors.put("Calm", 0xFF89CFF0);
            moodColors.put("Smile", 0xFFBCDB2B);
            moodColors.put("Excited", 0xFF2FB5E4);
            moodColors.put("Awesome", 0xFF42CD6B);
            // Set default scores
            iconScores.put("Awful", 1);
            iconScores.put("Sad", 2);
            iconScores.put("Tired", 3);
            iconScores.put("Stressed", 4);
            iconScores.put("Sick", 5);
            iconScores.put("Neutral", 6);
            iconScores.put("Calm", 7);
            iconScores.put("Smile", 8);
            iconScores.put("Excited", 9);
            iconScores.put("Awesome", 10);
        }
    }

    private Map<String, List<JSONObject>> loadMoods(SharedPreferences sharedPreferences) {
        // A fresh map is built each time, so grouping from a previous refresh never leaks into
        // this one.
        Map<String, List<JSONObject>> moodsByDate = new HashMap<>();
        String moodsJson = sharedPreferences.getString("MOODS", "[]");
        try {
            JSONArray moodsArray = new JSONArray(moodsJson);
            for (int i = 0; i < moodsArray.length(); i++) {
                JSONObject mood = moodsArray.getJSONObject(i);
                // Entries without a date are grouped under the empty string, which never matches a
                // day cell.
                String date = mood.optString("date", "");
                if (!moodsByDate.containsKey(date)) {
                    moodsByDate.put(date, new ArrayList<>());
                }
                moodsByDate.get(date).add(mood);
            }
        } catch (Exception e) {
            // A malformed element stops parsing, but groups built from earlier elements are still
            // returned.
            Log.e("MoodCalendar", "Failed to parse moods", e);
        }
        return moodsByDate;
    }
}
