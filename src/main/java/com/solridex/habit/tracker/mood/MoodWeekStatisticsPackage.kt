/*
 * Provides MoodWeekStatisticsModule to React Native. Every time it runs, createNativeModules
 * creates one new instance on the context handed to it, and the package holds no state.
 */
package com.solridex.habit.tracker.mood

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers MoodWeekStatisticsModule with React Native and provides no view managers.
 */
class MoodWeekStatisticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MoodWeekStatisticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
