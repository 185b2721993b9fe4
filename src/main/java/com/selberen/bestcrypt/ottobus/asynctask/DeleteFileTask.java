/*
 * Deletes one file on a background thread and returns false for a null file or a failed delete. No
 * onPostExecute is overridden, so the result only reaches a caller through the AsyncTask itself.
 */
package com.selberen.bestcrypt.ottobus.asynctask;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;

public class DeleteFileTask extends AsyncTask<Void, Void, Boolean> {

    private final IFile file;

    public DeleteFileTask(IFile file) {
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return file != null && file.delete();
    }

}
