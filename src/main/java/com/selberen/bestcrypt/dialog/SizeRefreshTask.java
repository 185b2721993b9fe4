/*
 * Computes a FileHolder's size in bytes on a background thread, then posts it as a
 * SizeRefreshMessage on OttoBus from onPostExecute on the main thread.
 */
package com.selberen.bestcrypt.dialog;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.SizeRefreshMessage;

public class SizeRefreshTask extends AsyncTask<Void, Void, Long> {
	
	private FileHolder fh;
	
    public SizeRefreshTask(FileHolder fh) {
    	this.fh = fh;
    }

    @Override
    protected Long doInBackground(Void... devoid) {
        return fh.getSizeInBytes(true);
    }

    @Override
    protected void onPostExecute(Long size) {
    	OttoBus.INSTANCE.post(new SizeRefreshMessage(size));
    }
}
