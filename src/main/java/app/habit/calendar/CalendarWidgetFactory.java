/*
 * Supplies the items of a calendar widget's collection view for one habit: seven weekday headers
 * followed by the current month's day cells. loadData reads the shared preferences (habit list,
 * theme, first weekday and the habit chosen for this widget) and rebuilds weekdayLabels and
 * dayCells. getCount and getViewAt then read those lists by position. Each day cell is coloured
 * from its status through backgroundForStatus and StatusColors, and carries a fill-in intent with
 * the habit id, the day key and a clickable flag. onCreate or onDataSetChanged has to run loadData
 * before any view is built.
 */
package app.habit.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one widget id; the state fields are overwritten on every load, so getViewAt
 * reflects the most recent loadData call.
 */
public class CalendarWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int appWidgetId;
    /**
     * One pattern is used to store, compare and parse day keys, so todayKey and a cell key match
     * by plain string equality.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    /**
     * Pattern d drops the leading zero, so a key whose day part is 07 displays as 7.
     */
    private final SimpleDateFormat dayNumberFormat = new SimpleDateFormat("d", Locale.ENGLISH);
    
    /**
     * Recomputed on each load; it is compared with cell keys and handed to HabitStyles.
     */
    private String todayKey;
    private boolean darkMode;
    private int firstDayOfWeek = 0;       // 0 domenica … 6 sabato
    /**
     * Null when no habit is configured, found or left unarchived; null makes every day cell render
     * as disabled.
     */
    private JSONObject habitJson;
    /**
     * Holds seven entries after a successful load, which is why getViewAt treats positions below 7
     * as headers.
     */
    private final List<String> weekdayLabels = new ArrayList<>();
    /**
     * Empty strings pad the first week, then one key follows per day of the current month; an
     * empty string marks a blank cell.
     */
    private final List<String> dayCells = new ArrayList<>();
    private static final int weekdayTextColor = Color.parseColor("#8E8E93");

    public CalendarWidgetFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the extra is missing; the id is only used to
        // build the preference key of the chosen habit.
        this.appWidgetId = intent.getIntExtra(
            android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,
            android.appwidget.AppWidgetManager.INVALID_APPWIDGET_ID
        );
    }

    /**
     * Picks the dark or light day-cell drawable for a status; null, empty and unrecognised
     * statuses, including names such as skipped that StatusColors accepts, fall back to the empty
     * cell.
     */
    private int backgroundForStatus(String status, boolean darkMode) {
        if (status == null || status.isEmpty()) {
            return darkMode ? DrawableIds.cellEmptyDark : DrawableIds.cellEmptyLight;
        }

        switch (status) {
            case "completed":
                return darkMode ? DrawableIds.cellCompletedDark : DrawableIds.cellCompletedLight;
            case "failed":
                return darkMode ? DrawableIds.cellFailedDark : DrawableIds.cellFailedLight;
            case "pending":
                return darkMode ? DrawableIds.cellPendingDark : DrawableIds.cellPendingLight;
            case "disabled":
                return darkMode ? DrawableIds.cellDisabledDark : DrawableIds.cellDisabledLight;
            case "empty":
                return darkMode ? DrawableIds.cellEmptyDark : DrawableIds.cellEmptyLight;
            case "failed_blur":
                return darkMode ? DrawableIds.cellFailedBlurDark : DrawableIds.cellFailedBlurLight;
            case "pending_blur":
                return darkMode ? DrawableIds.cellPendingBlurDark : DrawableIds.cellPendingBlurLight;
            case "current":
                return darkMode ? DrawableIds.cellCurrentDark : DrawableIds.cellCurrentLight;
            case "current_blur":
                return darkMode ? DrawableIds.cellCurrentBlurDark : DrawableIds.cellCurrentBlurLight;
            case "empty_blur":
                return darkMode ? DrawableIds.cellEmptyBlurDark : DrawableIds.cellEmptyBlurLight;
            default:
                return darkMode ? DrawableIds.cellEmptyDark : DrawableIds.cellEmptyLight;
        }
    }

    /**
     * The first creation and every data-change notification both rebuild the whole state from
     * preferences; nothing is cached between loads.
     */
    @Override
    public void onCreate() { loadData(); }

    @Override
    public void onDataSetChanged() { loadData(); }

    /**
     * No resources are held, so nothing is released.
     */
    @Override
    public void onDestroy() {}

    private void loadData() {
        try {
            // HABITS holds a JSON array and defaults to an empty array, so a missing value leaves
            // no habit to find.
            SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            String habitsJson = prefs.getString("HABITS", "[]");
            // Only a stored mode other than dark selects light; an absent value means dark.
            darkMode = prefs.getString("mode", "dark").equals("dark");
            // A non-numeric value falls back to 0, Sunday first.
            try { firstDayOfWeek = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0")); }
            catch (Exception e) { firstDayOfWeek = 0; }

            // Each widget stores its habit id under a key suffixed with its own widget id; the
            // value is null when this widget has none.
            String habitId = prefs.getString("CALENDAR_WIDGET_HABIT_ID_" + appWidgetId, null);
            todayKey = dateFormat.format(Calendar.getInstance().getTime());

            // Trova l'abitudine
            habitJson = null;
            // habitJson is reset first so a habit that has vanished since the last load does not
            // linger; an archived habit is skipped even when its id matches.
            JSONArray habits = new JSONArray(habitsJson);
            for (int i = 0; i < habits.length(); i++) {
                JSONObject h = habits.getJSONObject(i);
                if (h.optBoolean("isArchived", false)) continue;
                if (habitId != null && habitId.equals(h.optString("id"))) {
                    habitJson = h;
                    break;
                }
            }

            // Labels settimana — parte dal giorno scelto in impostazioni
            // (DAY_OF_WEEK: 0 domenica … 6 sabato).
            weekdayLabels.clear();
            java.util.Locale loc = HabitWidgetViews.parseLocale(prefs.getString("lang", "en"));
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", loc);
            Calendar cal = Calendar.getInstance();
            // Anchoring on Sunday of the current week and then setting each weekday keeps the
            // calendar inside one week; only the weekday name is formatted, so which week it is
            // does not matter.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            for (int i = 0; i < 7; i++) {
                // la colonna i mostra il giorno firstDayOfWeek + i.
                int dow = ((firstDayOfWeek + i) % 7) + Calendar.SUNDAY;
                cal.set(Calendar.DAY_OF_WEEK, dow);
                weekdayLabels.add(sdf.format(cal.getTime()));
            }

            // Griglia mese corrente — le celle partono dal day-of-week scelto.
            dayCells.clear();
            Calendar monthCal = Calendar.getInstance();
            monthCal.set(Calendar.DAY_OF_MONTH, 1);
            // Gives 0 for Sunday through 6 for Saturday, the same scale as firstDayOfWeek.
            int firstDow = monthCal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY; // 0=Sun
            int daysInMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Blank cells before day 1: with the 1st on a Wednesday (3) and Monday first (1), (3 -
            // 1 + 7) % 7 = 2 blanks; adding 7 keeps the difference non-negative.
            int blanks = (firstDow - firstDayOfWeek + 7) % 7;
            for (int i = 0; i < blanks; i++) dayCells.add(""); // celle vuote
            for (int d = 1; d <= daysInMonth; d++) {
                // Setting the day on the same calendar stays inside the current month because d
                // never exceeds getActualMaximum.
                monthCal.set(Calendar.DAY_OF_MONTH, d);
                dayCells.add(dateFormat.format(monthCal.getTime()));
            }

        } catch (Exception e) {
            // A failure stops the load; fields already assigned keep their new values and the rest
            // keep their previous ones.
            Log.e("CalendarFactory", "loadData", e);
        }
    }

    /**
     * Headers plus padding plus days, e.g. 7 + 2 + 30 = 39 for a 30-day month that needs two
     * blanks.
     */
    @Override public int getCount() { return weekdayLabels.size() + dayCells.size(); }
    /**
     * One layout serves the weekday headers and the other the day cells.
     */
    @Override public int getViewTypeCount() { return 2; }
    @Override public long getItemId(int pos) { return pos; }
    @Override public boolean hasStableIds() { return true; }
    /**
     * Shown while a cell is being built: a blank, transparent day cell, the same as the padding
     * cells.
     */
    @Override public RemoteViews getLoadingView() {
        RemoteViews r = new RemoteViews(context.getPackageName(), ResourceIds.dayCellLayout);
        r.setTextViewText(ViewIds.dayCellViewSmall, "");
        r.setInt(ViewIds.dayCellViewSmall, "setBackgroundColor", Color.TRANSPARENT);
        return r;
    }

    @Override
    public RemoteViews getViewAt(int pos) {
        try {
            // Righe intestazione giorni
            if (pos < 7) {
                // Positions 0 to 6 map straight onto weekdayLabels, already ordered by
                // firstDayOfWeek.
                RemoteViews r = new RemoteViews(context.getPackageName(), ResourceIds.weekdayLayout);
                r.setTextViewText(ViewIds.weekdayView, weekdayLabels.get(pos));
                r.setTextColor(ViewIds.weekdayView, weekdayTextColor);
                return r;
            }

            // Celle giorno
            String dayKey = dayCells.get(pos - 7);
            // dayCells is indexed by pos - 7 because the first seven positions are headers.
            RemoteViews r = new RemoteViews(context.getPackageName(), ResourceIds.dayCellLayout);

            // Padding cells get no text, a transparent background and no click fill-in.
            if (dayKey.isEmpty()) {
                // Cella vuota prima del 1° del mese
                r.setTextViewText(ViewIds.dayCellViewSmall, "");
                r.setInt(ViewIds.dayCellViewSmall, "setBackgroundColor", Color.TRANSPARENT);
                return r;
            }

            Calendar cal = Calendar.getInstance();
            // Parsing the key back gives the date whose day number is displayed.
            cal.setTime(dateFormat.parse(dayKey));
            String dayNum = dayNumberFormat.format(cal.getTime());
            r.setTextViewText(ViewIds.dayCellViewSmall, dayNum);

            // False whenever no habit is loaded; otherwise HabitStyles decides from the habit,
            // today's key and this day's key.
            boolean isScheduled = habitJson != null && HabitStyles.verifyHabitForCalendar(habitJson, todayKey, dayKey);

            java.text.DateFormat df = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
            Calendar dayCal = Calendar.getInstance();
            dayCal.setTime(df.parse(dayKey));
            Calendar todayCal = Calendar.getInstance();
            // Both dates are parsed from the same date-only pattern, so both sit at midnight and
            // after() is true only for a strictly later calendar day.
            todayCal.setTime(df.parse(todayKey));
            boolean isToday = dayKey.equals(todayKey);
            boolean isAfter = dayCal.after(todayCal);
            boolean isBefore = dayCal.before(todayCal);

            String style;
            int bgRes;
            int textColor;

            // Clickable only for scheduled, non-future days
            boolean clickable;

            // Unscheduled days get the disabled look, scheduled future days get empty_blur, and
            // scheduled days up to today get the style that HabitStyles reports.
            if (!isScheduled) {
                clickable = false;
                style = "disabled";
                bgRes = backgroundForStatus(style, darkMode);
                textColor = StatusColors.statusTextColor(style, darkMode);
                r.setInt(ViewIds.dayCellViewSmall, "setBackgroundResource", bgRes);
                r.setTextColor(ViewIds.dayCellViewSmall, textColor);
            } else if (isAfter) {
                clickable = false;
                style = "empty_blur";
                bgRes = backgroundForStatus(style, darkMode);
                textColor = StatusColors.statusTextColor(style, darkMode);
                r.setInt(ViewIds.dayCellViewSmall, "setBackgroundResource", bgRes);
                r.setTextColor(ViewIds.dayCellViewSmall, textColor);
            } else {
                clickable = true;
                int df2;
                // Reads DAY_OF_WEEK again, with the same fallback to 0, and passes it to
                // getFilteredStyle.
                try { df2 = Integer.parseInt(context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE).getString("DAY_OF_WEEK", "0")); }
                catch (Exception e2) { df2 = 0; }
                style = HabitStyles.getFilteredStyle(habitJson, dayKey, todayKey, df2);
                // A null style means the day has no recorded state: it is drawn as empty but stays
                // clickable.
                if (style != null) {
                    bgRes = backgroundForStatus(style, darkMode);
                    textColor = StatusColors.statusTextColor(style, darkMode);
                    r.setInt(ViewIds.dayCellViewSmall, "setBackgroundResource", bgRes);
                    r.setTextColor(ViewIds.dayCellViewSmall, textColor);
                } else {
                    // nessuno stato: cella vuota
                    style = "empty";
                    bgRes = backgroundForStatus(style, darkMode);
                    textColor = StatusColors.statusTextColor(style, darkMode);
                    r.setInt(ViewIds.dayCellViewSmall, "setBackgroundResource", bgRes);
                    r.setTextColor(ViewIds.dayCellViewSmall, textColor);
                }
            }

            // Every non-blank cell gets a fill-in, non-clickable ones included, so whatever
            // handles the click must check the clickable extra; the platform merges these extras
            // into the collection's click template.
            Intent fillIn = new Intent();
            // habit_id is null when no habit is loaded.
            fillIn.putExtra("habit_id", habitJson != null ? habitJson.optString("id") : null);
            fillIn.putExtra("day", dayKey);
            fillIn.putExtra("clickable", clickable);
            r.setOnClickFillInIntent(ViewIds.dayCellViewSmall, fillIn);

            return r;
        } catch (Exception e) {
            // Any failure is logged and null is returned for that position.
            Log.e("CalendarView", "getViewAt", e);
            return null;
        }
    }
}
