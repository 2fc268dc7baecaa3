package com.solridex.habit.tracker

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the app as a launcher would and reaches native modules as the app's JavaScript does. */
object ReactTestApp {
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The component name on the root view the ReactActivity shows. */
    fun shownComponent(activity: MainActivity): Any? =
        activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0).tag

    private fun reactContext(): ReactContext {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        return app.reactHost.currentReactContext ?: run { start(); app.reactHost.currentReactContext!! }
    }

    /** The module JavaScript's NativeModules.<name> would give. */
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = reactContext().getNativeModule(name) as T

    /** Hands the widgets a value as the app's JavaScript does, and lets the redraws it asks for run. */
    fun setItem(key: String, value: String) {
        module<WidgetModule>("WidgetModule").setItem(key, value)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The promise JavaScript would pass: it waits for the module's worker thread to settle it. */
class TestPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    fun await(): TestPromise {
        check(settled.await(20, TimeUnit.SECONDS)) { "promise never settled" }
        return this
    }

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        this.message = message
        settled.countDown()
    }
}
