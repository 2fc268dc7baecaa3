/*
 * Carries a link found at the selection from the editor view to JavaScript. React Native
 * dispatches it as "onLinkDetected" and takes its payload from getEventData, and every field is
 * fixed when the event is built.
 */
package enriched.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * The link at the selection (url "" when there is none), with its extent.
 */
class LinkEvent(
  surfaceId: Int,
  viewTag: Int,
  private val text: String,
  private val url: String,
  private val start: Int,
  private val end: Int,
  private val experimentalSynchronousEvents: Boolean
) : Event<LinkEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "onLinkDetected"

  /**
   * Builds a new map on each call, with start and end as integers and text and url as strings.
   */
  override fun getEventData(): WritableMap {
    val data = Arguments.createMap()
    data.putString("text", text)
    data.putString("url", url)
    data.putInt("start", start)
    data.putInt("end", end)
    return data
  }

  override fun experimental_isSynchronous(): Boolean = experimentalSynchronousEvents
}
