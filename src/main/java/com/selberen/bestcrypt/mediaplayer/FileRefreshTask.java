/*
 * Reloads a file's metadata off the main thread, then posts the result on the Otto bus as a
 * FileRefreshMessage.
 */
package com.selberen.bestcrypt.mediaplayer;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.FileRefreshMessage;

public class FileRefreshTask extends AsyncTask<Void, Void, IFile> {

    private final IFile file;


    public FileRefreshTask(IFile file) {
        this.file = file;
    }

    @Override
    protected IFile doInBackground(Void... params) {
        // Runs on a background thread; the IFile it returns, not the field, is what gets posted.
        return file.loadFileMetadataIfExists();
    }

    @Override
    protected void onPostExecute(IFile file) {
        OttoBus.INSTANCE.post(new FileRefreshMessage(file));
    }
}
