/*
 * Warns that orphaned files exist and offers two actions. Clear empties the default working
 * directory of primary storage, leaving the directory itself in place, and reports the result in a
 * toast. View passes control to the host FileManagerActivity through
 * onOrphanedFilesDialogOkClicked. The host reference follows the same attach and detach pattern as
 * the other dialogs in this package.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;

/**
 * Dialog to show the user the required actions while he/she has orphaned files.
 */
public class OrphanedFilesDialog extends DarkTitleDialogFragment {
    private FileManagerActivity fma;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fma = (FileManagerActivity) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only this overload is called, so the host cast is repeated here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                fma = (FileManagerActivity) activity;
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fma = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_attention)
                .setMessage(R.string.dialog_orphaned_files)
                .setNegativeButton(R.string.clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing false deletes everything inside the working directory but keeps
                        // the directory itself.
                        boolean success = recursiveDelete(PrimaryStorage.getDefaultWorkingDir(), false);
                        // One toast reports the whole operation, so a single failed child is
                        // enough to show the failure message.
                        int messageId = success ? R.string.delete_success : R.string.delete_failure;
                        Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
                    }
                })
                .setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fma.onOrphanedFilesDialogOkClicked();
                    }
                })
                .setIcon(R.drawable.ic_action_warning)
                .create();
        return alertDialog;
    }

    /**
     * Recursively deletes files and folders in the location represented by the given IFile.
     *
     * @param iFile file to delete or directory to delete recursively
     * @param deleteFolder whether the given IFile itself is deleted as well
     * @return true if deletion was successful, false otherwise
     */
    private boolean recursiveDelete(IFile iFile, boolean deleteFolder) {
        boolean success = true;

        // A null or empty listing means there is nothing to delete, and success stays true.
        IFile[] children = iFile.listFiles();
        // Subdirectories are emptied depth first and then removed themselves, because they are
        // passed true. The &= operator still evaluates each child's deletion after a failure. For
        // example, with three children where the second fails, the first and third are still
        // deleted, but the result is false.
        if (children != null && children.length != 0)
            for (IFile child : children) success &= child.isDirectory() ? recursiveDelete(child, true) : child.delete();

        // The top-level folder is deleted only on request and only after its children, since
        // deleting a non-empty directory would fail.
        if (deleteFolder) success &= iFile.delete();

        return success;
    }
}
