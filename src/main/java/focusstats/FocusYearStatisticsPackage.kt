/*
 * Brings FocusYearStatisticsModule from com.solridex.habit.tracker.focus into React Native's
 * module list. createNativeModules constructs a single new instance on the supplied context per
 * call, and the focusstats package stores nothing itself.
 */
package focusstats

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.solridex.habit.tracker.focus.FocusYearStatisticsModule

/**
 * Registers FocusYearStatisticsModule with React Native and provides no view managers.
 */
class FocusYearStatisticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(FocusYearStatisticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
