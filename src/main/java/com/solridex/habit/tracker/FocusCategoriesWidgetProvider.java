package com.solridex.habit.tracker;

import app.habit.calendar.DrawableIds;
import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.ViewIds;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen widget listing this week's focus time per category, one row a category drawn by
 * FocusCategoriesWidgetFactory.
 */
public class FocusCategoriesWidgetProvider extends AppWidgetProvider {

    /**
     * One row. No native data names a tag or gives it a colour, so the name is the tag id and the
     * colour stays null, which the factory draws gray. progress is the share of focus time, 0..1.
     */
    static class CategoryItem {
        String color;
        String name;
        double progress;
        String valueText;
    }

    static class CategoryData {
        final List<CategoryItem> categories = new ArrayList<>();
    }

    static JSONObject loadLanguage(Context context, String lang) {
        return DrinkWaterWidgetProvider.loadLanguage(context, lang);
    }

    /**
     * Sums the focus sessions (type 1) of FOCUS_SESSIONS that start inside the period, per tagId;
     * a missing or empty tag counts as "uncategorized". Bounds and durations follow the focus
     * statistics widget. Any JSON error leaves the rows read so far.
     */
    static CategoryData loadCategoryData(SharedPreferences prefs, String period, int startOfWeek, JSONObject langData) {
        Map<String, Integer> seconds = new LinkedHashMap<>();
        int total = 0;
        try {
            JSONArray sessions = new JSONArray(prefs.getString("FOCUS_SESSIONS", "[]"));
            long[] bounds = FocusStatsTodayWidgetProvider.periodBounds(period, new Date(), startOfWeek, Calendar.getInstance());
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                if (session.optInt("type", 0) != 1) continue;
                long start;
                try {
                    start = Instant.parse(session.optString("startTime", "")).toEpochMilli();
                } catch (Exception e) {
                    continue;
                }
                if (start < bounds[0] || start >= bounds[1]) continue;
                int dur = session.optInt("actualDuration", 0);
                if (dur <= 0) dur = session.optInt("duration", 0);
                String tag = session.isNull("tagId") ? "" : session.optString("tagId");
                if (tag.isEmpty()) tag = "uncategorized";
                seconds.put(tag, seconds.getOrDefault(tag, 0) + dur);
                total += dur;
            }
        } catch (Exception e) {
            Log.e("FocusCategoriesWidget", "Error loading sessions", e);
        }
        CategoryData data = new CategoryData();
        for (Map.Entry<String, Integer> entry : seconds.entrySet()) {
            CategoryItem item = new CategoryItem();
            item.name = entry.getKey();
            item.progress = total > 0 ? (double) entry.getValue() / total : 0;
            item.valueText = FocusStatsTodayWidgetProvider.formatDuration(entry.getValue(), langData);
            data.categories.add(item);
        }
        return data;
    }

    private static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        boolean isDark = prefs.getString("mode", "dark").equals("dark");
        boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));
        JSONObject i18n = loadLanguage(context, prefs.getString("lang", "en"));

        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.focusCategoriesWidget);
        views.setInt(ViewIds.widgetRoot, "setBackgroundResource", isDark ? DrawableIds.widgetBackgroundDark : DrawableIds.widgetBackgroundLight);

        // Locked state as in the sibling focus widget: only the Pro text shows and no list is bound.
        if (!isSubscribed) {
            views.setViewVisibility(ViewIds.widgetList, View.GONE);
            views.setViewVisibility(ViewIds.messageText, View.VISIBLE);
            views.setTextViewText(ViewIds.messageText, i18n.optString("SolriDex Pro", "SolriDex Pro"));
            views.setTextColor(ViewIds.messageText, StatusColors.labelColor(isDark));
            manager.updateAppWidget(widgetId, views);
            return;
        }
        views.setViewVisibility(ViewIds.messageText, View.GONE);
        views.setViewVisibility(ViewIds.widgetList, View.VISIBLE);

        Intent svc = new Intent(context, FocusCategoriesRemoteViewsService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        svc.putExtra("period", "week");
        svc.putExtra("isDark", isDark);
        // Extras are ignored when intents are compared, so they go into the data URI as well.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME) + "#" + System.currentTimeMillis()));
        views.setRemoteAdapter(ViewIds.widgetList, svc);

        manager.updateAppWidget(widgetId, views);
        manager.notifyAppWidgetViewDataChanged(widgetId, ViewIds.widgetList);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) updateWidget(context, appWidgetManager, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("com.solridex.UPDATE_FOCUS_CATEGORIES_WIDGETS".equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, mgr.getAppWidgetIds(new ComponentName(context, FocusCategoriesWidgetProvider.class)));
        }
    }
}
