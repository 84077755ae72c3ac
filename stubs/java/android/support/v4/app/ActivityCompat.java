// Stand-in for android.support.v4.app.ActivityCompat.checkSelfPermission, which support-v4 r7 lacks:
// it hands on to the platform's Context.checkSelfPermission.
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
