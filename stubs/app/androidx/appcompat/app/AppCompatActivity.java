// Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry here serves: a plain
// platform Activity, as the app calls nothing of AppCompat's own.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
}
