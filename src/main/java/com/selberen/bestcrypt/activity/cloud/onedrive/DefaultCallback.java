package com.selberen.bestcrypt.activity.cloud.onedrive;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.selberen.bestcrypt.R;

/**
 * Base of the OneDrive callbacks of an activity. Subclasses handle success; a failure is logged and
 * shown on the activity.
 */
public abstract class DefaultCallback<T> implements ICallback<T> {

    private static final String TAG = "DefaultCallback";

    private final Activity activity;

    public DefaultCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void failure(final ClientException error) {
        Log.e(TAG, "OneDrive request failed", error);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
