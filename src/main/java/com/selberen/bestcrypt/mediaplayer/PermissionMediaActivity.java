/*
 * Forwards a shared or opened media item to the player activity, first asking for storage read
 * permission where the platform version needs it. getIntentToPlayback builds the player intent,
 * and onResume picks the path by SDK level and closes this activity once it has started the player
 * or failed. Permission results come back through onRequestPermissionsResult, which passes them to
 * the handler created in onResume.
 */
package com.selberen.bestcrypt.mediaplayer;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.exoplayer.ExoViewActivity;
import com.selberen.bestcrypt.util.RequestPermissionHandler;

public class PermissionMediaActivity extends IdleActivity {

    private static final int MARSHMALLOW_PERMISSION_REQUEST_CODE = 1002;
    private RequestPermissionHandler mRequestPermissionHandler;

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntentToPlayback();
        // Neither a SENDTO stream nor a data Uri was found, so there is nothing to play.
        if (intent == null) {
            Toast.makeText(this, R.string.playback_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // On Android 11 and later the player starts without asking for READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivity(intent);
            finish();
            return;
        }
        // Android 6 to 10 ask at run time; the listener starts the player only once the permission
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRequestPermissionHandler = new RequestPermissionHandler();
            mRequestPermissionHandler.requestPermission(this,
                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    MARSHMALLOW_PERMISSION_REQUEST_CODE, new RequestPermissionHandler.RequestPermissionListener() {
                        @Override
                        public void onSuccess() {
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onFailed() {
                            Toast.makeText(PermissionMediaActivity.this, R.string.permissions_not_obtained, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
        } else {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Relies on onResume having built the handler, which happens only on the Android 6 to 10
        // path.
        mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private Intent getIntentToPlayback() {
        final Intent intent = new Intent(this, ExoViewActivity.class);
        // For SENDTO only the EXTRA_STREAM item is forwarded; a SENDTO without that extra returns
        // null and does not fall back to the data Uri.
        if (Intent.ACTION_SENDTO.equals(getIntent().getAction())) {
            if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                Parcelable stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                intent.putExtra(Intent.EXTRA_STREAM, stream);
                return intent;
            }
        } else if (getIntent().getData() != null) {
            intent.setData(getIntent().getData());
            return intent;
        }
        return null;
    }
}
