// Stand-in for the support library's android.support.v4.content.ContextCompat: hands on to the platform Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
