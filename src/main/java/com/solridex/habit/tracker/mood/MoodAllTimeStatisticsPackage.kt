/*
 * Exposes MoodAllTimeStatisticsModule to React Native. Each time createNativeModules is called it
 * builds a single new instance on the supplied context, and the package keeps no state of its own.
 */
package com.solridex.habit.tracker.mood

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers MoodAllTimeStatisticsModule with React Native and provides no view managers.
 */
class MoodAllTimeStatisticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MoodAllTimeStatisticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
