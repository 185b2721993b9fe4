/*
 * Acts as a trampoline in front of EditorActivity: it secures read access to external storage
 * where needed, then forwards the incoming intent's action and file reference to the editor and
 * finishes itself. On Android M through Q, the runtime permission is requested through
 * RequestPermissionHandler, and a refusal shows a toast and closes without opening the editor.
 */
package com.selberen.bestcrypt.texteditor;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.util.RequestPermissionHandler;

public class PermissionEditorActivity extends IdleActivity {
    private static final int MARSHMALLOW_PERMISSION_REQUEST_CODE = 1001;
    private RequestPermissionHandler mRequestPermissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android R on, no storage permission is requested here; below M the permission is
        // granted at install. Both of these paths open the editor at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startEditorActivity();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRequestPermissionHandler = new RequestPermissionHandler();
            mRequestPermissionHandler.requestPermission(this, new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, MARSHMALLOW_PERMISSION_REQUEST_CODE,
                    new RequestPermissionHandler.RequestPermissionListener() {
                        @Override
                        public void onSuccess() {
                            startEditorActivity();
                        }

                        @Override
                        public void onFailed() {
                            Toast.makeText(PermissionEditorActivity.this, R.string.permissions_not_obtained, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
        } else {
            startEditorActivity();
        }
    }

    private void startEditorActivity() {
        Intent intent = new Intent(this, EditorActivity.class);
        String action = getIntent().getAction();
        intent.setAction(action);
        // For ACTION_SENDTO the file arrives as an EXTRA_STREAM extra; for other actions it is the
        // intent's data URI.
        if (Intent.ACTION_SENDTO.equals(action)) {
            intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            intent.setData(getIntent().getData());
        }
        // When the caller supplied neither a stream extra nor a data URI, the OpenIntents file
        // extra is forwarded instead.
        if (!getIntent().hasExtra(Intent.EXTRA_STREAM) && getIntent().getData() == null) {
            intent.putExtra("org.openintents.extra.FILE", (Parcelable) getIntent().getParcelableExtra("org.openintents.extra.FILE"));
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back in the editor does
        // not return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the M-through-Q branch creates the handler and makes a permission request, so this
        // callback arrives only when the handler exists.
        mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
