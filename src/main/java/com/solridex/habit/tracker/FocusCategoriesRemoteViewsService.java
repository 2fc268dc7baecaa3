package com.solridex.habit.tracker;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the focus categories widget's list; the factory reads the period and theme from the
 * intent the provider binds.
 */
public class FocusCategoriesRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new FocusCategoriesWidgetFactory(getApplicationContext(), intent);
    }
}
