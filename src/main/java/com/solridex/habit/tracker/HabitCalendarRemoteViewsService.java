/*
 * Hands the widget host a CalendarWidgetFactory, built from the application context and the
 * binding intent, to supply the views of a collection widget.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.CalendarWidgetFactory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class HabitCalendarRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CalendarWidgetFactory(this.getApplicationContext(), intent);
    }
}
