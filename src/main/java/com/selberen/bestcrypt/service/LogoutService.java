/*
 * Service whose onCreate builds a one-minute CountDownTimer that ticks every second, logs on each
 * tick and stops the service when it finishes. The timer sits in a public static field and counts
 * only once start is called on it.
 */
package com.selberen.bestcrypt.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

public class LogoutService extends Service {
    public static CountDownTimer timer;
    public LogoutService(){

    }


    @Override
    public void onCreate() {
    super.onCreate();
    timer  = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            System.out.println("LogoutService Started");

        }
        @Override
        public void onFinish() {
            System.out.println("Call Logout by LogoutService");
            stopSelf();

        }
    };

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
