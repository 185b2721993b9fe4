/*
 * Registers the low-importance, badge-less channel that background operation notifications post
 * to. On releases before O it does nothing, since channels don't exist there.
 */
package com.selberen.bestcrypt.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.selberen.bestcrypt.R;

/**
 * Notification channel for the copy, move and sync progress shown while an operation runs in the
 * background.
 */
public final class Notifier {
    public static final String CHANNEL_ID = "operations_channel";

    private Notifier() {
    }

    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.file_transfer_title), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a channel whose id already exists does not add a second channel, so
                // calling this on every start is fine.
                manager.createNotificationChannel(channel);
            }
        }
    }
}
