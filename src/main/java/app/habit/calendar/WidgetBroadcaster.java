/*
 * Asks every widget kind in the app to redraw by sending one broadcast per widget family: general
 * habit, calendar, drink, today, mood, expense, journal and focus widgets. Each intent is limited
 * to the app's own package, so only the app's receivers get it. The broadcasts go out in a fixed
 * order inside one try block, so an exception on any send is logged and the broadcasts after it
 * are skipped.
 */
package app.habit.calendar;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class WidgetBroadcaster {
    public static void sendWidgetUpdates(Context context) {
        try {
            Intent updateIntent = new Intent("com.solridex.habit.tracker.UPDATE_WIDGETS");
            // A package-scoped broadcast also reaches receivers declared in the manifest, which
            // recent Android releases do not deliver implicit custom broadcasts to.
            updateIntent.setPackage(context.getPackageName());
            context.sendBroadcast(updateIntent);

            Intent calendarUpdate = new Intent("com.solridex.UPDATE_CALENDAR_WIDGETS");
            calendarUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(calendarUpdate);

            Intent drinkUpdate = new Intent("com.solridex.UPDATE_DRINK_WIDGETS");
            drinkUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(drinkUpdate);

            Intent todayUpdate = new Intent("com.solridex.UPDATE_TODAY_WIDGETS");
            todayUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(todayUpdate);

            Intent moodCalUpdate = new Intent("com.solridex.UPDATE_MOOD_CALENDAR_WIDGETS");
            moodCalUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(moodCalUpdate);

            Intent moodInsUpdate = new Intent("com.solridex.UPDATE_MOOD_INSIGHTS_WIDGETS");
            moodInsUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(moodInsUpdate);

            Intent finBalUpdate = new Intent("com.solridex.UPDATE_EXPENSE_BALANCE_WIDGETS");
            finBalUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(finBalUpdate);

            Intent finBudUpdate = new Intent("com.solridex.UPDATE_EXPENSE_BUDGET_WIDGETS");
            finBudUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(finBudUpdate);

            Intent journalStatsUpdate = new Intent("com.solridex.UPDATE_JOURNAL_STATS_WIDGETS");
            journalStatsUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(journalStatsUpdate);

            Intent focusStatsUpdate = new Intent("com.solridex.UPDATE_FOCUS_STATS_WIDGETS");
            focusStatsUpdate.setPackage(context.getPackageName());
            context.sendBroadcast(focusStatsUpdate);

            Intent focusCatsUpdate = new Intent("com.solridex.UPDATE_FOCUS_CATEGORIES_WIDGETS");
            focusCatsUpdate.setPackage(context.getPackageName());
            // Eleven actions are sent in all; a new widget kind is only refreshed here once it
            // gets its own block.
            context.sendBroadcast(focusCatsUpdate);
        } catch (Exception e) {
            Log.e("WidgetUtils", "Error sending widget update broadcasts", e);
        }
    }
}
