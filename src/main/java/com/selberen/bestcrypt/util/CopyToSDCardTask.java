/*
 * Copies the held file off the main thread while a progress dialog blocks the screen, then reports
 * the copy on the main thread. The dialog is indeterminate and can't be cancelled. doInBackground
 * asks every cloud whether the file lives in a storage on it, then calls FileUtils.copyToSDCard.
 * onPostExecute dismisses the dialog and posts a message carrying the copy and that cloud flag,
 * but only for a non-null copy. The flag is written on the background thread and read in
 * onPostExecute, which AsyncTask runs after doInBackground finishes.
 */
package com.selberen.bestcrypt.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CopyToSDCardMessage;

/**
 * Decrypts a file into the working folder for an outside viewer and posts the copy as a
 * CopyToSDCardMessage. Nothing is posted when the copy fails.
 */
class CopyToSDCardTask extends AsyncTask<Void, Void, JavaFile> {
    private final FileHolder mFileHolder;
    private final ProgressDialog mDialog;
    private boolean mIsFromStorageOnCloud;

    CopyToSDCardTask(FileHolder fileHolder, Activity activity) {
        mFileHolder = fileHolder;
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.copying));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        mDialog.show();
    }

    @Override
    protected JavaFile doInBackground(Void... params) {
        IFile file = mFileHolder.getFile();
        // The loop never breaks or resets the flag, so it ends true when any cloud claims the
        // file.
        for (Clouds cloud : Clouds.values()) {
            if (cloud.isFileFromStorageOnCloud(file)) {
                mIsFromStorageOnCloud = true;
            }
        }
        return FileUtils.copyToSDCard(file);
    }

    @Override
    protected void onPostExecute(JavaFile copiedFile) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (copiedFile != null) {
            OttoBus.INSTANCE.post(new CopyToSDCardMessage(copiedFile, mIsFromStorageOnCloud));
        }
    }
}
