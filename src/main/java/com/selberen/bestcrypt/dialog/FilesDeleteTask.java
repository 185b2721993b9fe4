/*
 * Deletes a list of files on a background thread behind an indeterminate progress dialog, then
 * posts a FilesDeleteMessage on the Otto bus. The constructor builds and shows the dialog at once.
 * doInBackground shrinks filesToDelete to just the files that could not be deleted, and
 * onPostExecute dismisses the dialog and sends the result with both lists and the two folders.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.FilesDeleteMessage;
import com.selberen.bestcrypt.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class FilesDeleteTask extends AsyncTask<Void, Void, Boolean> {
    private ArrayList<IFile> filesToDelete, filesIncomplete;
    private IFile sourceFolder, folderToPaste;
    private ProgressDialog mProgressDialog;

    public FilesDeleteTask(ArrayList<IFile> filesToDelete, ArrayList<IFile> filesIncomplete,
                           IFile folderToPaste, Activity activity){

        this.filesToDelete = filesToDelete;
        this.filesIncomplete = filesIncomplete;
        this.folderToPaste = folderToPaste;
        // Only the first file's parent is recorded as the source folder, so the list must hold at
        // least one file.
        sourceFolder = filesToDelete.get(0).getParentFile();

        mProgressDialog = new ProgressDialog(activity) {};
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIcon(Utils.getFileIcon(activity));
        mProgressDialog.setTitle(R.string.delete_files);
        mProgressDialog.setMessage(activity.getString(R.string.deleting));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean result = true;

        // Removing through the iterator lets the list be edited while it is walked; with three
        // files where only the second fails, the list ends holding that one file and the result is
        // false.
        for (final Iterator<IFile> iter = filesToDelete.iterator(); iter.hasNext();){
            IFile toDelete = iter.next();
            boolean isDeleted = toDelete.delete();
            if(isDeleted)
                iter.remove();

            // The result stays true only if every delete succeeded, and is true for an empty list.
            result &= isDeleted;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        mProgressDialog.dismiss();

        OttoBus.INSTANCE.post(new FilesDeleteMessage(result, filesIncomplete, filesToDelete, sourceFolder, folderToPaste));
    }
}
