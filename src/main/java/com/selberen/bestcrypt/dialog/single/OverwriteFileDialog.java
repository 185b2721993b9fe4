/*
 * Asks whether to overwrite an existing file and, on yes, starts an OverwriteFileTask. The new
 * name and the file objects are taken from the fragment arguments under the key constants declared
 * here. Saying no just closes the dialog, and nothing else happens.
 */
package com.selberen.bestcrypt.dialog.single;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.IFile;

public class OverwriteFileDialog extends DarkTitleDialogFragment {


    public static final String FILE_TO_BE_DELETED = "FILE_TO_BE_CREATED";
    public static final String FILE_TO_BE_CREATED = "FILE_TO_BE_CREATED";
    public static final String NEW_FILE_NAME = "NEW_FILE_NAME";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All values are read up front and captured as finals for the click listener, so the
        // arguments must be set before the dialog is created.
        final String fileName = getArguments().getString(NEW_FILE_NAME);
        final IFile fileToBeCreated = getArguments().getParcelable(FILE_TO_BE_CREATED);
        final IFile fileExistingInLowerCase = getArguments().getParcelable(FILE_TO_BE_CREATED);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.file_exists)
                .setIcon(R.drawable.ic_action_stub)
                .setMessage(R.string.overwrite_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new OverwriteFileTask(fileName, fileToBeCreated, fileExistingInLowerCase).execute();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
