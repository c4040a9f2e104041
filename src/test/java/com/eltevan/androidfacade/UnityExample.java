/*
 * Walks through a session as Unity would and prints each step instead of asserting. It builds an
 * activity with a launch URI and creates the facade, then prints the simple queries. Next it runs
 * one permission request that the user refuses and opens the app-details settings screen. Last it
 * prints every message Unity received, in order. With no assertions, the run fails only if a call
 * throws, for example when no dialog was started and .intent is read from null.
 */
package com.eltevan.androidfacade;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// Plays Unity's part on a Robolectric activity: mvn -q test -Dtest=UnityExample
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"));
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        ShadowActivity system = shadowOf(activity);
        AndroidFacade facade = AndroidFacade.Create(activity);
        // As in the tests, the main looper is idled so the facade's fragment is attached before
        // any call uses it.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("GetIntentDataString: " + facade.GetIntentDataString());
        // On a fresh Robolectric application nothing is granted yet, so this prints -1.
        System.out.println("CheckPermission(CAMERA): " + facade.CheckPermission(Manifest.permission.CAMERA));
        System.out.println("ShouldShowPermissionRationale(CAMERA): " + facade.ShouldShowPermissionRationale(Manifest.permission.CAMERA));
        System.out.println("AreNotificationsEnabled: " + facade.AreNotificationsEnabled());

        // RECORD_AUDIO is granted already, so the dialog asks for CAMERA alone; the user refuses it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        facade.CheckRequestPermissions(3, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        Intent dialog = system.getNextStartedActivityForResult().intent;
        // This prints only CAMERA, because RECORD_AUDIO passed its check.
        System.out.println("CheckRequestPermissions(3, [CAMERA, RECORD_AUDIO]) asks: " + String.join(", ", dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // PERMISSION_DENIED is -1, so the Unity message that follows reports CAMERA as -1 and
        // RECORD_AUDIO as 0, with permissionCount=2.
        system.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));

        // The settings app opens, and the user comes back from it.
        facade.RequestSettingsApp_ApplicationDetails("com.example.game");
        Intent settings = system.getNextStartedActivityForResult().intent;
        System.out.println("RequestSettingsApp_ApplicationDetails starts: " + settings.getAction() + " " + settings.getDataString());
        // Returning with RESULT_CANCELED and no data gives Unity wasLaunched=true;resultCode=0.
        system.receiveResult(settings, Activity.RESULT_CANCELED, null);

        // Two messages are expected here: first the permission result for request 3, then the
        // settings result.
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("UnitySendMessage " + item.msg);
    }
}
