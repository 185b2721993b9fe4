/*
 * Deletes files and directories on a background thread while an indeterminate progress dialog is
 * shown, then posts the updated DeleteResult on the Otto bus. Directories are walked depth-first,
 * and children are handled before the directory itself. On the first pass, storage files and
 * read-only files are only recorded in the result. On a later pass they are deleted, and parent
 * folders left empty, or holding only the attribute file, are removed too, except the parent of
 * the first entry.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.util.List;

public class DeleteTask extends AsyncTask<IFile, Void, DeleteResult> {

    /**
     * The dialog passes true for the initial confirmation and false once the user has approved
     * specific storages or read-only files.
     */
    private boolean         isFirstPass;
    private DeleteResult    result;
    private ProgressDialog  mProgressDialog;

    public DeleteTask(boolean isFirstPass, DeleteResult result, Activity act) {
        this.isFirstPass = isFirstPass;
        this.result = result;

        // The dialog is shown from the constructor, so the task must be built on the UI thread
        // with a live activity.
        mProgressDialog = new ProgressDialog(act) {
        };
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIcon(Utils.getFileIcon(act));
        mProgressDialog.setTitle(R.string.delete_files);
        mProgressDialog.setMessage(act.getString(R.string.deleting));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected DeleteResult doInBackground(IFile... filesToDelete) {
        for (IFile selectedEntry : filesToDelete) {
            // The same result object is threaded through every call and then returned.
            result = recursiveDelete(selectedEntry, isFirstPass, result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(DeleteResult deleteResult) {
        // Runs on the UI thread. A failure while dismissing is logged and ignored, so the result
        // is still posted.
        closeProgressDialog();
        OttoBus.INSTANCE.post(deleteResult);
    }

    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }


    private static DeleteResult recursiveDelete(IFile fileOrDirectory,
                                                boolean isFirstPass,
                                                DeleteResult result) {
        // For a plain file the listing is null or empty, and the file goes straight to handleFile.
        IFile[] files = fileOrDirectory.listFilesWithAttributes();
        if (files != null && files.length > 0) {
            for (IFile fileEntry : files) {
                if (fileEntry.isDirectory()) {
                    result = recursiveDelete(fileEntry, isFirstPass, result);
                } else {
                    result = handleFile(fileEntry, isFirstPass, result);
                }
            }
        }

        // The entry itself is handled last, after its children, so a directory can be found empty
        // by then.
        return handleFile(fileOrDirectory, isFirstPass, result);
    }

    private static DeleteResult handleFile(IFile entry, boolean isFirstPass, DeleteResult result) {
        if (Storages.isStorageFile(entry)) {
            if (isFirstPass) {
                List<IFile> files = result.getEntriesToDelete();
                // Example: a lone storage file selected on its own, with no read-only files
                // pending, is deleted at once. A storage found inside a selected folder, or among
                // several entries, is only recorded.
                if (files.size() == 1 && result.getReadOnlyFiles().isEmpty()) {
                    if (Storages.isStorageByExtension(files.iterator().next())) {
                        result = deleteStorageFile(entry, result);
                    } else {
                        result.addToClosedStorages(entry);
                    }
                } else {
                    result.addToClosedStorages(entry);
                }
            } else {
                result = deleteStorageFile(entry, result);
            }
        } else if (entry.isReadOnly()) {
            if (isFirstPass) {
                result.addToReadOnlyFiles(entry);
            } else {
                result = deleteReadOnlyFile(entry, result);
            }
        } else if (entry.isDirectory()) {
            //if empty folder only
            if ( Utils.isFolderEmpty( entry )) {
                // Non-empty directories are left alone. Because of &=, the flag stays false once
                // any delete has failed.
                result.isSuccessful &= entry.delete(true);
            }
        } else {
            // Plain files are deleted unless they are attribute files outside the default working
            // directory.
            if (!Utils.isAttribute(entry) || FileUtils.isFileInsideOfFolder(entry, PrimaryStorage.getDefaultWorkingDir())) {
                result.isSuccessful &= entry.delete(true);
            }
        }

        if (!isFirstPass) {
            //delete empty folder
            IFile parentFolder = entry.getParentFile();
            // The parent of the first entry is never removed, even when it ends up empty.
            String[] files = parentFolder.list();
            if (files == null || files.length == 0) {
                if ( !result.getParentFolder().equals(parentFolder) ) {
                    result.isSuccessful &= parentFolder.delete();
                }

            } else if (files.length == 1 && Utils.getAttributeFileName().equals(files[0])) {
                //delete attribute and empty folder
                IFile attrFolderFiles[] = parentFolder.listFiles();
                // The only file left is the attribute file. If it cannot be deleted, the folder is
                // kept and the result is returned at once.
                if (!attrFolderFiles[0].delete()) {
                    result.isSuccessful = false;
                    return  result;
                }
                if ( !result.getParentFolder().equals(parentFolder) ) {
                    result.isSuccessful &= parentFolder.delete();
                }
            }
        }

        return result;
    }

    private static DeleteResult deleteStorageFile(IFile file, DeleteResult result) {
        // A successful delete also removes the storage from the closed-storage list, so the dialog
        // stops asking about it.
        boolean deleted = file.delete(true);
        if (deleted) {
            result.removeFromClosedStorages(file);
        }
        result.isSuccessful &= deleted;
        return result;
    }

    private static DeleteResult deleteReadOnlyFile(IFile file, DeleteResult result) {
        // A successful delete also removes the file from the pending read-only list.
        boolean deleted = file.delete(true);
        if (deleted) {
            result.removeFromReadOnly(file);
        }
        result.isSuccessful &= deleted;
        return result;
    }
}
