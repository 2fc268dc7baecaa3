/* Stand-in for React Native's ReactActivityDelegate: starts the application's ReactHost and
 * shows one plain root view for the main component, where JavaScript would render it. */
package com.facebook.react;

import android.widget.FrameLayout;

public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    void loadApp() {
        ((ReactApplication) activity.getApplication()).getReactHost().start();
        FrameLayout rootView = new FrameLayout(activity);
        rootView.setTag(mainComponentName);
        activity.setContentView(rootView);
    }
}
