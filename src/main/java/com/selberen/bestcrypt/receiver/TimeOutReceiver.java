package com.selberen.bestcrypt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.selberen.bestcrypt.util.TimeoutHandler;

/**
 * Receives the auto-dismount alarm and the "stop" action of the CypherService notification, and
 * passes them on as ON_TIME_OUT to TimeoutHandler, on the channel it listens on: local broadcasts
 * from API 33, package broadcasts below. The alarm intent carries its own action, so the relayed
 * broadcast never comes back here.
 */
public class TimeOutReceiver extends BroadcastReceiver {

    private static final String ACTION_TIME_OUT_ALARM = "com.selberen.bestcrypt.action.TIME_OUT_ALARM";
    private static final String ACTION_ON_TIME_OUT = "com.selberen.bestcrypt.action.ON_TIME_OUT";

    public static Intent getTimeOutIntent(Context context) {
        return new Intent(context, TimeOutReceiver.class).setAction(ACTION_TIME_OUT_ALARM);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Makes sure the listener exists when the process was started by the alarm itself.
        TimeoutHandler.instance();
        Intent timeOut = new Intent(ACTION_ON_TIME_OUT).setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(timeOut);
        } else {
            context.sendBroadcast(timeOut);
        }
    }
}
