/* Stand-in for React Native's ViewManager: makes and updates one kind of native view. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
