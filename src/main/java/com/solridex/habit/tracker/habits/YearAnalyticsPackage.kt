/*
 * Registers YearAnalyticsModule with React Native, returning one new instance from
 * createNativeModules for the given context and an empty list from createViewManagers, so no
 * native views are supplied.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class YearAnalyticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(YearAnalyticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
