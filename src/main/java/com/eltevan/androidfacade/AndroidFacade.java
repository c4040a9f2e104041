package com.eltevan.androidfacade;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class AndroidFacade
        extends Fragment
        implements PermissionRequest.IPermissionsAPI, PermissionRequest.IListener
{
    // private data members
    private ArrayList<PermissionRequest> _permissionRequests = new ArrayList<PermissionRequest>();
    private int _settingsAppRequestCodeNext = 0;
    /**
     * -1 marks no settings launch pending; a valid code is always 0 or more.
     */
    private int _settingsAppRequestCodeCurrent = -1;

    // static methods
    public static AndroidFacade Create(Activity owner) {
        FragmentManager fragmentManager = owner.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        AndroidFacade androidFacade = new AndroidFacade();
        // This fragment has no view and is found by the tag "AndroidFacade". commit() only
        // schedules the add, so until it runs the returned fragment is not attached and
        // getActivity() returns null.
        fragmentTransaction.add(androidFacade, "AndroidFacade");

        fragmentTransaction.commit();
        return androidFacade;
    }

    // -----------------------------------------------------------------------------------------------------
    // INITIALISATION

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AndroidFacade", "onCreate called!");
    }

    // -----------------------------------------------------------------------------------------------------
    // ANDROID PERMISSIONS


     @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results come back under the requestId given to requestPermissions, so that id locates
        // the pending request.
        PermissionRequest permissionRequest = FindPermissionRequest(requestCode);
        if(permissionRequest != null) {
            permissionRequest.OnRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Log.e("AndroidFacade", "Permission request not found!");
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // ANDROID - ACTIVITY RESULTS

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A value of -1 means no settings launch is pending. Any other activity result is ignored,
        // and a matching one is always reported as launched, whatever its resultCode.
        if(_settingsAppRequestCodeCurrent >= 0 && requestCode == _settingsAppRequestCodeCurrent) {
            OnSettingsAppRequestResult(true, resultCode, data);
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // PUBLIC METHODS

    // Returns the intent data string (passed via an intent).
    public String GetIntentDataString() {
        // This is null when the launching intent carried no data.
        return this.getActivity().getIntent().getDataString();
    }

    // -----------------------------------------------------------------------------------------------------
    // ANDROID PERMISSIONS - API CALLS (facade api)

    // Check for a permission.
    public int CheckPermission(String permission) {
        // check self permission
        return ContextCompat.checkSelfPermission(this.getActivity(), permission);
    }

    // Request permissions.
    public void RequestPermissions(int requestId, String[] permissions) {
        // create the request
        FragmentCompat.requestPermissions(this, permissions, requestId);
    }

    // Whether permission rational should be shown.
    public boolean ShouldShowPermissionRationale(String permission) {
        return FragmentCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    // ILISTENER INTERFACE METHODS

    // The permission request has ended so fire the result and clean up the permission request.
    public void OnPermissionRequestComplete(PermissionRequest permissionRequest) {
        // The result is sent before the request is dropped from the list.
        SendPermissionRequestResult(permissionRequest.GetRequestId(), permissionRequest.GetPermissions(), permissionRequest.GetResults());
        _permissionRequests.remove(permissionRequest);
    }

    // -----------------------------------------------------------------------------------------------------
    // ANDROID PERMISSIONS - UNITY CALLS (facade api)

    // Check and request a set of permissions.
    public void CheckRequestPermissions(int requestId, String[] permissions) {
        PermissionRequest permissionRequest = new PermissionRequest(this, this, requestId, permissions);
        // The request is stored before Begin() so that it can be found by id when results arrive.
        _permissionRequests.add(permissionRequest);

        permissionRequest.Begin();
    }

    // -----------------------------------------------------------------------------------------------------
    // ANDROID SETTINGS APP - UNITY CALLS

    // Request the settings app for a specific action (no uri).
    public void RequestSettingsApp(String action) {
        RequestSettingsApp(action, null, null);
    }

    public void RequestSettingsApp_ApplicationDetails(String packageName) {
        // This builds a "package:<name>" URI, which targets that app's details page.
        RequestSettingsApp(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null), null);
    }

    public void RequestSettingsApp_AppNotification(String packageName) {
        RequestSettingsApp(Settings.ACTION_APP_NOTIFICATION_SETTINGS, null, packageName);
    }

    // -----------------------------------------------------------------------------------------------------
    // ANDROID USER NOTIFICATIONS - UNITY CALLS

    public boolean AreNotificationsEnabled() {
        // Create an object that the notification manager can use to get app notification state
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.getActivity());

        // Return the app notification enabled state
        return notificationManagerCompat.areNotificationsEnabled();
    }

    // -----------------------------------------------------------------------------------------------------
    // PRIVATE METHODS

    // Find permission requests that matches the supplied request id.
    private PermissionRequest FindPermissionRequest(int requestId) {
        // If ids repeat, the earliest request added gets the result.
        for(int i = 0; i < _permissionRequests.size(); i++) {
            if(_permissionRequests.get(i).GetRequestId() == requestId)
                return _permissionRequests.get(i);
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------------------

    // Sends a permission request result to the Unity application.
    private void SendPermissionRequestResult(int requestId, String[] permissions, int[] results) {
        // For request 3 with two permissions the message is
        // "request=3;permissionCount=2#permission=A;result=0#permission=B;result=-1". results must
        // be at least as long as permissions.
        String message = "request=" + requestId + ";permissionCount=" + permissions.length;
        for(int i = 0; i < permissions.length; i++) {
            message += "#permission=" + permissions[i] + ";result=" + results[i];
        }
        // Unity delivers this to a GameObject named "AndroidFacade", which must have a method
        // OnRequestPermissionResult.
        UnityPlayer.UnitySendMessage("AndroidFacade", "OnRequestPermissionResult", message);
    }

    // -----------------------------------------------------------------------------------------------------

    // Request the android settings app with the supplied action, optional data uri and optional package extra.
    // Either can be null.
    private void RequestSettingsApp(String action, Uri dataUri, String packageName) {
        // While one launch is outstanding, a new call is answered at once with wasLaunched=false
        // and no intent is started.
        if(_settingsAppRequestCodeCurrent >= 0) {
            // app already requested (not yet returned)
            SendSettingsAppRequestResult(false, 0, null);
            return;
        }

        // Codes only increase, so a late result from an earlier launch never equals the current
        // code. The first launch uses 0, and the counter then holds 1.
        _settingsAppRequestCodeCurrent = _settingsAppRequestCodeNext++;

        // Build the settings intent:
        Intent intent = new Intent();
        intent.setAction(action);

        if(dataUri != null) {
            intent.setData(dataUri);
        }

        if(packageName != null) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        }

        startActivityForResult(intent, _settingsAppRequestCodeCurrent);
    }

    // Settings app request complete so reset the request and fire the result.
    private void OnSettingsAppRequestResult(Boolean launched, int resultCode, Intent data) {
        // The pending code is cleared first, so the next RequestSettingsApp call is accepted.
        _settingsAppRequestCodeCurrent = -1;
        SendSettingsAppRequestResult(launched, resultCode, data);
    }

    // Sends a result for opening the android settings app.
    private void SendSettingsAppRequestResult(Boolean launched, int resultCode, Intent data) {
        // The message is "wasLaunched=false", or, when launched, e.g.
        // "wasLaunched=true;resultCode=0".
        String message = "wasLaunched=" + launched;

        if(launched) {
            message += ";resultCode=" + resultCode;
        }

        UnityPlayer.UnitySendMessage("AndroidFacade", "OnRequestSettingsAppResult", message);
    }
}
