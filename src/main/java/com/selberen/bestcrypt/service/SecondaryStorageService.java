/*
 * Service that listens for removable-media broadcasts while it exists and keeps a static
 * availability flag for the card. On eject it marks the card unavailable and asks CopyHelper to
 * remove the files of storages open on the card, plus the secondary-card files. It then closes
 * those storages. On removal it clears the assigned card permissions on Lollipop and later, and on
 * mount it marks the card available. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.selberen.bestcrypt.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.service.copy.CopyHelper;

import java.util.Set;

/**
 * Service which tracks changes in external storage state
 */
public class SecondaryStorageService extends Service {
    private static final String SECONDARY_SDCARD_ID = "SECONDARY_SDCARD_ID";
    /**
     * Null until registerExternalStorageListener runs and again after onDestroy; the null check
     * keeps the receiver from being registered twice.
     */
    private BroadcastReceiver mUnmountReceiver = null;
    /**
     * Static, so every instance shares one value; it starts false and only the receiver changes
     * it.
     */
    private static boolean isSecondaryCardAvailable = false;

    public SecondaryStorageService() {
    }

    public void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    switch (action) {
                        case Intent.ACTION_MEDIA_EJECT:
                            isSecondaryCardAvailable = false;
                            final Context safeContext = context;
                            final CopyHelper copyHelper = ((AppContext) getApplication()).getCopyHelper();
                            // Both this step and the closing step look up the storages still open
                            // on the card. Files are therefore removed while those storages are
                            // open, and closing comes last.
                            removeFilesFromStoragesOnSecondaryCard(context);
                            copyHelper.removeSecondaryCardFiles();
                            closeStoragesOnSecondaryCard(safeContext);
                            break;
                        case Intent.ACTION_MEDIA_REMOVED:
                            isSecondaryCardAvailable = false;
                            // Permission clearing runs only when SecondaryCards reports Lollipop
                            // or higher.
                            if (SecondaryCards.isLollipopAndHigher()) {
                                SecondaryCards.clearAssignedPermissions(SecondaryStorageService.this);
                            }
                            break;
                        case Intent.ACTION_MEDIA_MOUNTED:
                            System.out.println("Get ACTION_MEDIA_MOUNTED");
                            isSecondaryCardAvailable = true;
                            break;
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file URI, and a filter without a data scheme does not match
            // intents that carry data, so this line is needed for any of the three actions to
            // arrive.
            intentFilter.addDataScheme("file");
            // The system sends these, so they reach a registration with the context only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mUnmountReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mUnmountReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerExternalStorageListener();
    }

    @Override
    public void onDestroy() {
        // The null check avoids calling unregisterReceiver on a receiver that is not registered,
        // which would throw.
        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing when no removable card is found, because the lookup then returns null.
     */
    private void removeFilesFromStoragesOnSecondaryCard(Context context) {
        Set<IStorage> openSecondaryCardStorages = getOpenStoragesOnSecondaryCard(context);
        if(openSecondaryCardStorages != null) {
            CopyHelper copyHelper = ((AppContext) getApplication()).getCopyHelper();
            for (IStorage iStorage : openSecondaryCardStorages) {
                copyHelper.removeStorageFiles(iStorage);
            }
        }
    }

    private static void closeStoragesOnSecondaryCard(Context context) {
        Set<IStorage> openSecondaryCardStorages = getOpenStoragesOnSecondaryCard(context);
        if(openSecondaryCardStorages != null) {
            Storages.closeStorages(openSecondaryCardStorages, context);
        }
    }

    /**
     * Returns null when SecondaryCards finds no removable card; otherwise returns the open
     * storages inside the card folder. Both callers skip their work on null.
     */
    private static Set<IStorage> getOpenStoragesOnSecondaryCard(Context context) {
        IFile card = SecondaryCards.getRemovableSd(context);
        return card == null ? null : Storages.getOpenStoragesInsideOfFolder(card);
    }
}
