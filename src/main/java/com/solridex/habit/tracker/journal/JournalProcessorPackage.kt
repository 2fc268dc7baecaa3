/*
 * Gives React Native JournalProcessorModule when it collects native modules: one fresh instance
 * per createNativeModules call, built on the context passed in, while the package itself stores
 * nothing.
 */
package com.solridex.habit.tracker.journal

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers JournalProcessorModule with React Native and provides no view managers.
 */
class JournalProcessorPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(JournalProcessorModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
