package com.selberen.bestcrypt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selberen.bestcrypt.dialog.AssociationChoiceDialog;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.misc.Themer;

/**
 * Themed activity: applies the theme chosen in the settings before its views are built, and
 * rebuilds itself when the settings announce a theme change (REFRESH_THEME).
 */
public abstract class BaseActivity extends IdleActivity implements Themer.Themable {

    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Themer.applyTheme(this);
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(themeReceiver,
                new IntentFilter("org.openintents.action.REFRESH_THEME"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
        super.onDestroy();
    }

    /**
     * Lets the user choose how files are opened: for a file (fileHolder set, opened right after
     * the choice) or for an extension only (fileHolder null).
     */
    public void showAssociationChoiceDialog(FileHolder fileHolder, String extension, boolean internalPlaybackSupported) {
        AssociationChoiceDialog.show(this, fileHolder, extension, internalPlaybackSupported);
    }
}
