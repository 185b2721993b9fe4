/*
 * Yes/No confirmation shown when storages still have open files; each subclass supplies what Yes
 * does through getForceCloseButtonClickListener. The file array comes from the fragment arguments
 * in onCreate, and in this class it only shapes the message. One known storage shows its label
 * and, when exactly one file is open, that file's name too; every other case gets a generic
 * message. No only dismisses.
 */
package com.selberen.bestcrypt.dialog.openfiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.util.Utils;

import java.util.Set;

public abstract class OpenFilesDialog extends DarkTitleDialogFragment {

    protected FileManagerActivity fma;

    /**
     * Subclasses read this array directly, so they rely on the caller passing a non-empty one.
     */
    protected IFile[] storageFiles;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not a FileManagerActivity leaves fma null, and the subclass Yes handlers
        // would then fail when they call it.
        try {
            fma = (FileManagerActivity) context;

        } catch (ClassCastException e) {}
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Before M only this overload is delivered, so the cast is repeated here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                fma = (FileManagerActivity) activity;

            } catch (ClassCastException e) {}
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

        // Read after super.onCreate, unlike the open dialogs; it is still set before
        // onCreateDialog runs.
        storageFiles = (IFile[]) getArguments().getParcelableArray("org.openintents.extra.DIALOG_FILES");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message;

        // A null array, or an array of more than one file, falls through to the generic message
        // for several storages.
        if (storageFiles != null && storageFiles.length == 1) {
            IFile storageFile = storageFiles[0];

            // A null single entry also gets the generic message.
            if (storageFile == null) {
                message = getString(R.string.dialog_message_close_open_files_in_storages);
            }

            else {
                String label; // Storage's label

                // Null when no storage is registered under the URI, which leads to the
                // storage_not_exists message.
                IStorage storage = Storages.getStorage(storageFile.getUri());

                if (storage != null) {
                    label = storage.getName();

                    String openFileLabel = null;

                    Set<NativeFile> openFiles = storage.getOpenFiles();

                    // Example: one open file named a.txt gives the single-file message with the
                    // label and a.txt. Zero or two open files leave openFileLabel null, which
                    // gives the plural message with only the label.
                    if (openFiles.size() == 1) {
                        NativeFile openFile = openFiles.iterator().next();
                        openFileLabel = openFile.getName();
                    }

                    if (openFileLabel == null) {
                        message = getString(R.string.dialog_message_close_open_files, label);

                    } else {
                        message = getString(R.string.dialog_message_close_open_file, label, openFileLabel);
                    }

                } else {
                    message = getString(R.string.storage_not_exists);
                }
            }
        }

        else {
            message = getString(R.string.dialog_message_close_open_files_in_storages);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_attention)
                .setMessage(message)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null)
                .create();

        dialog.setIcon(Utils.getStorageIcon(getActivity()));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                if (okButton != null) {
                    // Set here rather than in the builder, so the subclass listener replaces the
                    // default handler, which would always dismiss; each subclass dismisses the
                    // dialog itself.
                    okButton.setOnClickListener(getForceCloseButtonClickListener());
                }

                Button cancelButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);

                if (cancelButton != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }
            }
        });

        return dialog;
    }

    /**
     * Returns the action for Yes; implementations call dismiss() themselves.
     */
    protected abstract View.OnClickListener getForceCloseButtonClickListener();
}
