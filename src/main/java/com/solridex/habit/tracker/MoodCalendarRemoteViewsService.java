/*
 * Supplies the mood calendar widget's collection views by returning a MoodCalendarFactory built
 * from the application context and the request intent.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.MoodCalendarFactory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MoodCalendarRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MoodCalendarFactory(getApplicationContext(), intent);
    }
}
