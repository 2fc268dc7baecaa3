/*
 * Renders a home-screen widget that summarises the user's logged moods for one chosen period. Each
 * update reads the theme, language, subscription flag and the stored mood and mood-type JSON from
 * a single shared preferences file. It hands the moods to a period-specific statistics module and
 * turns the module's result map into an InsightsContent holder. updateWidget then copies that
 * holder onto RemoteViews and pushes them to the AppWidgetManager. A broadcast with the provider's
 * custom action refreshes every placed instance, and each instance keeps its own period under a
 * preference key suffixed with its widget id.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.HabitWidgetViews;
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
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.solridex.habit.tracker.mood.MoodAllTimeStatisticsModule;
import com.solridex.habit.tracker.mood.MoodMonthStatisticsModule;
import com.solridex.habit.tracker.mood.MoodWeekStatisticsModule;
import com.solridex.habit.tracker.mood.MoodYearStatisticsModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoodInsightsWidgetProvider extends AppWidgetProvider {

    /**
     * Gray used for the comparison line when there is no change, no previous-period data, or no
     * data at all.
     */
    private static final int MUTED_COLOR = Color.parseColor("#8E8E93");

    /**
     * Maps a score from 1 to 10 to a built-in mood name. fillInsights turns the rounded average
     * into a name here, and that name then keys the color lookups and the mood-type lookups.
     */
    private static final Map<Integer, String> MOOD_NAMES_BY_SCORE = new HashMap<>();

    static {
        MOOD_NAMES_BY_SCORE.put(1,  "Awful");
        MOOD_NAMES_BY_SCORE.put(2,  "Sad");
        MOOD_NAMES_BY_SCORE.put(3,  "Tired");
        MOOD_NAMES_BY_SCORE.put(4,  "Stressed");
        MOOD_NAMES_BY_SCORE.put(5,  "Sick");
        MOOD_NAMES_BY_SCORE.put(6,  "Neutral");
        MOOD_NAMES_BY_SCORE.put(7,  "Calm");
        MOOD_NAMES_BY_SCORE.put(8,  "Smile");
        MOOD_NAMES_BY_SCORE.put(9,  "Excited");
        MOOD_NAMES_BY_SCORE.put(10, "Awesome");
    }

    /**
     * Built-in palette keyed by mood name. It is the last fallback when the stored mood types give
     * no color for a mood.
     */
    private static final Map<String, Integer> MOOD_COLORS_BY_NAME = new HashMap<>();

    static {
        MOOD_COLORS_BY_NAME.put("Awful",    Color.parseColor("#E83B49"));
        MOOD_COLORS_BY_NAME.put("Sad",      Color.parseColor("#F58C1E"));
        MOOD_COLORS_BY_NAME.put("Tired",    Color.parseColor("#F59F4C"));
        MOOD_COLORS_BY_NAME.put("Stressed", Color.parseColor("#D96DC3"));
        MOOD_COLORS_BY_NAME.put("Sick",     Color.parseColor("#9ACD32"));
        MOOD_COLORS_BY_NAME.put("Neutral",  Color.parseColor("#F6BA1E"));
        MOOD_COLORS_BY_NAME.put("Calm",     Color.parseColor("#89CFF0"));
        MOOD_COLORS_BY_NAME.put("Smile",    Color.parseColor("#BCDB2B"));
        MOOD_COLORS_BY_NAME.put("Excited",  Color.parseColor("#2FB5E4"));
        MOOD_COLORS_BY_NAME.put("Awesome",  Color.parseColor("#42CD6B"));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id is rendered on its own, so one instance's period or failure does not
        // affect the others.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard widget broadcasts routed to onUpdate and the
        // other lifecycle callbacks.
        super.onReceive(context, intent);
        // The custom action lets the app force a refresh. It asks the manager for every id bound
        // to this provider and re-renders them all through onUpdate.
        if ("com.solridex.UPDATE_MOOD_INSIGHTS_WIDGETS".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName thisProvider = new ComponentName(context, MoodInsightsWidgetProvider.class);
            int[] widgetIds = manager.getAppWidgetIds(thisProvider);
            onUpdate(context, manager, widgetIds);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Fresh RemoteViews are built on every pass and sent in one updateAppWidget call at the
        // end, so every visibility, text and color must be set again each time.
        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.moodInsightsLayout);

        SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        // Missing preferences default to dark mode, English and not subscribed.
        String theme = prefs.getString("mode", "dark");
        boolean isDarkMode = theme.equals("dark");
        String selectedLang = prefs.getString("lang", "en");
        // The flag is stored as a string; any value other than "true", compared without case,
        // counts as not subscribed.
        String isSubscribed = prefs.getString("isSubscribed", "false");
        boolean hasSubscribed = Boolean.parseBoolean(isSubscribed);

        int backgroundRes = isDarkMode ? DrawableIds.widgetBackgroundDark : DrawableIds.widgetBackgroundLight;
        int textColor = StatusColors.labelColor(isDarkMode);
        int secondaryTextColor = StatusColors.secondaryLabelColor(isDarkMode);

        views.setInt(ViewIds.widgetRoot, "setBackgroundResource", backgroundRes);

        // loadLanguage returns an empty object on failure, so each optString below falls back to
        // its English key.
        JSONObject lang = loadLanguage(context, selectedLang);

        // Without a subscription only the Pro label is shown. No click intent is attached in this
        // branch.
        if (!hasSubscribed) {
            views.setViewVisibility(ViewIds.contentContainer, View.GONE);
            views.setViewVisibility(ViewIds.proLabel, View.VISIBLE);
            views.setTextViewText(ViewIds.proLabel, lang.optString("SolriDex Pro", "SolriDex Pro"));
            views.setTextColor(ViewIds.proLabel, textColor);
        } else {
            views.setViewVisibility(ViewIds.contentContainer, View.VISIBLE);
            views.setViewVisibility(ViewIds.proLabel, View.GONE);

            // The period is stored per widget id and defaults to "week" until the user picks
            // another one.
            String savedPeriod = prefs.getString("MOOD_INSIGHTS_PERIOD_" + appWidgetId, "week");

            try {
                InsightsContent content = buildStatistics(context, prefs, savedPeriod, selectedLang, lang);

                views.setTextViewText(ViewIds.periodTitle, content.title);
                views.setTextColor(ViewIds.periodTitle, textColor);

                // Depends on the markers that fillInsights writes for an empty period: the
                // headline "No Data" or a footer starting with "0 ".
                boolean hasNoData = content.headline.contains("No Data") || content.footer.startsWith("0 ");

                if (hasNoData) {
                    views.setViewVisibility(ViewIds.moodName, View.GONE);
                    views.setViewVisibility(ViewIds.moodColorBar, View.GONE);
                } else {
                    views.setViewVisibility(ViewIds.moodName, View.VISIBLE);
                    views.setTextViewText(ViewIds.moodName, content.headline);
                    views.setTextColor(ViewIds.moodName, textColor);
                    views.setViewVisibility(ViewIds.moodColorBar, View.VISIBLE);
                    views.setInt(ViewIds.moodColorBar, "setBackgroundColor", content.barColor);
                }

                // The all-time period always produces an empty comparison, so the line is hidden
                // for it.
                if (content.comparison != null && !content.comparison.isEmpty()) {
                    views.setViewVisibility(ViewIds.comparisonText, View.VISIBLE);
                    views.setTextViewText(ViewIds.comparisonText, content.comparison);
                    views.setTextColor(ViewIds.comparisonText, content.comparisonColor);
                } else {
                    views.setViewVisibility(ViewIds.comparisonText, View.GONE);
                }

                views.setTextViewText(ViewIds.daysLoggedText, content.footer);
                views.setTextColor(ViewIds.daysLoggedText, textColor);

                if (content.topFeeling != null && !content.topFeeling.isEmpty()) {
                    views.setViewVisibility(ViewIds.topFeelingText, View.VISIBLE);
                    views.setTextViewText(ViewIds.topFeelingText, content.topFeeling);
                    views.setTextColor(ViewIds.topFeelingText, secondaryTextColor);
                } else {
                    views.setViewVisibility(ViewIds.topFeelingText, View.GONE);
                }

            } catch (Exception e) {
                android.util.Log.e("MoodInsightsWidget", "Error calculating insights", e);
                views.setTextViewText(ViewIds.moodName, lang.optString("Error", "Error"));
                views.setTextViewText(ViewIds.comparisonText, lang.optString("Unable to load data", "Unable to load data"));
                views.setViewVisibility(ViewIds.daysLoggedText, View.GONE);
                views.setViewVisibility(ViewIds.topFeelingText, View.GONE);
            }

            // Tapping anywhere on the widget opens the app's moods screen through this deep link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("solridex://moods"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as the request code gives each instance its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the existing intent, and FLAG_IMMUTABLE is required
            // when targeting Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(ViewIds.widgetRoot, pendingIntent);
        }

        // Both the subscribed and the unsubscribed branch end here.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static InsightsContent buildStatistics(Context context, SharedPreferences prefs, String period, String selectedLang, JSONObject lang) throws Exception {
        InsightsContent content = new InsightsContent();

        // Both keys default to "[]", so a fresh install parses to empty arrays and ends in the "No
        // Data" case rather than an error.
        String moodsJson = prefs.getString("MOODS", "[]");
        String moodTypesJson = prefs.getString("MOODTYPES", "[]");

        JSONArray moodsArray = new JSONArray(moodsJson);
        JSONArray moodTypesArray = new JSONArray(moodTypesJson);

        // The statistics modules take React Native bridge types, so the parsed JSON is copied into
        // ReadableArray and ReadableMap form.
        ReadableArray moods = toReadableArray(moodsArray);
        ReadableArray moodTypes = toReadableArray(moodTypesArray);

        ReadableMap moodMap = convertMoodTypesToMap(moodTypesArray);
        Map<String, Integer> moodColorMap = parseMoodColors(moodTypesArray);
        // An empty array is passed as the modules' completion data points argument.
        WritableArray completionDataPoints = Arguments.createArray();

        // One calendar set to now drives every range boundary and the title. The range helpers
        // clone it, so it is never moved.
        Calendar calendar = Calendar.getInstance();
        // Locale.ENGLISH keeps the dd/MM/yyyy boundary strings in ASCII digits whatever the device
        // locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        WritableMap result;
        switch (period) {
            case "week":
                // The first day of the week is stored as a string, with 0 meaning Sunday. A
                // non-numeric value throws NumberFormatException and leads to the error display.
                int firstDay = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0"));
                String weekStart = startOfWeek(calendar, firstDay, sdf);
                String weekEnd = endOfWeek(calendar, firstDay, sdf);
                // Each module is built with a null constructor argument and only its process
                // method is called.
                MoodWeekStatisticsModule weekModule = new MoodWeekStatisticsModule(null);
                result = weekModule.processWeekStatistics(moods, moodMap, moodTypes, completionDataPoints, weekStart, weekEnd);
                content.title = lang.optString("This Week", "This Week");
                content.period = "week";
                break;
            case "month":
                String monthStart = startOfMonth(calendar, sdf);
                String monthEnd = endOfMonth(calendar, sdf);
                MoodMonthStatisticsModule monthModule = new MoodMonthStatisticsModule(null);
                result = monthModule.processMonthStatistics(moods, moodMap, moodTypes, completionDataPoints, monthStart, monthEnd);
                Locale locale = HabitWidgetViews.parseLocale(selectedLang);
                // The month title uses the full month name followed by the year, formatted in the
                // user's language locale.
                SimpleDateFormat displayFormat = new SimpleDateFormat("MMMM yyyy", locale);
                content.title = displayFormat.format(calendar.getTime());
                content.period = "month";
                break;
            case "year":
                String yearStart = startOfYear(calendar, sdf);
                String yearEnd = endOfYear(calendar, sdf);
                MoodYearStatisticsModule yearModule = new MoodYearStatisticsModule(null);
                result = yearModule.processYearStatistics(moods, moodMap, moodTypes, completionDataPoints, yearStart, yearEnd);
                content.title = String.valueOf(calendar.get(Calendar.YEAR));
                content.period = "year";
                break;
            case "all_time":
                MoodAllTimeStatisticsModule allTimeModule = new MoodAllTimeStatisticsModule(null);
                result = allTimeModule.processAllTimeStatistics(moods, moodMap, moodTypes, completionDataPoints);
                content.title = lang.optString("All Time", "All Time");
                content.period = "all_time";
                break;
            default:
                // Any other period string ends in the error branch of updateWidget.
                throw new Exception("Unknown period: " + period);
        }

        fillInsights(result, content, lang, period, moodColorMap, moodTypesArray);
        return content;
    }

    private static void fillInsights(WritableMap result, InsightsContent content, JSONObject lang, String period, Map<String, Integer> colorMap, JSONArray moodTypesArray) {
        // Expects the result map to hold average.currentWeek and average.lastWeek, each with total
        // and count. It also expects filteredMoods, tags and tagsCount, plus averageMoodMonthData
        // or trend.
        ReadableMap average = result.getMap("average");
        // For every period, "currentWeek" holds the selected period's figures and "lastWeek" holds
        // the previous period's figures.
        ReadableMap currentWeek = average.getMap("currentWeek");

        int cwTotal = currentWeek.getInt("total");
        int cwCount = currentWeek.getInt("count");

        // With no moods in the period, every field is set to its empty-state value and the method
        // returns early. The "No Data" headline and the "0 " footer are what updateWidget checks.
        if (cwCount == 0) {
            content.headline = "No Data";
            content.barColor = colorMap.getOrDefault("Neutral", MOOD_COLORS_BY_NAME.get("Neutral"));
            content.comparison = lang.optString("No moods tracked yet", "No moods tracked yet");
            content.comparisonColor = MUTED_COLOR;
            content.footer = "0 " + lang.optString("days logged", "days logged");
            content.topFeeling = "";
            return;
        }

        // Example: a total of 23 over 4 moods gives 5.75, which rounds to 6.
        double avgScore = (double) cwTotal / cwCount;
        int roundedScore = (int) Math.round(avgScore);

        ReadableArray filteredMoods = result.getArray("filteredMoods");
        // The rounded score is moved to the nearest score among the filtered moods. This keeps the
        // name lookup on a mood that actually exists in that list.
        int allowedScore = nearestScore(roundedScore, filteredMoods);
        String moodName = MOOD_NAMES_BY_SCORE.get(allowedScore);

        // The built-in name is matched against each mood type's icon field, so a user-renamed mood
        // is still found through its fixed icon.
        String customName = findMoodName(moodTypesArray, moodName);
        boolean isEdited = isMoodEdited(moodTypesArray, moodName);

        // Names the user edited are shown as typed; the rest are translated
        if (customName != null) {
            content.headline = isEdited ? customName : lang.optString(customName, customName);
        } else {
            content.headline = lang.optString(moodName, moodName);
        }
        // Color lookup order: the stored mood-type color for that icon, then the built-in palette,
        // then plain gray.
        content.barColor = colorMap.getOrDefault(moodName, MOOD_COLORS_BY_NAME.getOrDefault(moodName, Color.GRAY));

        // All-time has no previous period to compare against, so the comparison is blank and the
        // footer counts moods rather than days.
        if (period.equals("all_time")) {
            content.comparison = "";
            content.footer = cwCount + " " + lang.optString("moods logged", "moods logged");
            content.comparisonColor = MUTED_COLOR;
        } else {
            ReadableMap lastWeek = average.getMap("lastWeek");
            int lwTotal = lastWeek.getInt("total");
            int lwCount = lastWeek.getInt("count");

            // When the previous period has no moods, a fixed per-period message is shown instead
            // of a percentage.
            if (lwCount == 0) {
                String noDataMsg = noDataMessage(period);
                content.comparison = lang.optString(noDataMsg, noDataMsg);
                content.comparisonColor = MUTED_COLOR;
            } else {
                double lwAvg = (double) lwTotal / lwCount;
                // Relative change against the previous average. Example: 7.5 against 6.0 gives 1.5
                // / 6.0 * 100 = 25, shown as "↑ 25%".
                long pct = Math.round((avgScore - lwAvg) / lwAvg * 100);
                String lastLabel = lastPeriodLabel(period, lang);

                // pct is already a rounded whole number, so this branch is taken only when it is
                // exactly 0.
                if (Math.abs(pct) < 1) {
                    content.comparison = "→ 0% " + lang.optString("vs", "vs") + " " + lastLabel;
                    content.comparisonColor = MUTED_COLOR;
                } else if (pct > 0) {
                    content.comparison = "↑ " + pct + "% " + lang.optString("vs", "vs") + " " + lastLabel;
                    content.comparisonColor = StatusColors.greenAccent;
                } else {
                    // pct is negative here; the arrow carries the sign, as for a rise.
                    content.comparison = "↓ " + Math.abs(pct) + "% " + lang.optString("vs", "vs") + " " + lastLabel;
                    content.comparisonColor = StatusColors.redAccent;
                }
            }

            ReadableMap dailyData = result.getMap("averageMoodMonthData");
            // The week's per-day map is its trend.
            if (dailyData == null) dailyData = result.getMap("trend");
            // Days logged is the number of keys in the per-day map. When neither map is present,
            // the mood count is used instead.
            int daysLogged = dailyData != null ? dailyData.toHashMap().size() : cwCount;
            int daysInPeriod = daysInPeriod(period);
            // Example for a 30-day month with 12 days logged: "12/30 days logged ✓".
            content.footer = daysLogged + "/" + daysInPeriod + " " + lang.optString("days logged", "days logged") + " ✓";
        }

        ReadableMap tags = result.getMap("tags");
        int tagsCount = result.getInt("tagsCount");
        // The top-feeling line is hidden for all-time and whenever no tags were counted.
        if (tagsCount <= 0 || period.equals("all_time")) {
            content.topFeeling = "";
        } else {
            String topTag = null;
            int topCount = 0;
            ReadableMapKeySetIterator keys = tags.keySetIterator();
            while (keys.hasNextKey()) {
                String key = keys.nextKey();
                int value = tags.getInt(key);
                // The strict comparison keeps the first tag reached among equal counts, and that
                // order follows the map's key iterator.
                if (value > topCount) {
                    topCount = value;
                    topTag = key;
                }
            }

            if (topTag != null) {
                // Share of all tag uses. Example: a top count of 5 out of 10 tags gives "Top
                // feeling: <tag> (50%)".
                int topPct = (int) Math.round((double) topCount / tagsCount * 100);
                content.topFeeling = lang.optString("Top feeling", "Top feeling") + ": " + topTag + " (" + topPct + "%)";
            } else {
                content.topFeeling = "";
            }
        }
    }

    /**
     * Recursively copies a JSONArray into a bridge array. Values of any other type, such as Long
     * or the library's NULL sentinel, match no branch and are left out.
     */
    private static ReadableArray toReadableArray(JSONArray jsonArray) throws org.json.JSONException {
        WritableArray writableArray = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                writableArray.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(toReadableArray((JSONArray) value));
            } else if (value instanceof String) {
                writableArray.pushString((String) value);
            } else if (value instanceof Integer) {
                writableArray.pushInt((Integer) value);
            } else if (value instanceof Double) {
                writableArray.pushDouble((Double) value);
            } else if (value instanceof Boolean) {
                writableArray.pushBoolean((Boolean) value);
            } else if (value == null) {
                writableArray.pushNull();
            }
        }
        return writableArray;
    }

    /**
     * Recursively copies a JSONObject into a bridge map, using the same type rules as
     * toReadableArray.
     */
    private static WritableMap toWritableMap(JSONObject jsonObject) throws org.json.JSONException {
        WritableMap writableMap = Arguments.createMap();
        java.util.Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                writableMap.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, toReadableArray((JSONArray) value));
            } else if (value instanceof String) {
                writableMap.putString(key, (String) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value == null) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }

    /**
     * Builds a map keyed by each mood type's icon, holding its score, color, icon and active flag.
     * A later entry with the same icon replaces an earlier one. A missing field throws
     * JSONException, which ends in the error display.
     */
    private static ReadableMap convertMoodTypesToMap(JSONArray moodTypesArray) throws org.json.JSONException {
        WritableMap moodMap = Arguments.createMap();
        for (int i = 0; i < moodTypesArray.length(); i++) {
            JSONObject moodType = moodTypesArray.getJSONObject(i);
            String icon = moodType.getString("icon");
            WritableMap moodData = Arguments.createMap();
            moodData.putInt("score", moodType.getInt("score"));
            moodData.putString("color", moodType.getString("color"));
            moodData.putString("icon", icon);
            moodData.putBoolean("active", moodType.getBoolean("active"));
            moodMap.putMap(icon, moodData);
        }
        return moodMap;
    }

    // Closest available score; ties go to the higher score
    private static int nearestScore(int target, ReadableArray filteredMoods) {
        // With no filtered moods, the rounded score is returned unchanged.
        if (filteredMoods.size() == 0) return target;
        int best = filteredMoods.getMap(0).getInt("score");
        for (int i = 0; i < filteredMoods.size(); i++) {
            int score = filteredMoods.getMap(i).getInt("score");
            int dist = Math.abs(score - target);
            int bestDist = Math.abs(best - target);
            // Example: for target 6 and scores [5, 7], both are 1 away, so 7 wins the tie.
            if (dist < bestDist || (dist == bestDist && score > best)) {
                best = score;
            }
        }
        return best;
    }

    // firstDay is 0-based (0 = Sunday), matching Calendar.DAY_OF_WEEK - 1
    private static String startOfWeek(Calendar cal, int firstDay, SimpleDateFormat sdf) {
        // The shared calendar is cloned so that buildStatistics can still use today's date for the
        // title.
        Calendar c = (Calendar) cal.clone();
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // Days back to the first weekday. Example: on a Wednesday (DAY_OF_WEEK 4) with firstDay 1
        // (Monday), (4 - 1 - 1 + 7) % 7 = 2, which lands on Monday. With firstDay 0 the result is
        // 3, which lands on Sunday.
        int daysToSubtract = (dow - 1 - firstDay + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -daysToSubtract);
        return sdf.format(c.getTime());
    }

    private static String endOfWeek(Calendar cal, int firstDay, SimpleDateFormat sdf) {
        Calendar c = (Calendar) cal.clone();
        int dow = c.get(Calendar.DAY_OF_WEEK);
        int daysToSubtract = (dow - 1 - firstDay + 7) % 7;
        // Six days after the week's start gives its last day, so the range always spans exactly
        // seven days.
        c.add(Calendar.DAY_OF_MONTH, -daysToSubtract + 6);
        return sdf.format(c.getTime());
    }

    private static String startOfMonth(Calendar cal, SimpleDateFormat sdf) {
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return sdf.format(c.getTime());
    }

    private static String endOfMonth(Calendar cal, SimpleDateFormat sdf) {
        Calendar c = (Calendar) cal.clone();
        // getActualMaximum gives 28 to 31 depending on the current month and year.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return sdf.format(c.getTime());
    }

    private static String startOfYear(Calendar cal, SimpleDateFormat sdf) {
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.DAY_OF_YEAR, 1);
        return sdf.format(c.getTime());
    }

    private static String endOfYear(Calendar cal, SimpleDateFormat sdf) {
        Calendar c = (Calendar) cal.clone();
        // The last day of the year is 365 or 366 depending on leap years.
        c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
        return sdf.format(c.getTime());
    }

    /**
     * Returns the mood type's name field, or the icon itself when that field is absent. Returns
     * null when no mood type matches or the array cannot be read.
     */
    private static String findMoodName(JSONArray moodTypesArray, String icon) {
        try {
            for (int i = 0; i < moodTypesArray.length(); i++) {
                JSONObject moodType = moodTypesArray.getJSONObject(i);
                String moodIcon = moodType.optString("icon", "");
                if (moodIcon.equals(icon)) {
                    return moodType.optString("name", icon);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("MoodInsights", "Failed to get mood name", e);
        }
        return null;
    }

    /**
     * Reads the isEdited flag of the first mood type whose icon matches. Returns false when there
     * is no match, no flag, or a read error.
     */
    private static boolean isMoodEdited(JSONArray moodTypesArray, String icon) {
        try {
            for (int i = 0; i < moodTypesArray.length(); i++) {
                JSONObject moodType = moodTypesArray.getJSONObject(i);
                String moodIcon = moodType.optString("icon", "");
                if (moodIcon.equals(icon)) {
                    return moodType.optBoolean("isEdited", false);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("MoodInsights", "Failed to check isEdited", e);
        }
        return false;
    }

    /**
     * The returned text is used both as the translation key and as its fallback.
     */
    private static String noDataMessage(String period) {
        switch (period) {
            case "week":  return "No data for last week";
            case "month": return "No data for last month";
            case "year":  return "No data for last year";
            default:      return "";
        }
    }

    private static String lastPeriodLabel(String period, JSONObject lang) {
        switch (period) {
            case "week":  return lang.optString("last week", "last week");
            case "month": return lang.optString("last month", "last month");
            case "year":  return lang.optString("last year", "last year");
            default:      return "";
        }
    }

    /**
     * Uses a new calendar at call time. The month and year lengths therefore follow the current
     * date, matching the ranges built in buildStatistics.
     */
    private static int daysInPeriod(String period) {
        Calendar cal = Calendar.getInstance();
        switch (period) {
            case "week":  return 7;
            case "month": return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            case "year":  return cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            default:      return 30;
        }
    }

    // Falls back to the built-in palette when no mood type yields a color
    private static Map<String, Integer> parseMoodColors(JSONArray moodTypesArray) {
        Map<String, Integer> colorMap = new HashMap<>();
        try {
            for (int i = 0; i < moodTypesArray.length(); i++) {
                JSONObject moodType = moodTypesArray.getJSONObject(i);
                String icon = moodType.optString("icon", "");
                String colorStr = moodType.optString("color", "#969696");
                if (!icon.isEmpty()) {
                    // Six-digit colors get a full-opacity alpha prefix, for example "#42CD6B"
                    // becomes "#FF42CD6B". A bare "42CD6B" gets "#FF" added in front, and other
                    // "#" forms pass through unchanged.
                    if (colorStr.startsWith("#") && colorStr.length() == 7) {
                        colorStr = "#FF" + colorStr.substring(1);
                    } else if (!colorStr.startsWith("#")) {
                        colorStr = "#FF" + colorStr;
                    }
                    try {
                        // A color that fails to parse is logged and skipped, so that icon falls
                        // back to the built-in palette in fillInsights.
                        colorMap.put(icon, Color.parseColor(colorStr));
                    } catch (Exception e) {
                        android.util.Log.e("MoodInsights", "Invalid color: " + colorStr, e);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("MoodInsights", "Failed to parse mood types", e);
        }
        // Only an empty result is replaced by a copy of the built-in palette; a partial result is
        // kept as it is.
        if (colorMap.isEmpty()) return new HashMap<>(MOOD_COLORS_BY_NAME);
        return colorMap;
    }

    public static JSONObject loadLanguage(Context context, String selectedLang) {
        try {
            // The language code is lowercased to pick the asset file; for example "EN" reads
            // lang/en.json.
            java.io.InputStream is = context.getAssets().open("lang/" + selectedLang.toLowerCase() + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            android.util.Log.e("MoodInsightsWidget", "Failed to load language", e);
            return new JSONObject();
        }
    }

    /**
     * Per-render holder filled by buildStatistics and fillInsights and read by updateWidget. Its
     * defaults apply to any field that neither of them sets.
     */
    private static class InsightsContent {
        String title = "";
        String period = "";
        String headline = "Neutral";
        int barColor = Color.parseColor("#FFC947");
        String comparison = "";
        int comparisonColor = Color.GRAY;
        String footer = "";
        String topFeeling = "";
    }
}
