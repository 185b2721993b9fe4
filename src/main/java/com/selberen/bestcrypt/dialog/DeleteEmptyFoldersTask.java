/*
 * Deletes, in the background, whatever remains under each directory in the result's entries, then
 * posts a DeleteEmptyFoldersMessage carrying the result and a parent folder. That parent folder is
 * taken from the first entry when the task is constructed, before any deletion runs.
 */
package com.selberen.bestcrypt.dialog;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.DeleteEmptyFoldersMessage;
import com.selberen.bestcrypt.util.Utils;

public class DeleteEmptyFoldersTask extends AsyncTask<Void, Void, Void> {

    private IFile       parentFolder;
    private DeleteResult result;

    public DeleteEmptyFoldersTask( DeleteResult result) {
        this.result = result;
        // It is read in the constructor, so the entry list must be non-empty at construction time.
        parentFolder = result.getParentFolder();
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (IFile file : result.getEntriesToDelete()) {
            // Entries that are already gone, or that are plain files, are skipped.
            if (file.exists() && file.isDirectory()) {
                recursiveFolderDelete(file);
            }
        }
        return null;
    }

    private static void recursiveFolderDelete(IFile directory) {
        IFile[] files = directory.listFiles();
        // Subdirectories are handled depth-first; plain files are deleted directly, and their
        // delete results are ignored.
        if (files != null && files.length != 0) {
            for (IFile fileEntry : files) {
                if (fileEntry.isDirectory()) {
                    recursiveFolderDelete(fileEntry);
                } else {
                    fileEntry.delete();
                }
            }
        }

        // The directory is removed only when Utils.isFolderEmpty reports it empty, so any child
        // that could not be deleted keeps it in place.
        if(Utils.isFolderEmpty(directory)) directory.delete();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        OttoBus.INSTANCE.post(new DeleteEmptyFoldersMessage(result, parentFolder));
    }
}
