/*
 * Process-wide singleton that dismounts storages once the app has been left for a configured
 * number of minutes. pause sets a one-shot RTC_WAKEUP alarm for the PendingIntent built from
 * TimeOutReceiver.getTimeOutIntent, while init, resume and removeCallBack cancel it, and mTimedOut
 * decides whether resume cancels. A receiver registered in the constructor handles the ON_TIME_OUT
 * action by removing the copy helper's storage files and closing all storages, and it broadcasts
 * ACTION_AUTO_DISMOUNT only when closing reports success.
 */
package com.selberen.bestcrypt.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.receiver.TimeOutReceiver;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeoutHandler {
    public static final String 	TAG = "TimeoutHandler"; 
    
    private static volatile TimeoutHandler mInstance;
    
    public static final String ACTION_AUTO_DISMOUNT = "com.selberen.bestcrypt.action.AUTO_DISMOUNT";

    private AppContext app;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    /**
     * Starts true, and init and removeCallBack set it back to true, so resume cancels only after
     * pause or an earlier resume has left it false.
     */
    private boolean mTimedOut = true;

    
    public void init(){
    	passwordTimeoutClear();
		mTimedOut = true;
    }

    public static synchronized TimeoutHandler instance() {
        if (mInstance == null){
            mInstance = new TimeoutHandler();
        }
        
        return mInstance;
    }
	
	private TimeoutHandler() {
        app = (AppContext)AppContext.getContext().getApplicationContext();
        
        // FLAG_IMMUTABLE exists from API 23, and on API 31 and later a PendingIntent must declare
        // its mutability.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getBroadcast(app, 0, TimeOutReceiver.getTimeOutIntent(app), PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(app, 0, TimeOutReceiver.getTimeOutIntent(app), PendingIntent.FLAG_UPDATE_CURRENT);
		
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		
		BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch(action){
					case "com.selberen.bestcrypt.action.ON_TIME_OUT":
						app.getCopyHelper().removeAllStorageFiles();
						if(Storages.closeAllStorages(app)){
							// On API 33 and later this goes through LocalBroadcastManager, the
							// same channel the receiver is registered on there. Older versions
							// send a sticky broadcast, which receivers registered afterwards still
							// get.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
								LocalBroadcastManager.getInstance(context).
										sendBroadcast(new Intent(ACTION_AUTO_DISMOUNT).setPackage(app.getPackageName()));
							}else{
								context.sendStickyBroadcast(new Intent(ACTION_AUTO_DISMOUNT).setPackage(app.getPackageName()));
							}
						}
						break;
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter("com.selberen.bestcrypt.action.ON_TIME_OUT");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(timeoutReceiver, intentFilter);
		}else{
			app.registerReceiver(timeoutReceiver, intentFilter);
		}
	}
	
	
	private void passwordTimeoutClear(){
		cancel();
		mTimedOut = false;
	}
	
	public void removeCallBack(){
		cancel();
		mTimedOut = true;
	}
	
	public void pause(){
		int dismountNum = OptionsFragment.getAutoDismountTime(app);

		// The alarm is set only when storages are open and a positive time is configured.
		// Otherwise nothing changes and any pending alarm stays as it was.
		if(Storages.areStoragesOpen() && (dismountNum>0)) {
			passwordTimeoutClear();
			start();
			mTimedOut = false;
		}
	}

	public void resume(){
		if(!mTimedOut){
			passwordTimeoutClear();
		}
	}
	

	public void cancel() {
		alarmManager.cancel(pendingIntent);
	}

	public void start() {
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		int dismountNum = OptionsFragment.getAutoDismountTime(app);
		// The setting is in minutes, so a value of 5 becomes 300 seconds and the alarm fires five
		// minutes from now.
		now.add(Calendar.SECOND, dismountNum * 60);
		alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);
	}

}
