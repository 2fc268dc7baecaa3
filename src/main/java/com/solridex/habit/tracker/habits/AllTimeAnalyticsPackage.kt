/*
 * Registers AllTimeAnalyticsModule with React Native: createNativeModules returns one new instance
 * bound to the given context, and createViewManagers returns an empty list, so no native views are
 * supplied.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Package class to register the AllTimeAnalyticsModule
 */
class AllTimeAnalyticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(AllTimeAnalyticsModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
