/* Stand-in for React Native's BaseViewManagerDelegate: hands props and commands by name to the
 * view manager. The shared view props it handles in React Native (opacity, transform, ...) have
 * nothing to act on here. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManager<T, ?>> {
    protected final U mViewManager;

    public BaseViewManagerDelegate(U viewManager) {
        mViewManager = viewManager;
    }

    public void setProperty(T view, String propName, Object value) {
    }

    public void receiveCommand(T view, String commandName, ReadableArray args) {
    }
}
