package com.solridex.habit.tracker;

import app.habit.calendar.WeekWidgetFactory;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the habit statistics widget's day strip; the factory is given the application context.
 */
public class DrinkWaterRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WeekWidgetFactory(getApplicationContext(), intent);
    }
}
