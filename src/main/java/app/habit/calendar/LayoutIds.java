package app.habit.calendar;

import com.solridex.habit.tracker.R;

/**
 * Layouts of the mood calendar grid cells.
 */
public abstract class LayoutIds {
    public static int habit_mood_widget_day_cell = R.layout.habit_mood_widget_day_cell;
    public static int habit_mood_widget_header_cell = R.layout.habit_mood_widget_header_cell;
}
