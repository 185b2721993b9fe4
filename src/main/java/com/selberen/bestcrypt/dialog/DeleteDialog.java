/*
 * Asks the user how to go on with a pending delete, driven by a DeleteResult passed in the
 * arguments. Each showing handles exactly one case, in priority order: the first read-only file,
 * otherwise the first closed storage, otherwise the whole list of entries. Every button either
 * starts a DeleteTask on the shared result, or edits the result's lists and posts it on the Otto
 * bus. The task also posts the result when it finishes, so the bus carries the updated state
 * either way.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;

import java.util.ArrayList;
import java.util.List;

public class DeleteDialog extends DarkTitleDialogFragment {

    /**
     * Shared delete state. The buttons change this same object and pass it to each DeleteTask they
     * start.
     */
    private DeleteResult            result;

    private FileManagerActivity     fma;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fma = (FileManagerActivity) context;
        } catch (final ClassCastException e) {
        }
    }

    /**
     * Deprecated in API level 23.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                fma = (FileManagerActivity) activity;
            } catch (final ClassCastException e) {
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fma = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result must be present in the arguments, because onCreateDialog dereferences it
        // without a check.
        result = getArguments().getParcelable("com.selberen.bestcrypt.extra.DELETE_RESULT");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout is attached only in the read-only branch, where its remember-choice checkbox
        // is shown. The other branches never use it.
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.dialog_delete, null);

        // The builder is created from fma, so the host must be a FileManagerActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(fma)
                .setTitle(R.string.dialog_title_attention)
                .setIcon(R.drawable.ic_action_delete);

        final ArrayList<IFile> readOnlyFiles = result.getReadOnlyFiles();
        // Pending read-only files take precedence over closed storages and over the plain entry
        // list.
        if (!readOnlyFiles.isEmpty()) {

            final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkbox_remember_choice);
            checkBox.setVisibility(View.VISIBLE);

            // Only the first read-only file is named in the message. The checkbox extends the
            // choice to all of them.
            final IFile file = readOnlyFiles.get(0);
            builder.setMessage(getString(R.string.remove_read_only_file, file.getName()))
                    .setView(contentView)
                    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skip with the box checked drops every pending read-only file;
                            // unchecked, it drops only this one. Either way, nothing is deleted
                            // and the updated result is posted.
                            if (checkBox.isChecked()) {
                                result.clearReadOnlyFiles();
                            } else {
                                result.removeFromReadOnly(file);
                            }
                            OttoBus.INSTANCE.post(result);
                        }
                    })
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A second-pass task (false) deletes read-only entries instead of
                            // recording them. Example: with three pending read-only files and the
                            // box checked, all three go to one task; with the box unchecked, only
                            // the first does.
                            if (checkBox.isChecked()) {
                                DeleteTask deleteTask = new DeleteTask(false, result, fma);
                                deleteTask.execute(readOnlyFiles.toArray(new IFile[readOnlyFiles.size()]));
                            } else {
                                DeleteTask deleteTask = new DeleteTask(false, result, fma);
                                IFile[] fileArr = new IFile[1];
                                fileArr[0] = file;
                                deleteTask.execute(fileArr);
                            }
                        }
                    })
                    .setNeutralButton(R.string.cancel, null);
        } else {
            ArrayList<IFile> closedStorages = result.getClosedStorageFiles();
            if (!closedStorages.isEmpty()) {
                final IFile file = closedStorages.get(0);
                // A read-only closed storage is not deleted from here. OK only dismisses, while
                // Skip removes it from the list and reposts the result.
                if (file.isReadOnly()) {
                    builder.setMessage(getString(R.string.remove_read_only_storage, file.getName()))
                            .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.removeFromClosedStorages(file);
                                    OttoBus.INSTANCE.post(result);
                                }
                            })
                            .setPositiveButton(R.string.ok, null);
                } else {
                    builder.setMessage(getString(R.string.really_delete, file.getName()))
                            .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.removeFromClosedStorages(file);
                                    OttoBus.INSTANCE.post(result);
                                }
                            } )
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On the second pass the storage file itself is deleted, and
                                    // on success it leaves the closed-storage list.
                                    DeleteTask deleteFirst = new DeleteTask(false, result, fma);
                                    IFile[] fileArr = new IFile[1];
                                    fileArr[0] = file;
                                    deleteFirst.execute(fileArr);
                                }
                            })
                            .setNeutralButton(R.string.cancel, null);
                }

            } else {
                // No read-only files or closed storages are pending, so the user confirms the
                // entries as a whole.
                final List<IFile> filesArray = result.getEntriesToDelete();
                // The message names the entry when there is one; otherwise it gives the count, for
                // example 4 for four selected entries.
                builder.setMessage(filesArray.size() == 1 ?
                        getString(R.string.really_delete, filesArray.get(0).getName()) :
                        getString(R.string.really_delete_multiselect, filesArray.size()))
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A first-pass task (true) records storages and read-only files
                                // found among or inside the entries in the result, rather than
                                // deleting them.
                                DeleteTask deleteTask = new DeleteTask(true, result, fma);
                                deleteTask.execute( (IFile[]) filesArray.toArray(new IFile[filesArray.size()]) );
                            }
                        });
            }
        }

        return builder.create();
    }
}
