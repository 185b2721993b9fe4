/*
 * Handles one pending request at a time. requestPermission stores the listener and request code,
 * then narrows the permissions to those not yet granted. It either calls onSuccess at once or asks
 * the system for the rest. The activity must forward its onRequestPermissionsResult, where a
 * matching code leads to onSuccess only when every result was granted.
 */
package com.selberen.bestcrypt.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions not granted yet and reports to the listener once the user has
 * answered; the activity forwards its onRequestPermissionsResult here.
 */
public class RequestPermissionHandler {
    private RequestPermissionListener mListener;
    private int mRequestCode;

    public void requestPermission(Activity activity, String[] permissions, int requestCode, RequestPermissionListener listener) {
        mListener = listener;
        mRequestCode = requestCode;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onSuccess();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for another request code, or one arriving before any request, is ignored. A
        // second request made before the answer replaces the first one's listener and code.
        if (requestCode != mRequestCode || mListener == null) {
            return;
        }
        // An empty results array, which the system delivers when the dialog was interrupted,
        // counts as refused rather than granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            mListener.onSuccess();
        } else {
            mListener.onFailed();
        }
    }

    public interface RequestPermissionListener {
        void onSuccess();

        void onFailed();
    }
}
