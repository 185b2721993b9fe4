/*
 * Deletes the file that blocks a new name in the background, then reports the new name, the parent
 * directory of the file to be created and whether the deletion succeeded as an
 * OverwriteFileMessage on OttoBus.
 */
package com.selberen.bestcrypt.dialog.single;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.OverwriteFileMessage;

public class OverwriteFileTask extends AsyncTask<Void, Void, Boolean> {

    private CharSequence newFileName;
    private IFile fileToBeCreated;
    private IFile fileExistingInLowerCase;
    /**
     * Filled in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible to the main thread.
     */
    private IFile parent;

    public OverwriteFileTask(CharSequence newFileName, IFile fileToBeCreated, IFile fileExistingInLowerCase) {

        this.newFileName = newFileName;
        this.fileToBeCreated = fileToBeCreated;
        this.fileExistingInLowerCase = fileExistingInLowerCase;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        parent = fileToBeCreated.getParentFile();
        // Only the existing file is deleted here; creating the file under the new name is left to
        // whoever handles the message.
        return fileExistingInLowerCase.delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        OttoBus.INSTANCE.post(new OverwriteFileMessage(parent, newFileName, deleted));
    }
}
