/*
 * Registers FocusTimerModule, imported from com.solridex.habit.tracker.focus, from the timer
 * package. Each createNativeModules call makes one new instance on the context React Native
 * supplies, and nothing persists here.
 */
package timer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.solridex.habit.tracker.focus.FocusTimerModule

/**
 * Registers FocusTimerModule with React Native and provides no view managers.
 */
class FocusTimerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(FocusTimerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
