// Stand-in for the support library's android.support.v4.app.ActivityCompat: hands on to the platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    // Asks the user for the permissions; the answer comes to activity.onRequestPermissionsResult.
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
