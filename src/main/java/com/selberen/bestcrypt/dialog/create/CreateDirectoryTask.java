/*
 * Creates one directory on a background thread unless it already exists, then posts the result
 * together with an already-exists flag on the event bus.
 */
package com.selberen.bestcrypt.dialog.create;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CreateDirectoryMessage;

public class CreateDirectoryTask extends AsyncTask<Void, Void, IFile> {

    private boolean isExist;
    private IFile directoryTemplate;

    public CreateDirectoryTask(IFile file) {
        directoryTemplate = file;
    }

    @Override
    protected IFile doInBackground(Void... params) {
        // Written on the worker thread and read in onPostExecute; AsyncTask makes this write
        // visible on the main thread.
        isExist = directoryTemplate.exists();
        if(isExist) {
            return null;
        } else {
            return directoryTemplate.mkdir();
        }
    }

    @Override
    protected void onPostExecute(IFile created) {
        // created is null both when the folder already existed and when mkdir returned null, so
        // receivers use isExist to tell the two cases apart.
        OttoBus.INSTANCE.post(new CreateDirectoryMessage(created, isExist));
    }
}
