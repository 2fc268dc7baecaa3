package com.solridex.habit.tracker

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadow.api.Shadow
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Plays the launcher for the calendar, mood and journal widgets: places widgets, shows what they
 * draw, runs a RemoteViewsService's factory as the collection host would and taps a grid cell.
 */
object CalendarWidgetHost {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(AppWidgetManager.getInstance(context))

    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun day(offset: Long = 0): String =
        LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int =
        manager.createWidgets(provider, layout, 1)[0]

    fun view(widgetId: Int): View = manager.getViewFor(widgetId)

    fun <T : View> View.at(id: Int): T = findViewById<T>(id)!!

    fun text(root: View, id: Int): String = root.at<TextView>(id).text.toString()

    fun shown(root: View, id: Int): Boolean = root.at<View>(id).visibility == View.VISIBLE

    /** The factory the system gets from the widget's RemoteViewsService, created as the host does. */
    fun factory(service: Class<out RemoteViewsService>, widgetId: Int): RemoteViewsService.RemoteViewsFactory =
        Robolectric.setupService(service)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            .also { it.onCreate() }

    /** Every grid item, marked and inflated as the host's collection adapter does. */
    fun cells(factory: RemoteViewsService.RemoteViewsFactory, grid: GridView): List<View> =
        (0 until factory.count).map { factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, grid) }

    /** Shows the cell in the widget's grid and taps the view that carries its fill-in intent. */
    fun tap(grid: GridView, cell: View, target: Int) {
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = 1
            override fun getItem(position: Int) = cell
            override fun getItemId(position: Int) = 0L
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = cell
        }
        val spec = MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY)
        grid.measure(spec, spec)
        grid.layout(0, 0, 700, 700)
        cell.at<View>(target).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Robolectric's widget manager, also keeping the ids whose collection a provider asked to reload. */
@Implements(AppWidgetManager::class)
class ReloadRecordingWidgetManager : ShadowAppWidgetManager() {
    val reloads = mutableListOf<Int>()

    @Implementation
    fun notifyAppWidgetViewDataChanged(appWidgetId: Int, viewId: Int) {
        reloads += appWidgetId
    }

    companion object {
        fun reloads(): MutableList<Int> =
            Shadow.extract<ReloadRecordingWidgetManager>(AppWidgetManager.getInstance(CalendarWidgetHost.context)).reloads
    }
}
