package com.solridex.habit.tracker

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** The home screen as Robolectric's widget host shows it, for the statistics, expense and focus widgets. */
object StatisticsWidgetHost {
    val context get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)

    /** Binds one widget of the provider (the host then calls onUpdate) and gives its id. */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int =
        shadowOf(manager).createWidgets(provider, layout, 1)[0]

    fun view(widgetId: Int): View = shadowOf(manager).getViewFor(widgetId)

    fun text(widgetId: Int, viewId: Int): String = view(widgetId).requireViewById<TextView>(viewId).text.toString()

    fun shown(widgetId: Int, viewId: Int): Boolean = view(widgetId).requireViewById<View>(viewId).visibility == View.VISIBLE

    /** Opens a settings screen as the host does for a placed widget. */
    fun <T : Activity> configure(screen: Class<T>, widgetId: Int): T =
        Robolectric.buildActivity(screen, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()

    /** The widget id and result code a finished settings screen hands back to the host. */
    fun result(screen: Activity): Pair<Int, Int> {
        val shadow = shadowOf(screen)
        return shadow.resultCode to shadow.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
    }

    /** Places a widget while isSubscribed is false, checks that it shows the Pro text alone, then subscribes. */
    fun placeLockedThenSubscribe(provider: Class<out AppWidgetProvider>, layout: Int, proText: Int, content: Int): Int {
        ReactTestApp.setItem("isSubscribed", "false")
        val id = place(provider, layout)
        assertEquals("SolriDex Pro", text(id, proText))
        assertFalse(shown(id, content))
        ReactTestApp.setItem("isSubscribed", "true")
        return id
    }

    /** First day of this week (weeks starting Monday, DAY_OF_WEEK "1"), month and year, with the first day after each. */
    fun weekMonthYear(today: LocalDate): Map<String, Pair<LocalDate, LocalDate>> {
        val week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val month = today.withDayOfMonth(1)
        val year = today.withDayOfYear(1)
        return mapOf("week" to (week to week.plusWeeks(1)), "month" to (month to month.plusMonths(1)), "year" to (year to year.plusYears(1)))
    }
}
