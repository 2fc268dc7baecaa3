/*
 * Checks that FilterPrimitiveManagerDelegate routes the offset filter's props by name to the
 * matching setter on its view manager. A null value must arrive as a null Dynamic rather than
 * being dropped. A prop outside the interface, such as opacity, must leave the recorder untouched.
 */
package app.richtext

import android.view.View
import com.facebook.react.bridge.Dynamic
import com.facebook.react.uimanager.BaseViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilterPrimitiveManagerDelegateTest {
  /** An offset filter's view manager, noting each prop it gets. */
  private class OffsetManager : BaseViewManager<View, Any?>(), FilterPrimitiveManagerInterface {
    val props = mutableListOf<String>()
    /**
     * A Dynamic is printed as its double value, or as null when the prop was cleared, so 4.0 and
     * -2.5 are recorded exactly as sent.
     */
    private fun number(value: Dynamic) = if (value.isNull) "null" else value.asDouble().toString()

    override fun setHeight(value: View, height: Dynamic) { props += "height " + number(height) }
    override fun setResult(view: View, result: String?) { props += "result $result" }
    override fun setX(value: View, x: Dynamic) { props += "x " + number(x) }
    override fun setY(value: View, y: Dynamic) { props += "y " + number(y) }
    override fun setDx(value: View, dx: Dynamic) { props += "dx " + number(dx) }
    override fun setDy(value: View, dy: Dynamic) { props += "dy " + number(dy) }
    override fun setIn1(value: View, in1: String?) { props += "in1 $in1" }
    override fun setWidth(value: View, width: Dynamic) { props += "width " + number(width) }
  }

  @Test
  fun offsetPropsReachTheViewManager() {
    val view = View(RuntimeEnvironment.getApplication())
    val manager = OffsetManager()
    val delegate = FilterPrimitiveManagerDelegate(manager)

    delegate.setProperty(view, "dx", 4.0)
    delegate.setProperty(view, "dy", -2.5)
    // A null width must still call setWidth, with a Dynamic whose isNull is true.
    delegate.setProperty(view, "width", null)
    delegate.setProperty(view, "in1", "SourceGraphic")
    delegate.setProperty(view, "result", null)
    // opacity has no setter in the interface, so no entry is expected for it.
    delegate.setProperty(view, "opacity", 0.5)

    assertEquals(listOf("dx 4.0", "dy -2.5", "width null", "in1 SourceGraphic", "result null"), manager.props)
  }
}
