/*
 * Supplies MonthAnalyticsModule to React Native. Each createNativeModules call puts one new
 * instance, built on the context it receives, in a list, and the package holds no state between
 * calls.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers MonthAnalyticsModule with React Native and provides no view managers.
 */
class MonthAnalyticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MonthAnalyticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
