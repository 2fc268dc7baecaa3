/* Stand-in for react-native-enriched's editor view (EnrichedTextInputView), which needs React
 * Native's native code: an EditText holding the state its selection manager reads. spanState
 * holds the start of each active style (null when inactive); the library's text watcher marks a
 * removal of many characters at once. */
package com.swmansion.enriched;

import android.content.Context;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

public class EnrichedView extends EditText {
    public final Map<String, Integer> spanState = new HashMap<>();
    public boolean experimentalSynchronousEvents;
    private boolean removingMany;

    public EnrichedView(Context context) {
        super(context);
    }

    /** The library locks input only while it edits its own text, which nothing does here. */
    public boolean isInputLocked() {
        return false;
    }

    public boolean isRemovingMany() {
        return removingMany;
    }

    public void setRemovingMany(boolean removingMany) {
        this.removingMany = removingMany;
    }
}
