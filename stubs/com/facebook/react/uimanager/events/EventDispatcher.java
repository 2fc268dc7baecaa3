/* Stand-in for React Native's EventDispatcher. There is no JavaScript here to receive an event,
 * so each one is written to the system log, as ReactContext does for JavaScript modules. */
package com.facebook.react.uimanager.events;

import android.util.Log;

public class EventDispatcher {
    public void dispatchEvent(Event<?> event) {
        Log.i("ReactNativeJS", "receiveEvent[" + event.getViewTag() + ", " + event.getEventName()
                + ", " + event.getEventData() + "]");
    }
}
