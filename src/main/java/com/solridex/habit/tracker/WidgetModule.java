package com.solridex.habit.tracker;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import app.habit.calendar.WidgetBroadcaster;

/**
 * React Native bridge module exposed to JavaScript as "WidgetModule". The app hands the widgets
 * their data through it: each value is stored as a string in the "group.habit.tracker"
 * preferences that every widget reads, and then every widget type is asked to redraw.
 */
public class WidgetModule extends ReactContextBaseJavaModule {

    public WidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WidgetModule";
    }

    @ReactMethod
    public void setItem(String key, String value) {
        Context context = getReactApplicationContext();
        context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .commit();
        WidgetBroadcaster.sendWidgetUpdates(context);
    }
}
