/*
 * Runs one permission request from check to answer and keeps one result per asked permission, in
 * the caller's order. Begin fills _results from CheckPermission, then either completes at once or
 * asks the missing permissions under _requestId. OnRequestPermissionsResult later writes the
 * system's answers over the matching slots by name. Begin has to run first, because the answer
 * only overwrites what the check already stored. Either way the listener is told once, and it then
 * reads GetResults.
 */
package com.eltevan.androidfacade;

import android.content.pm.PackageManager;

import java.util.ArrayList;

// Checks a set of permissions and requests those not yet granted, then reports one result each.
public class PermissionRequest
{
    // The facade calls that a request makes.
    public interface IPermissionsAPI {
        /**
         * Any value other than PackageManager.PERMISSION_GRANTED (0) makes Begin treat the
         * permission as missing.
         */
        int CheckPermission(String permission);
        void RequestPermissions(int requestId, String[] permissions);
    }

    // Told when the request has ended.
    public interface IListener {
        void OnPermissionRequestComplete(PermissionRequest permissionRequest);
    }

    // private data members
    private IPermissionsAPI _permissionsAPI;
    private IListener _listener;
    private int _requestId;
    private String[] _permissions;
    /**
     * Runs parallel to _permissions, with the same length and index. Each slot holds the checked
     * value until an answer overwrites it.
     */
    private int[] _results;

    public PermissionRequest(IPermissionsAPI permissionsAPI, IListener listener, int requestId, String[] permissions) {
        _permissionsAPI = permissionsAPI;
        _listener = listener;
        _requestId = requestId;
        _permissions = permissions;
        // A null permissions array throws NullPointerException here, before any check is made.
        _results = new int[permissions.length];
    }

    // Check every permission and ask for the missing ones in one request; complete at once if none is missing.
    public void Begin() {
        ArrayList<String> missing = new ArrayList<String>();
        for(int i = 0; i < _permissions.length; i++) {
            _results[i] = _permissionsAPI.CheckPermission(_permissions[i]);
            // The missing list keeps the caller's order, and a permission listed twice is asked
            // twice.
            if(_results[i] != PackageManager.PERMISSION_GRANTED)
                missing.add(_permissions[i]);
        }

        if(missing.isEmpty()) {
            // This runs synchronously, so the listener has its results before Begin returns and no
            // dialog is started.
            _listener.OnPermissionRequestComplete(this);
        } else {
            _permissionsAPI.RequestPermissions(_requestId, missing.toArray(new String[0]));
        }
    }

    // Take the system's answer; what it leaves out keeps its checked result, granted or not.
    public void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers are matched by name, so every slot holding that name takes the answer and names
        // not asked are ignored. For example, with [CAMERA, RECORD_AUDIO] checked as [-1, 0] and
        // an answer of CAMERA=-1, the results stay [-1, 0].
        for(int j = 0; j < permissions.length; j++) {
            for(int i = 0; i < _permissions.length; i++) {
                if(_permissions[i].equals(permissions[j]))
                    _results[i] = grantResults[j];
            }
        }
        // The listener is called even when nothing matched, as for a dialog closed with an empty
        // answer.
        _listener.OnPermissionRequestComplete(this);
    }

    public int GetRequestId() {
        return _requestId;
    }

    public String[] GetPermissions() {
        return _permissions;
    }

    // One result for each permission, in the order of GetPermissions().
    public int[] GetResults() {
        // This is the internal array itself, so a caller that changes it changes this request's
        // results.
        return _results;
    }
}
