/* Stand-in for React Native's UIManagerHelper: finds the surface and the event dispatcher of a
 * view. There are no surfaces here (React Native's ThemedReactContext), so a context has none. */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public final class UIManagerHelper {
    private UIManagerHelper() {
    }

    public static int getSurfaceId(Context context) {
        return -1;
    }

    /** Null while no React instance runs, as React Native has no UIManager then. */
    public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
        return context.hasActiveReactInstance() ? new EventDispatcher() : null;
    }
}
