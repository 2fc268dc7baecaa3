/*
 * Sets up the app process for React Native. It supplies a React host whose package list is the
 * autolinked packages plus the app's own native packages. It loads React Native when the process
 * starts, and then schedules the widget's midnight refresh. The host is built lazily, so the
 * package list is assembled only the first time something reads reactHost.
 */
package com.solridex.habit.tracker

import android.app.Application
import calendar.HabitCalendarPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.solridex.habit.tracker.habits.AllTimeAnalyticsPackage
import com.solridex.habit.tracker.habits.DayAnalyticsPackage
import com.solridex.habit.tracker.habits.IndividualHabitMonthPackage
import com.solridex.habit.tracker.habits.IndividualHabitStatisticsPackage
import com.solridex.habit.tracker.habits.IndividualHabitWeekPackage
import com.solridex.habit.tracker.habits.IndividualHabitYearPackage
import com.solridex.habit.tracker.habits.MonthAnalyticsPackage
import com.solridex.habit.tracker.habits.WeekAnalyticsPackage
import com.solridex.habit.tracker.habits.YearAnalyticsPackage
import com.solridex.habit.tracker.journal.JournalProcessorPackage
import com.solridex.habit.tracker.mood.MoodAllTimeStatisticsPackage
import com.solridex.habit.tracker.mood.MoodMonthStatisticsPackage
import com.solridex.habit.tracker.mood.MoodStreakPackage
import com.solridex.habit.tracker.mood.MoodWeekStatisticsPackage
import com.solridex.habit.tracker.mood.MoodYearStatisticsPackage
import com.solridex.habit.tracker.tasks.TaskListProcessorPackage
import com.solridex.habit.tracker.transaction.overview.OverviewPackage
import device.AppReviewPackage
import device.DeviceInfoPackage
import device.HapticsPackage
import device.KeepAwakePackage
import device.SharePackage
import device.SoundPackage
import focusstats.FocusAllTimeStatisticsPackage
import focusstats.FocusDayStatisticsPackage
import focusstats.FocusMonthStatisticsPackage
import focusstats.FocusWeekStatisticsPackage
import focusstats.FocusYearStatisticsPackage
import notifications.NotificationsPackage
import storage.StoragePackage
import timer.FocusTimerPackage
import widget.WidgetDataPackage
import app.habit.calendar.WidgetAlarmScheduler
import app.habit.calendar.WidgetPackage
import app.habit.calendar.WidgetUpdaterPackage

/**
 * Implements ReactApplication so the React Native runtime can get the shared host from the
 * application object instead of building its own.
 */
class MainApplication : Application(), ReactApplication {

  /**
   * Kotlin's default lazy is synchronized, so concurrent first reads still build a single host,
   * and every later read returns that same instance.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
        applicationContext,
        PackageList(this)
            .packages
            .apply {
              // Widget data, storage and notification packages are appended first, ahead of the
              // feature groups below.
              add(WidgetDataPackage())
              add(StoragePackage())
              add(NotificationsPackage())
              // habits
              add(DayAnalyticsPackage())
              add(WeekAnalyticsPackage())
              add(MonthAnalyticsPackage())
              add(YearAnalyticsPackage())
              add(AllTimeAnalyticsPackage())
              add(HabitCalendarPackage())
              add(WidgetUpdaterPackage())
              add(WidgetPackage())
              add(IndividualHabitWeekPackage())
              add(IndividualHabitMonthPackage())
              add(IndividualHabitYearPackage())
              add(IndividualHabitStatisticsPackage())
              // Focus statistics packages, one per period from day to all time, are followed by
              // the timer package. All of them sit in the same list as the habit analytics above.
              add(FocusDayStatisticsPackage())
              add(FocusWeekStatisticsPackage())
              add(FocusMonthStatisticsPackage())
              add(FocusYearStatisticsPackage())
              add(FocusAllTimeStatisticsPackage())
              add(FocusTimerPackage())
              // Device utility packages (info, haptics, sound, keep-awake, share and review) come
              // after the focus group.
              add(DeviceInfoPackage())
              add(HapticsPackage())
              add(SoundPackage())
              add(KeepAwakePackage())
              add(SharePackage())
              add(AppReviewPackage())
              // mood, journal, tasks, finance
              add(MoodWeekStatisticsPackage())
              add(MoodMonthStatisticsPackage())
              add(MoodYearStatisticsPackage())
              add(MoodAllTimeStatisticsPackage())
              add(MoodStreakPackage())
              add(JournalProcessorPackage())
              add(TaskListProcessorPackage())
              add(OverviewPackage())
            }
    )
  }

  override fun onCreate() {
    // super.onCreate runs first so the Application base setup is finished before React Native is
    // loaded against this context.
    super.onCreate()
    loadReactNative(this)
    // Arms the first midnight widget refresh; WidgetUpdateReceiver re-arms it each night.
    WidgetAlarmScheduler.scheduleMidnightUpdate(this)
  }
}
