// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7 is not served): a platform
// Activity whose support action bar is the platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    /**
     * Gives the platform ActionBar, unlike appcompat, which gives
     * android.support.v7.app.ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
