/*
 * Entry screen that obtains storage access, then checks the primary storage folders and hands off
 * to the file manager. On Android 11 and up it needs all-files access, asked for through the
 * system settings screen and handled in onActivityResult. On 6.0 through 10 it requests
 * write-storage at runtime through TedPermission, and below that it starts at once. On Android 13
 * and up, notification permission is requested after all-files access is granted in settings.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SecondaryCards;

import java.util.List;

public class StartActivity extends IdleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When all-files access is already granted, notifications are not asked for, since that
        // check runs only from onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(Environment.isExternalStorageManager()){
                checkDirsAndStart();
            } else {
                // Request code 2296 must match the check in onActivityResult. The first intent
                // targets this app's own settings page; if starting it throws, the general
                // all-files settings screen is opened with the same code.
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData (Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                    startActivityForResult(intent, 2296);
                } catch (Exception e) {
                	final int MANAGE_ALL_FILE = 2296;
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, MANAGE_ALL_FILE);
                }
            }
        } else if(SecondaryCards.isMarshmallowAndHigher()) {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    checkDirsAndStart();
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    // Only a denial of write-storage ends the activity; any other denied
                    // permission still lets startup continue.
                    if(deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(StartActivity.this, R.string.permission_denied_main, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    checkDirsAndStart();
                }
            };

            TedPermission.Builder builder = TedPermission.with(this)
                    .setPermissionListener(permissionListener)
                    .setGotoSettingButtonText("Turn On");

            // Within this branch the Marshmallow test already holds, so the Nougat MR1 test alone
            // picks the long or short rationale; both branches request the same single permission.
            if(SecondaryCards.isMarshmallowAndHigher() && SecondaryCards.isNougatMR1AndLower()) {
                builder.setDeniedMessage(R.string.permission_message_denied)
                        .setRationaleMessage(R.string.permission_message_rationale)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                builder.setDeniedMessage(R.string.permission_message_denied)
                        .setRationaleMessage(R.string.permission_message_rationale_short)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            builder.check();

        } else {
            checkDirsAndStart();
        }

    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        
        // Other request codes are ignored, and below Android 11 the result does nothing, leaving
        // the activity open.
        if(requestCode == 2296) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(Environment.isExternalStorageManager()) {
                    if(Build.VERSION.SDK_INT >= 33) {
                        checkNotificationPermission();
                    } else {
                        checkDirsAndStart();
                    }
                } else {
                    // Refusing all-files access closes this screen without starting the file
                    // manager.
                    Toast.makeText(this, R.string.permission_denied_main_mod, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
	}
    
    /**
     * A denial that includes POST_NOTIFICATIONS shows a toast and still continues to startup; a
     * denial list without it does nothing, so the activity stays open.
     */
    public void checkNotificationPermission() {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                checkDirsAndStart();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                if(deniedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                    Toast.makeText(StartActivity.this, R.string.notification_permission_denied, Toast.LENGTH_LONG).show();
                    checkDirsAndStart();
                }
            }
        };

        TedPermission.Builder builder = TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setGotoSettingButtonText(R.string.turn_on_button);

        builder.setDeniedMessage(R.string.notification_permission_denied)
                .setRationaleMessage(R.string.notification_permission_denied_message)
                .setPermissions(Manifest.permission.POST_NOTIFICATIONS);
        builder.check();
    }

    /**
     * Starts the file manager and then scans for existing storages only if
     * PrimaryStorage.checkAndInit succeeds; otherwise a toast names the primary storage path. Both
     * cases finish this activity.
     */
    private void checkDirsAndStart() {
        if (PrimaryStorage.checkAndInit(StartActivity.this)) {
            Intent intent = new Intent(StartActivity.this, FileManagerActivity.class);
            startActivity(intent);
            Storages.findExistingStorages();

        } else {
            Toast.makeText(StartActivity.this,
                    getString(R.string.folders_not_created, PrimaryStorage.getPrimaryStoragePath()),
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
