/*
 * Resolves a name inside a directory to a file in the background and posts it with the caller's
 * bundle, or null when that file does not exist.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.os.AsyncTask;
import android.os.Bundle;

import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.PickFileMessage;

public class PickFileTask extends AsyncTask<Void, Void, IFile> {
    private IFile pathFile;
    private String fileName;
    /**
     * args is never read here; it is only passed through to the message so the subscriber gets the
     * caller's bundle back.
     */
    private Bundle args;

    public PickFileTask(IFile pathFile, String fileName, Bundle args) {
        this.pathFile = pathFile;
        this.fileName = fileName;
        this.args = args;
    }

    @Override
    protected IFile doInBackground(Void... voids) {
        IFile result = null;
        IFile file = FileFactory.getFile(pathFile, fileName);
        if(file.exists()) {
            result = file;
        }

        return result;
    }

    @Override
    protected void onPostExecute(IFile iFile) {
        OttoBus.INSTANCE.post(new PickFileMessage(iFile, args));
    }
}
