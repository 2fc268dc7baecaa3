/*
 * Schedules one exact wake-up alarm, allowed while the device is idle, for the coming midnight in
 * the default time zone; when it fires it broadcasts to WidgetUpdateReceiver.
 */
package app.habit.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solridex.habit.tracker.WidgetUpdateReceiver;

import java.util.Calendar;

public abstract class WidgetAlarmScheduler {
    public static void scheduleMidnightUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, WidgetUpdateReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call, so
        // a new alarm replaces the pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Calcola 00:00 del giorno successivo tramite Calendar
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // E.g. at 23:30 the day moves forward and the time is then zeroed, giving 00:00 thirty
        // minutes later; adding to DAY_OF_YEAR carries across month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
