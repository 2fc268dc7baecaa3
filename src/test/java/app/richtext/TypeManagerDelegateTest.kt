/*
 * Checks that TypeManagerDelegate passes the type prop, including a null, to setType on its view
 * manager, and that any other prop records nothing.
 */
package app.richtext

import android.view.View
import com.facebook.react.uimanager.BaseViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TypeManagerDelegateTest {
  /** A header subview's view manager, noting the types it gets. */
  private class SubviewManager : BaseViewManager<View, Any?>(), TypeManagerInterface {
    val types = mutableListOf<String?>()
    override fun setType(view: View, value: String?) { types += value }
  }

  @Test
  fun typePropReachesTheViewManager() {
    val view = View(RuntimeEnvironment.getApplication())
    val manager = SubviewManager()
    val delegate = TypeManagerDelegate(manager)

    delegate.setProperty(view, "type", "left")
    delegate.setProperty(view, "type", null)
    // hidden is not part of the interface, so the list must hold only the two type values.
    delegate.setProperty(view, "hidden", true)

    assertEquals(listOf("left", null), manager.types)
  }
}
