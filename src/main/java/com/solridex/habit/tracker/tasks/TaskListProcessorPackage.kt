/*
 * Hands TaskListProcessorModule to React Native. createNativeModules returns a list of one, a new
 * instance on the context it receives, and the package keeps nothing between calls.
 */
package com.solridex.habit.tracker.tasks

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers TaskListProcessorModule with React Native and provides no view managers.
 */
class TaskListProcessorPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TaskListProcessorModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
