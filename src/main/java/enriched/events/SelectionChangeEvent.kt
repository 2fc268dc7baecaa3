/*
 * Tells JavaScript that the editor's selection moved, under the name "onChangeSelection".
 * getEventData builds a new map of text, start and end each time it is called, and
 * experimental_isSynchronous returns the flag passed at construction.
 */
package enriched.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * The editor's selection changed: the selected text and its bounds.
 */
class SelectionChangeEvent(
  surfaceId: Int,
  viewTag: Int,
  private val text: String,
  private val start: Int,
  private val end: Int,
  private val experimentalSynchronousEvents: Boolean
) : Event<SelectionChangeEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "onChangeSelection"

  override fun getEventData(): WritableMap {
    val data = Arguments.createMap()
    data.putString("text", text)
    data.putInt("start", start)
    data.putInt("end", end)
    return data
  }

  override fun experimental_isSynchronous(): Boolean = experimentalSynchronousEvents
}
