/*
 * On every broadcast it receives, it redraws all widgets through WidgetRefresher and then calls
 * WidgetAlarmScheduler to schedule the midnight update.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.WidgetAlarmScheduler;
import app.habit.calendar.WidgetRefresher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WidgetRefresher.refreshAllWidgets(context);

        WidgetAlarmScheduler.scheduleMidnightUpdate(context);
    }
}
