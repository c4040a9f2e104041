/*
 * Tests AndroidFacade the way Unity drives it. Each test builds a Robolectric activity with a
 * launch URI and creates the facade on it. Permission dialogs and settings screens show up as
 * activities started for result on the ShadowActivity, and the tests answer them with
 * receiveResult. What Unity would receive is read back from the "Unity" log tag, which the
 * UnityPlayer stub writes. JUnit builds a new instance for every test, so each test starts with a
 * fresh activity and facade.
 */
package com.eltevan.androidfacade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

// Each job called as Unity calls it, on a Robolectric activity.
@RunWith(RobolectricTestRunner.class)
public class AndroidFacadeTest {
    static final String CAMERA = Manifest.permission.CAMERA;
    static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * The UnityPlayer stub joins the object name, method and message this way, so these prefixes
     * name the target of each message.
     */
    static final String SETTINGS_RESULT = "AndroidFacade.OnRequestSettingsAppResult: ";
    static final String PERMISSION_RESULT = "AndroidFacade.OnRequestPermissionResult: ";

    /**
     * The field initializers run in order, so activity and system exist before create is called.
     * The data URI is the value GetIntentDataString has to return.
     */
    Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"))).setup().get();
    ShadowActivity system = shadowOf(activity);
    AndroidFacade facade = create(activity);

    static AndroidFacade create(Activity owner) {
        AndroidFacade facade = AndroidFacade.Create(owner);
        // Fragment transactions commit on the main looper, so without idling it the
        // findFragmentByTag lookup could miss the facade.
        shadowOf(Looper.getMainLooper()).idle();
        return facade;
    }

    // What UnitySendMessage received, in order.
    static List<String> unity() {
        List<String> sent = new ArrayList<String>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            sent.add(item.msg);
        return sent;
    }

    /**
     * The permission dialog's result carries its names and results as parallel arrays under these
     * PackageManager extras.
     */
    static Intent answer(String[] permissions, int[] results) {
        return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    }

    @Test
    public void attachesAndReadsLaunchData() {
        assertSame(facade, activity.getFragmentManager().findFragmentByTag("AndroidFacade"));
        assertEquals("game://level/3", facade.GetIntentDataString());
        // A launch Intent with no data makes GetIntentDataString give null.
        assertNull(create(Robolectric.buildActivity(Activity.class, new Intent()).setup().get()).GetIntentDataString());
    }

    @Test
    public void checksPermissionState() {
        // The values are PackageManager's constants: -1 for denied, 0 for granted.
        assertEquals(-1, facade.CheckPermission(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals(0, facade.CheckPermission(CAMERA));

        assertFalse(facade.ShouldShowPermissionRationale(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(facade.ShouldShowPermissionRationale(CAMERA));
    }

    @Test
    public void requestPermissionsAloneAnswersNobody() {
        // Called directly, the request is not registered as a PermissionRequest, so the answer
        // goes to no one and nothing reaches Unity. The facade logs "Permission request not
        // found!" as its second entry under the tag "AndroidFacade".
        facade.RequestPermissions(7, new String[] {CAMERA});
        IntentForResult dialog = system.getNextStartedActivityForResult();
        assertEquals(7, dialog.requestCode);
        assertArrayEquals(new String[] {CAMERA}, dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        system.receiveResult(dialog.intent, Activity.RESULT_OK, answer(new String[] {CAMERA}, new int[] {0}));
        assertEquals(Arrays.asList(), unity());
        assertEquals("Permission request not found!", ShadowLog.getLogsForTag("AndroidFacade").get(1).msg);
    }

    @Test
    public void opensTheAppsSettingsScreensAndReportsTheReturn() {
        facade.RequestSettingsApp_ApplicationDetails("com.example.game");
        IntentForResult screen = system.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.intent.getAction());
        assertEquals("package:com.example.game", screen.intent.getDataString());

        // The result code reaches Unity unchanged, and a null data Intent is accepted.
        system.receiveResult(screen.intent, 5, null);
        assertEquals(Arrays.asList(SETTINGS_RESULT + "wasLaunched=true;resultCode=5"), unity());

        // The notification settings screen reads the package from its extra and matches no data URI.
        facade.RequestSettingsApp_AppNotification("com.example.game");
        Intent notifications = system.getNextStartedActivityForResult().intent;
        assertEquals("com.example.game", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNull(notifications.getData());
    }

    @Test
    public void busySettingsCallKeepsTheOpenLaunch() {
        facade.RequestSettingsApp(Settings.ACTION_SETTINGS);
        IntentForResult first = system.getNextStartedActivityForResult();
        // While a settings screen is still open, a second call starts nothing and at once tells
        // Unity wasLaunched=false.
        facade.RequestSettingsApp(Settings.ACTION_WIFI_SETTINGS);
        assertNull(system.getNextStartedActivityForResult());

        system.receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED is 0, hence resultCode=0. The refusal is sent before the first screen's
        // result.
        assertEquals(Arrays.asList(SETTINGS_RESULT + "wasLaunched=false", SETTINGS_RESULT + "wasLaunched=true;resultCode=0"), unity());
        facade.RequestSettingsApp(Settings.ACTION_SETTINGS);
        // Once the first screen has returned, a new launch starts again, here with request code 1.
        assertEquals(1, system.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void tellsWhetherNotificationsAreOn() {
        // Robolectric reports notifications as enabled until the shadow is told otherwise.
        assertTrue(facade.AreNotificationsEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(facade.AreNotificationsEnabled());
    }

    // CheckRequestPermissions: the missing permissions are asked, then one result each goes to Unity.
    @Test
    public void asksOnlyTheMissingAndReportsAllInOrder() {
        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        // With RECORD_AUDIO granted beforehand, only CAMERA is missing, so the dialog asks for it
        // alone.
        facade.CheckRequestPermissions(3, new String[] {CAMERA, AUDIO});
        IntentForResult dialog = system.getNextStartedActivityForResult();
        assertArrayEquals(new String[] {CAMERA}, dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        system.receiveResult(dialog.intent, Activity.RESULT_OK, answer(new String[] {CAMERA}, new int[] {-1}));
        // The message counts both permissions and lists them in the order asked. CAMERA takes the
        // answer -1, and RECORD_AUDIO keeps the 0 from its check.
        assertEquals(Arrays.asList(PERMISSION_RESULT + "request=3;permissionCount=2"
                + "#permission=android.permission.CAMERA;result=-1#permission=android.permission.RECORD_AUDIO;result=0"), unity());
    }

    @Test
    public void allGrantedAnswersAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        facade.CheckRequestPermissions(4, new String[] {CAMERA});
        // No dialog starts, and the message reaches Unity during the call itself.
        assertNull(system.getNextStartedActivityForResult());
        assertEquals(Arrays.asList(PERMISSION_RESULT + "request=4;permissionCount=1#permission=android.permission.CAMERA;result=0"), unity());
    }

    @Test
    public void interruptedDialogReportsMissingAsDenied() {
        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        facade.CheckRequestPermissions(5, new String[] {AUDIO, CAMERA});
        // A cancelled dialog returns no names, so CAMERA keeps its checked -1 while RECORD_AUDIO
        // keeps 0, both in the order [RECORD_AUDIO, CAMERA] as asked.
        system.receiveResult(system.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(PERMISSION_RESULT + "request=5;permissionCount=2"
                + "#permission=android.permission.RECORD_AUDIO;result=0#permission=android.permission.CAMERA;result=-1"), unity());
    }
}
