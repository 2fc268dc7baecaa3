/* Stand-in for React Native's ReactActivity: an activity whose delegate hosts the main
 * JavaScript component. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createReactActivityDelegate().loadApp();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // React Native offers the intent to the delegate first; this stub doesn't.
        super.onNewIntent(intent);
    }
}
