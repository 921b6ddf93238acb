// Stand-in for the support library's android.support.v7.app.AppCompatActivity: hands on to the platform android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    // Uses the toolbar as the platform action bar; the theme must have no action bar of its own.
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    // Wraps the platform fragment manager of this activity.
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
