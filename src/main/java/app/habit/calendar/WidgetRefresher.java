package app.habit.calendar;

import android.content.Context;

public abstract class WidgetRefresher {
    /**
     * Sends the update broadcasts for every widget kind.
     */
    public static void refreshAllWidgets(Context context) {
        // Same broadcasts and error handling as WidgetBroadcaster.sendWidgetUpdates.
        WidgetBroadcaster.sendWidgetUpdates(context);
    }
}
