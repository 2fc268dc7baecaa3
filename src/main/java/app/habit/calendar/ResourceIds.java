/*
 * Holds integer layout resource ids in static fields, so widget code can name a layout through one
 * holder. The first group is numeric literals, and the later groups take their values from
 * R.layout when the class initializes. The row factories in this package pass layoutTaskItem and
 * layoutWeekItem to RemoteViews to inflate one list row each. The fields are public and not final,
 * so any code can reassign one, and every later reader then gets the new value.
 */
package app.habit.calendar;

import com.solridex.habit.tracker.R;

/**
 * Abstract with only static members, so it acts as a namespace; nothing shown creates an instance.
 */
public abstract class ResourceIds {
    /**
     * A literal id only works while it equals the id the build gives that layout. If the resources
     * change and this number does not, RemoteViews is pointed at whatever layout now holds the
     * number, or at none.
     */
    public static int layoutWeekItem = 2131493022;
    /**
     * Inflated by TaskWidgetFactory for every list row and for its loading placeholder.
     */
    public static int layoutTaskItem = 2131492937;
    public static int layout_7f0c00a1 = 2131493025;
    public static int layout_7f0c00a2 = 2131493026;
    public static int layout_7f0c001c = 2131492892;
    public static int layout_7f0c001d = 2131492893;
    public static int layout_7f0c001e = 2131492894;
    public static int layout_7f0c001f = 2131492895;
    public static int layout_7f0c0020 = 2131492896;
    public static int layout_7f0c0023 = 2131492899;
    public static int layout_7f0c0024 = 2131492900;
    public static int layout_7f0c0027 = 2131492903;
    public static int layout_7f0c0028 = 2131492904;
    public static int layout_7f0c0029 = 2131492905;
    public static int layout_7f0c003a = 2131492922;
    public static int layout_7f0c003b = 2131492923;
    public static int layout_7f0c003c = 2131492924;
    public static int layout_7f0c003f = 2131492927;
    public static int layout_7f0c0040 = 2131492928;
    public static int layout_7f0c0041 = 2131492929;
    public static int layout_7f0c0042 = 2131492930;
    public static int layout_7f0c0043 = 2131492931;
    public static int layout_7f0c0045 = 2131492933;
    public static int layout_7f0c0046 = 2131492934;
    public static int layout_7f0c004a = 2131492938;
    public static int layout_7f0c009d = 2131493021;
    public static int layout_7f0c009f = 2131493023;
    public static int layout_7f0c00a0 = 2131493024;

    // Layouts the widgets and their settings screens inflate, from the generated R class.
    public static int LAYOUT_HABIT_WIDGET = R.layout.layout_habit_widget;
    /**
     * These values follow the build's resource table automatically, unlike the literal group
     * above.
     */
    public static int LAYOUT_WEEK_ITEM = R.layout.layout_habit_week_item;
    public static int calendarWidgetLayout = R.layout.calendar_widget_layout;
    public static int configLayout = R.layout.config_layout;
    public static int dayCellLayout = R.layout.day_cell_layout;
    public static int drink_water_widget = R.layout.drink_water_widget;
    public static int expenseBalanceConfigLayout = R.layout.expense_balance_config_layout;
    public static int expenseBalanceWidgetLayout = R.layout.expense_balance_widget_layout;
    public static int expense_budget_category_widget_layout = R.layout.expense_budget_category_widget_layout;
    public static int focusCategoryRow = R.layout.focus_category_row;
    public static int focusStatsConfig = R.layout.focus_stats_config;
    public static int focusStatsWidget = R.layout.focus_stats_widget;
    public static int habit_list = R.layout.habit_list;
    public static int habit_list_day_cell = R.layout.habit_list_day_cell;
    public static int habit_list_header = R.layout.habit_list_header;
    public static int journal_stats_widget = R.layout.journal_stats_widget;
    public static int layoutWidgetHabitSelector = R.layout.layout_widget_habit_selector;
    public static int moodCalendarWidget = R.layout.mood_calendar_widget;
    public static int moodInsightsConfig = R.layout.mood_insights_config;
    public static int moodInsightsLayout = R.layout.mood_insights_layout;
    public static int small_widget_settings_configuration_activity = R.layout.small_widget_settings_configuration_activity;
    public static int todayWidgetConfigureLayout = R.layout.today_widget_configure_layout;
    public static int todayWidgetLayout = R.layout.today_widget_layout;
    public static int weekdayLayout = R.layout.weekday_layout;

    // The budget settings screen and the focus categories widget.
    public static int expenseBudgetCategoryConfigLayout = R.layout.expense_budget_category_config_layout;
    /**
     * Read at class initialization like the other R.layout fields, so reading one of them loads
     * the whole class.
     */
    public static int focusCategoriesWidget = R.layout.focus_categories_widget;
}
