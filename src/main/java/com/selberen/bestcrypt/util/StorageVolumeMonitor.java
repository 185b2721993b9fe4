/*
 * Obtains the system StorageManager at construction and, on API 30 and later, registers a
 * StorageVolumeCallback whose onStateChanged reads each changed volume's user-visible description,
 * lowercases it and tests it for "usb", then "sd", then "memory card". The callback is kept in a
 * field so unregisterVolumeCallback can hand the same object back; below API 30 registration only
 * logs a warning and unregistration does nothing.
 */
package com.selberen.bestcrypt.util;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.selberen.bestcrypt.AppContext;

import java.util.concurrent.Executor;

public class StorageVolumeMonitor {

    private static final String TAG = "StorageVolumeMonitor";
    private StorageManager storageManager;
    private StorageManager.StorageVolumeCallback volumeCallback;

    public StorageVolumeMonitor(Context context) {
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    public void registerVolumeCallback(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Callbacks run on the main thread, whose executor comes from the application context
            // rather than from the argument.
            Executor mainExecutor = AppContext.getContext().getMainExecutor();
            volumeCallback = new StorageManager.StorageVolumeCallback() {
                @Override
                public void onStateChanged(StorageVolume volume) {
                    final String name = volume.getDescription(context);

                    String lowerCaseDescription = name.toLowerCase();
                    if (lowerCaseDescription.contains("usb")) {

                    } else if (lowerCaseDescription.contains("sd")) {

                    } else if (lowerCaseDescription.contains("memory card")) {

                    }
                }
            };
            storageManager.registerStorageVolumeCallback(mainExecutor, volumeCallback);
        } else {
            Log.w(TAG, "StorageVolumeCallback is not available below API 30.");
        }
    }

    public void unregisterVolumeCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Stays null until a registration on API 30 or later, so unregistering first does
            // nothing.
            if (volumeCallback != null) {
                storageManager.unregisterStorageVolumeCallback(volumeCallback);
            }
        }
    }
}
