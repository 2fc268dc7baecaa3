/*
 * Registers IndividualHabitStatisticsModule as the only native module, with no view managers.
 * Adding this package to the React Native host exposes that module to JavaScript.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class IndividualHabitStatisticsPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(IndividualHabitStatisticsModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList();
    }
}
