/* Stand-in for React Native's BaseViewManager: the view manager of a view that takes the shared
 * view props. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View, C> extends ViewManager<T, C> {
}
