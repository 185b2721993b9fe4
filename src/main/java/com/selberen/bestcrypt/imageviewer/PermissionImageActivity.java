/*
 * Runs before ImageActivity. On Android 6 to 10 it asks for READ_EXTERNAL_STORAGE and, if refused,
 * shows a toast and closes. On 11 and later, or before 6, it goes straight on. startImageActivity
 * forwards the intent's action, picture and extras to ImageActivity and then finishes, so this
 * activity does not stay on the back stack.
 */
package com.selberen.bestcrypt.imageviewer;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.util.RequestPermissionHandler;

/**
 * Activity checks permissions
 *
 */
public class PermissionImageActivity extends IdleActivity {
	private final static int MARSHMALLOW_PERMISSION_REQUEST_CODE = 1001;

	private RequestPermissionHandler mRequestPermissionHandler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
			startImageActivity();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mRequestPermissionHandler = new RequestPermissionHandler();

			mRequestPermissionHandler.requestPermission(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					MARSHMALLOW_PERMISSION_REQUEST_CODE, new RequestPermissionHandler.RequestPermissionListener() {
						@Override
						public void onSuccess() {
							startImageActivity();
						}

						@Override
						public void onFailed() {
							Toast.makeText(PermissionImageActivity.this, R.string.permissions_not_obtained,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
		} else {
			startImageActivity();
		}
		
	}
	
	private void startImageActivity() {
		Intent intent = new Intent(this, ImageActivity.class);

		String action = getIntent().getAction();
		
		intent.setAction(action);
		
		// Copies the picture the same way ImageActivity reads it: from EXTRA_STREAM for
		// ACTION_SENDTO, from the data URI otherwise.
		if (Intent.ACTION_SENDTO.equals(action)) {
			intent.putExtra(Intent.EXTRA_STREAM,
					(Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		} else {
			intent.setData(getIntent().getData());
		}
 
 
		// The tutorial flag and the picture to delete are forwarded only when present, so
		// ImageActivity's hasExtra checks see exactly what this intent had.
		if(getIntent().hasExtra("org.openintents.extra.SHOW_CONTROL")) {
			intent.putExtra("org.openintents.extra.SHOW_CONTROL", getIntent().getBooleanExtra("org.openintents.extra.SHOW_CONTROL", false));
		}

		if (getIntent().hasExtra(ImageActivity.EXTRA_PICTURE_TO_DELETE)) {
			intent.putExtra(ImageActivity.EXTRA_PICTURE_TO_DELETE,
					(Parcelable) getIntent().getParcelableExtra(
							ImageActivity.EXTRA_PICTURE_TO_DELETE));
		}
		
		startActivity(intent);

		finish();
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
	        final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The handler exists only on the API 23–29 path, the only one that requests permissions.
		// It turns the grant results into onSuccess or onFailed.
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
