// Stand-in for FragmentCompat of Android's support-v13 library, which no registry here serves:
// the two members the plug-in calls, handing on to android.app.Fragment's own. Left out of the jar.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Always hands on; the library does so only from API 23.
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
