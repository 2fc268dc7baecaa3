/*
 * Registers, from the focusstats package, FocusDayStatisticsModule imported from
 * com.solridex.habit.tracker.focus. createNativeModules makes one fresh instance on the supplied
 * context on each call, and the package holds no state.
 */
package focusstats

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.solridex.habit.tracker.focus.FocusDayStatisticsModule

/**
 * Registers FocusDayStatisticsModule with React Native and provides no view managers.
 */
class FocusDayStatisticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(FocusDayStatisticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
