/*
 * Gives the widget host a TaskWidgetFactory, built from the application context and the binding
 * intent, for each binding request.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.TaskWidgetFactory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TodayWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskWidgetFactory(this.getApplicationContext(), intent);
    }
}
