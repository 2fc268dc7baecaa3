/*
 * Lets React Native build IndividualHabitYearModule: each call to createNativeModules makes a
 * fresh instance on the context passed in, and the package keeps no state of its own.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers IndividualHabitYearModule with React Native and provides no view managers.
 */
class IndividualHabitYearPackage : ReactPackage {
    /**
     * The list always holds exactly one module.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(IndividualHabitYearModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
