/*
 * Asks whether a file should be picked or opened directly. The file arrives as an argument and is
 * read in onCreate. The buttons are created with null listeners, and real View listeners are
 * attached in onShow, so each click runs its own code and then dismisses the dialog explicitly.
 * Pick hands the file to the host's pick method. Open looks up a storage for the file's URI and
 * passes either that storage or the plain file to the host's checkAndOpenStorageFile.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.util.Utils;

/**
 * Dialog to decide what to do with file: pick or open directly.
 *
 * Gives both; pick and open options to user.
 */
public class PickFileDialog extends DarkTitleDialogFragment {
    private FileManagerActivity fma;
    private IFile file;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file is expected to be a Parcelable stored under this key by whoever creates the
        // dialog.
        file = getArguments().getParcelable("org.openintents.extra.DIALOG_FILE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates the dialog before onCreateView, so getDialog() is available here
        // to ask for the soft keyboard to be shown.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null button listeners only create the buttons; their behaviour is attached in
        // onShow, because AlertDialog exposes the Button views only once it is shown.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_pick)
                .setMessage(R.string.dialog_message_pick)
                .setPositiveButton(R.string.dialog_btn_pick, null)
                .setNegativeButton(R.string.dialog_btn_open, null)
                .create();

        alertDialog.setIcon(Utils.getStorageIcon( getActivity() ));
        // Replacing the button's own click listener bypasses AlertDialog's automatic dismiss,
        // which is why both handlers below call dismiss() themselves.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final AlertDialog alertDialog = (AlertDialog) dialog;
                Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                // getButton returns null when a button does not exist, so each listener is
                // attached only when its button is present.
                if (positiveButton != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fma.pick(file);
                            PickFileDialog.this.dismiss();
                        }
                    });
                }

                Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When the URI maps to no known storage, getStorage yields null and
                            // the plain file is opened instead; otherwise the storage object is
                            // opened.
                            IStorage storageFile = Storages.getStorage(file.getUri());
                            if (storageFile == null) {
                                fma.checkAndOpenStorageFile(file);
                            } else {
                                fma.checkAndOpenStorageFile(storageFile);
                            }
                            PickFileDialog.this.dismiss();
                        }
                    });
                }
            }
        });
        return alertDialog;
    }
}
