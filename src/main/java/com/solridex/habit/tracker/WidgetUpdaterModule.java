/*
 * Exposes a React Native native module named "WidgetUpdater". Its refreshWidgets method, callable
 * from JavaScript, asks each widget kind in this app to redraw by sending one package-scoped
 * broadcast per kind. Eleven action strings are sent in a fixed order, and a receiver reacts only
 * if its filter matches one of these exact strings.
 */
package com.solridex.habit.tracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WidgetUpdaterModule extends ReactContextBaseJavaModule {

    public WidgetUpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through NativeModules.WidgetUpdater.
        return "WidgetUpdater";
    }

    @ReactMethod
    public void refreshWidgets() {
        try {
            Context context = getReactApplicationContext();
            
            // Send broadcasts for all widget types
            // Habits widget
            Intent intent = new Intent("com.solridex.habit.tracker.UPDATE_WIDGETS");
            // setPackage limits delivery to receivers inside this app, which also lets
            // manifest-declared receivers get these implicit actions on newer Android versions.
            // The habits action uses the longer com.solridex.habit.tracker prefix, while the
            // others use com.solridex.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            
            // Calendar widget
            intent = new Intent("com.solridex.UPDATE_CALENDAR_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            
            // Drink widget
            intent = new Intent("com.solridex.UPDATE_DRINK_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            
            // Today widget
            intent = new Intent("com.solridex.UPDATE_TODAY_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // Mood calendar widget
            intent = new Intent("com.solridex.UPDATE_MOOD_CALENDAR_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // Mood insights/stats widget
            intent = new Intent("com.solridex.UPDATE_MOOD_INSIGHTS_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // Expense balance widget
            intent = new Intent("com.solridex.UPDATE_EXPENSE_BALANCE_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // Expense budgets widget
            intent = new Intent("com.solridex.UPDATE_EXPENSE_BUDGET_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // Journal stats widget
            intent = new Intent("com.solridex.UPDATE_JOURNAL_STATS_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // Focus stats widget
            intent = new Intent("com.solridex.UPDATE_FOCUS_STATS_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // Focus categories widget
            intent = new Intent("com.solridex.UPDATE_FOCUS_CATEGORIES_WIDGETS");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // A failure on any send skips the remaining broadcasts; it is only logged and never
            // reported to JavaScript.
            Log.e("WidgetUpdater", "Error sending widget update broadcast", e);
        }
    }
}
