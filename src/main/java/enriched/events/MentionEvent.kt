/*
 * Reports the mention under the selection to JavaScript as "onMentionDetected". getEventData
 * copies the text, indicator and payload strings into a fresh map on each call, and the
 * constructor's flag decides experimental_isSynchronous.
 */
package enriched.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * The mention at the selection; payload is the JSON of its attributes.
 */
class MentionEvent(
  surfaceId: Int,
  viewTag: Int,
  private val text: String,
  private val indicator: String,
  private val payload: String,
  private val experimentalSynchronousEvents: Boolean
) : Event<MentionEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "onMentionDetected"

  override fun getEventData(): WritableMap {
    val data = Arguments.createMap()
    data.putString("text", text)
    data.putString("indicator", indicator)
    // The payload goes out as a single string, not as a nested map.
    data.putString("payload", payload)
    return data
  }

  override fun experimental_isSynchronous(): Boolean = experimentalSynchronousEvents
}
