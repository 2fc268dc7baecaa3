/*
 * Supplies OverviewModule to React Native. Each createNativeModules call wraps a new instance,
 * built on the given context, in a one-item list, and the package stores no state.
 */
package com.solridex.habit.tracker.transaction.overview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers OverviewModule with React Native and provides no view managers.
 */
class OverviewPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(OverviewModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
