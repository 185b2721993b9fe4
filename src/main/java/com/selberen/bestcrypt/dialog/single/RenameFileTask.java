/*
 * Renames one file to a target in the background and posts a RenameFileMessage with source, target
 * and result on OttoBus.
 */
package com.selberen.bestcrypt.dialog.single;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.RenameFileMessage;

public class RenameFileTask extends AsyncTask<Void, Void, Boolean> {

    private final IFile dest;
    private final IFile from;

    public RenameFileTask(IFile from, IFile dest) {

        this.dest = dest;
        this.from = from;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // An existing target blocks the rename unless it is a cloud file flagged as deleted; in
        // the blocked case renameTo is never called and the result is false.
        if (dest.exists()&&!((dest instanceof ICloudFile)&&((ICloudFile)dest).isDeleted())) {
            return false;
        } else {
            return from.renameTo(dest);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {

        OttoBus.INSTANCE.post(new RenameFileMessage(from, dest, success));

    }

}
