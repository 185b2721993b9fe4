/*
 * Closes and unmounts each storage in the given collection off the UI thread, then posts on the
 * bus whether every close returned true.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.os.AsyncTask;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ExitTaskMessage;

import java.util.Collection;

public class ExitTask extends AsyncTask<Void, Void, Boolean> {
    private Collection<IStorage> allOpenStorages;
    
    public ExitTask(Collection<IStorage> storages) {
        allOpenStorages = storages;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean success = true;
        for(IStorage s: allOpenStorages) {
        	boolean label = false;
            // A close that throws leaves label false, so it counts as a failure without stopping
            // the loop, and unmount still runs for that storage.
            try {
                label = s.close();

            } catch (Exception e) {
                //ignore
            }
        	s.unmount();
        	success &= label;
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        OttoBus.INSTANCE.post(new ExitTaskMessage(success));
    }
}
