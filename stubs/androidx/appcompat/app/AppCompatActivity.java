/* Stand-in for AndroidX AppCompat's AppCompatActivity (Google's repository is not served here):
 * the callers use only what a plain Activity has. */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
