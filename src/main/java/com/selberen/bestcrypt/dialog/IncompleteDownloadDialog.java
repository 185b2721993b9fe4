/*
 * Walks the user through partly downloaded files one at a time, offering Skip, Delete or Cancel.
 * filesIncomplete works as a queue whose head is named in the message. Skip and Delete take the
 * head off and either show the dialog again through the host for the next file, or start a
 * FilesDeleteTask over the collected filesToDelete. Skip also calls the copy helper's removeByName
 * with the protection suffix and goes on only if that returns true. When nothing remains to
 * delete, the helper is cleared and the host's options menu rebuilt. The lists, target folder and
 * message are saved and restored when the fragment is recreated.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.service.copy.CopyHelper;

import java.util.ArrayList;

public class IncompleteDownloadDialog extends DarkTitleDialogFragment {
    /**
     * Bundle key for the message text.
     */
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    /**
     * filesIncomplete holds the files still to be asked about; filesToDelete gathers the files to
     * remove, starting from the list the caller passed in.
     */
    private ArrayList<IFile> filesIncomplete, filesToDelete;
    private CopyHelper copyHelper;
    private String protectionSuffix, message;
    private FileManagerActivity fma;
    /**
     * Destination folder, only handed on to FilesDeleteTask and to the next dialog.
     */
    private IFile folderToPaste;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            fma = (FileManagerActivity) context;
        } catch (ClassCastException cce) {
            return;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                fma = (FileManagerActivity) activity;
            } catch (ClassCastException cce) {
                return;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fma = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreate, so restored values replace the ones just read
        // from the arguments.
        if(savedInstanceState != null){
            // Restore last state
            message = savedInstanceState.getString(EXTRA_MESSAGE);

            filesIncomplete = savedInstanceState.getParcelableArrayList("org.openintents.extra.FILE_LIST");
            filesToDelete = savedInstanceState.getParcelableArrayList("org.openintents.extra.FILE_LIST_ADDITIONAL");
            folderToPaste = savedInstanceState.getParcelable("org.openintents.extra.DIR_PATH");
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_MESSAGE, message);

        outState.putParcelableArrayList("org.openintents.extra.FILE_LIST", filesIncomplete);
        outState.putParcelableArrayList("org.openintents.extra.FILE_LIST_ADDITIONAL", filesToDelete);
        outState.putParcelable("org.openintents.extra.DIR_PATH", folderToPaste);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses fma, which onAttach sets before onCreate runs; the host must be a
        // FileManagerActivity.
        copyHelper = ((AppContext)fma.getApplication()).getCopyHelper();
        protectionSuffix = getString(R.string.protection_suffix_copy);

        filesIncomplete = getArguments().getParcelableArrayList("org.openintents.extra.FILE_LIST");
        filesToDelete = getArguments().getParcelableArrayList("org.openintents.extra.FILE_LIST_ADDITIONAL");
        folderToPaste = getArguments().getParcelable("org.openintents.extra.DIR_PATH");

        // Names the queue head, so the incomplete list must be non-empty when the dialog is first
        // created.
        message = getString(R.string.incomplete_download, filesIncomplete.get(0).getName());
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(fma)
                .setTitle(R.string.dialog_title_attention)
                .setMessage(message)
                .setIcon(R.drawable.ic_action_warning)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty queue makes Skip do nothing beyond closing the dialog.
                        if(filesIncomplete.size() > 0) {
                            // remove(0) takes the head off before the helper call, so the file
                            // leaves the queue even when removeByName returns false, and in that
                            // case nothing further happens.
                            if (copyHelper.removeByName(filesIncomplete.remove(0), protectionSuffix)) {
                                if (filesIncomplete.size() > 0){
                                    // Each remaining file gets a new dialog from the host, which
                                    // receives the same list objects this one changed.
                                    fma.showIncompleteDownloadDialog(filesIncomplete, filesToDelete, folderToPaste);
                                    return;
                                }
                                if (filesToDelete.size() > 0){
                                    // After the last file is skipped, deletions collected so far
                                    // still run; the task's message then carries the empty
                                    // incomplete list.
                                    FilesDeleteTask task = new FilesDeleteTask(filesToDelete, filesIncomplete, folderToPaste, fma);
                                    task.execute();
                                    return;
                                }
                                // Nothing is left to skip or delete, so the helper is cleared and
                                // the options menu rebuilt.
                                copyHelper.clear();
                                fma.invalidateOptionsMenu();
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(filesIncomplete.size() > 0) {
                            // Delete defers the work by moving the head to the delete list; with
                            // two incomplete files, the first Delete shows a dialog for the
                            // second, and the second Delete starts one task over both.
                            filesToDelete.add(filesIncomplete.remove(0));
                        }
                        if(filesIncomplete.size() == 0) {
                            // Only once the queue is empty does the deletion start, in a single
                            // background task.
                            FilesDeleteTask task = new FilesDeleteTask(filesToDelete, filesIncomplete, folderToPaste, fma);
                            task.execute();
                        } else {
                            fma.showIncompleteDownloadDialog(filesIncomplete, filesToDelete, folderToPaste);

                        }
                    }
                }).create();
    }
}
