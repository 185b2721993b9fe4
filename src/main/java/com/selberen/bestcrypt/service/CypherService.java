/*
 * Android service that enters the foreground with a persistent, low-importance notification when
 * it receives the start-foreground action. It leaves the foreground and stops itself on the
 * stop-foreground action or when onSignOut is called. onCreate registers the notification channel
 * first, so on Android 8 and later the channel exists before onStartCommand builds any
 * notification. Tapping the notification opens FileManagerActivity with an explanation extra, and
 * its stop action broadcasts the TimeOutReceiver intent. Bound clients reach the running instance,
 * and so onSignOut, through CypherServiceBinder.
 */
package com.selberen.bestcrypt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.receiver.TimeOutReceiver;

/**
 * Foreground service that shows an ongoing notification and stops when a user signs out.
 *
 */
public class CypherService extends Service {

    /**
     * Action strings compared in onStartCommand; only the start and stop actions are handled
     * there.
     */
    public static final String ACTION_START_FOREGROUND = "com.selberen.bestcrypt.action.START_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND = "com.selberen.bestcrypt.action.STOP_FOREGROUND";
    public static final String ACTION_SIGN_OUT = "com.selberen.bestcrypt.action.SIGN_OUT";
    /**
     * Extra key under which the notification's tap intent carries the explanation text for
     * FileManagerActivity.
     */
    public static final String NOTIFICATION_SHOW_EXPLANATION = "NOTIFICATION_SHOW_EXPLANATION";
    /**
     * Reuses the app-name string resource id as the notification id, so both startForeground calls
     * post under one fixed id and repeated starts replace the same notification.
     */
    public static final int CYPHER_NOTIFICATION_ID = R.string.app_name;

    private static final String TAG = "CypherService";
    private static final String NOTIFICATION_CYPHER_CHANNEL_ID = "cypher_channel";

    public CypherService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service instance.
        return new CypherServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        createNotificationChannel();
    }

    /**
     * Notification channels exist only from Android 8 (API 26); on older versions nothing is
     * created here.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CYPHER_CHANNEL_ID,
                    "Cypher Service",
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setShowBadge(false);
            notificationChannel.setDescription("Shows whether a user is registered in the account");
            notificationChannel.setLightColor(Color.BLUE);
            // VISIBILITY_SECRET keeps the notification off the lock screen; the builder below
            // requests the same visibility.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);


            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            // getSystemService may return null, in which case the channel is simply not created.
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Builds the ongoing notification. Tapping it opens FileManagerActivity, and its single action
     * broadcasts the timeout intent.
     */
    public Notification getNotification(Context context, String channelId) {
        final Intent fileManagerIntent = new Intent(context, FileManagerActivity.class).setPackage(getPackageName());
        // The explanation is the service message string formatted with the app name.
        fileManagerIntent.putExtra(NOTIFICATION_SHOW_EXPLANATION, getString(R.string.cypher_service_message, getString(R.string.app_name)) );
        PendingIntent fileManagerPendingIntent = null;
        // FLAG_IMMUTABLE is available from API 23 (M); older versions use FLAG_UPDATE_CURRENT
        // instead. Request code 0 identifies this activity PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fileManagerPendingIntent = PendingIntent
                    .getActivity(context, 0, fileManagerIntent, PendingIntent.FLAG_IMMUTABLE);

        } else {
            fileManagerPendingIntent = PendingIntent
                    .getActivity(context, 0, fileManagerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        PendingIntent timeOutPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 123 with FLAG_UPDATE_CURRENT means later calls reuse and refresh the
            // same broadcast PendingIntent rather than creating another.
            timeOutPendingIntent = PendingIntent.getBroadcast(this, 123, TimeOutReceiver.getTimeOutIntent(this), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            timeOutPendingIntent  = PendingIntent.getBroadcast(this, 123, TimeOutReceiver.getTimeOutIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setOngoing keeps the user from swiping the notification away. setOnlyAlertOnce stops
        // repeated posts under the same id from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_lock_open_24px)
                .setWhen(0)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.cypher_service_notification_message, getString(R.string.app_name)))
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setChannelId(NOTIFICATION_CYPHER_CHANNEL_ID)
                .addAction(new NotificationCompat.Action(0, getString(R.string.cypher_service_notification_stop), timeOutPendingIntent))
                .setContentIntent(fileManagerPendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");
        // A null intent gives a null action, which matches neither branch, so the call only
        // returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START_FOREGROUND.equals(action)) {
            Log.i(TAG, "Received Start Foreground Intent ");

            // Android 10 (API 29) added the startForeground overload that takes a service type;
            // this passes the data-sync type.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(CYPHER_NOTIFICATION_ID, getNotification(this, NOTIFICATION_CYPHER_CHANNEL_ID), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(CYPHER_NOTIFICATION_ID, getNotification(this, NOTIFICATION_CYPHER_CHANNEL_ID));
            }
        } else if (ACTION_STOP_FOREGROUND.equals(action)) {
            Log.i(TAG, "Received Stop Foreground Intent");
            // stopForeground(true) removes the notification, then stopSelfResult stops the service
            // only if startId is the most recent start request.
            stopForeground(true);
            stopSelfResult(startId);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved()");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory()");
    }

    /**
     * Intended for bound clients; unlike the stop action, stopSelf stops the service regardless of
     * pending start ids.
     */
    public void onSignOut() {
        Log.i(TAG, "onSignOut()");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Lets a client in the same process reach the service object directly through
     * getServiceInstance.
     */
    public class CypherServiceBinder extends Binder {
        public CypherService getServiceInstance() {
            return CypherService.this;
        }
    }
}
