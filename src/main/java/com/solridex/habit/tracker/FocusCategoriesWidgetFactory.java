/*
 * Builds the rows of a scrollable focus-categories list widget. The constructor reads a period
 * (default "week") and a dark flag from the binding intent. loadItems reads shared preferences and
 * a language file to fetch the category list for that period, and getViewAt turns one category
 * into a row with a name, a colored progress bar, value text and a percent. The host calls
 * onCreate and onDataSetChanged, and both reload items before getCount and getViewAt use it; a
 * null list counts as empty.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.ResourceIds;
import app.habit.calendar.ViewIds;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;

import org.json.JSONObject;

class FocusCategoriesWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private int widgetId;
    private String period;
    private boolean isDark;
    private List<FocusCategoriesWidgetProvider.CategoryItem> items;

    public FocusCategoriesWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.period = intent.getStringExtra("period");
        // A missing extra falls back to the week period, and isDark defaults to true, so an intent
        // with no extras gives a dark week view.
        if (this.period == null) this.period = "week";
        this.isDark = intent.getBooleanExtra("isDark", true);
    }

    private void loadItems() {
        SharedPreferences prefs = this.context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        int startOfWeek = 0;
        try {
            // DAY_OF_WEEK is stored as a string. A missing key yields "0", and an unparsable value
            // such as "mon" leaves startOfWeek at 0 through the empty catch.
            startOfWeek = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0"));
        } catch (Exception e) {}
        
        String lang = prefs.getString("lang", "en");
        JSONObject langData = FocusCategoriesWidgetProvider.loadLanguage(this.context, lang);
        
        // The list is replaced as a whole, so rows show the preferences as they were at the last
        // onCreate or onDataSetChanged.
        this.items = FocusCategoriesWidgetProvider.loadCategoryData(prefs, this.period, startOfWeek, langData).categories;
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        loadItems();
    }

    @Override
    public void onDestroy() {
        if (this.items != null) this.items.clear();
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Returns null instead of throwing when the list is missing or the position is past its
        // end.
        if (this.items == null || position >= this.items.size()) return null;

        FocusCategoriesWidgetProvider.CategoryItem category = this.items.get(position);
        RemoteViews views = new RemoteViews(this.context.getPackageName(), ResourceIds.focusCategoryRow);

        // Colors
        int textColor = this.isDark ? Color.WHITE : Color.BLACK;
        // The track is the unfilled part of the bar, dark gray in dark mode and light gray
        // otherwise, while the filled part takes the category color.
        int trackColor = this.isDark ? 0xFF303032 : 0xFFE6E6EB;
        
        // Category color from data (hex or rgba string)
        int barColor = parseColor(category.color);

        // Apply category color
        views.setInt(ViewIds.fc_c_1, "setBackgroundColor", barColor);

        // Set name
        views.setTextViewText(ViewIds.fc_n, category.name);
        views.setTextColor(ViewIds.fc_n, textColor);

        // Progress Bar
        // We use a progress bar internally to draw the bar
        int progressPercent = (int) (category.progress * 100.0);
        // progress is a fraction turned into whole percent by truncation: 0.456 becomes 45, which
        // is both the bar position out of 100 and the "(45%)" label.
        views.setProgressBar(ViewIds.fc_bar, 100, progressPercent, false);
        
        // Tint progress and track via ColorStateList
        try {
            // If building these tint actions throws an Exception, it is printed and the row is
            // still returned, only without the tints.
            ColorStateList tintList = ColorStateList.valueOf(barColor);
            ColorStateList bgTintList = ColorStateList.valueOf(trackColor);
            views.setColorStateList(ViewIds.fc_bar, "setProgressTintList", tintList);
            views.setColorStateList(ViewIds.fc_bar, "setProgressBackgroundTintList", bgTintList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Text Values
        views.setTextViewText(ViewIds.fc_d, category.valueText);
        views.setTextColor(ViewIds.fc_d, textColor);

        // Percent
        views.setTextViewText(ViewIds.fc_p, "(" + progressPercent + "%)");
        // The percent label is the same gray in both themes, unlike the name and value text.
        views.setTextColor(ViewIds.fc_p, 0xFF8E8E93); // Gray

        return views;
    }

    private int parseColor(String colorStr) {
        try {
            // Accepts "rgba(r, g, b, a)" with a as a 0–1 fraction, or any "#" string that
            // Color.parseColor takes. For example, "rgba(255, 0, 0, 0.5)" is stripped to
            // 255,0,0,0.5 and gives argb(127,255,0,0). Fewer than three parts, another prefix, a
            // null string or any parse failure falls through to the gray 0xFF888888.
            if (colorStr.startsWith("rgba(")) {
                // rgba(r, g, b, a) -> format android
                String[] parts = colorStr.replace("rgba(", "").replace(")", "").replace(" ", "").split(",");
                if (parts.length >= 3) {
                    int r = Integer.parseInt(parts[0]);
                    int g = Integer.parseInt(parts[1]);
                    int b = Integer.parseInt(parts[2]);
                    float a = parts.length >= 4 ? Float.parseFloat(parts[3]) : 1.0f;
                    return Color.argb((int)(a * 255), r, g, b);
                }
            } else if (colorStr.startsWith("#")) {
                return Color.parseColor(colorStr);
            }
        } catch (Exception e) {}
        return 0xFF888888;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
