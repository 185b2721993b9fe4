/*
 * Reads a DeleteResult's success off the main thread, then posts the outcome to OttoBus as a
 * FilesDeletedCheckMessage on the main thread.
 */
package com.selberen.bestcrypt.fragment;

import android.os.AsyncTask;

import com.selberen.bestcrypt.dialog.DeleteResult;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.FilesDeletedCheckMessage;

public class FilesDeletedCheckTask extends AsyncTask<Void,Void,Boolean> {
    private DeleteResult result;

    public FilesDeletedCheckTask(DeleteResult result) {
        this.result = result;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return result.isSuccessful();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        OttoBus.INSTANCE.post(new FilesDeletedCheckMessage(result));
    }
}
