package com.selberen.bestcrypt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selberen.bestcrypt.service.copy.CopyService;

/**
 * Stop button of the CopyService notification: cancels the running copy, move, sync or truncation.
 */
public class CopyCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CopyService.setOperationCancelled(context);
    }
}
