/*
 * Asks the user for a folder name and creates that folder inside the directory passed in the
 * fragment arguments. onCreate reads the parent directory. onCreateDialog builds an AlertDialog in
 * which both the OK button and the keyboard's Go action call createFolder(EditText). That method
 * validates the text, gets a directory handle from FileFactory, starts a CreateDirectoryTask and
 * then dismisses the dialog. The folder is created off the main thread, and the outcome is posted
 * on the event bus rather than returned to this dialog.
 */
package com.selberen.bestcrypt.dialog.create;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.NameLengthFilter;
import com.selberen.bestcrypt.filter.SpecialCharactersFilter;
import com.selberen.bestcrypt.util.Utils;

/**
 * Creates pop up dialog for creating a new directory.
 */

public class CreateDirectoryDialog extends DarkTitleDialogFragment {
    /**
     * Assigned in onCreateDialog and read later by the click and editor listeners.
     */
    private EditText folderName;
    /**
     * Parent directory from the arguments; set once in onCreate, which runs before onCreateDialog.
     */
    private IFile mIn;
    /**
     * Last handle built by createFolder(CharSequence); null when FileFactory could not produce
     * one.
     */
    private IFile tbcreated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an arguments bundle; if getArguments() is null this throws, and if the key is
        // absent mIn stays null.
        mIn = (IFile) getArguments().getParcelable("org.openintents.extra.DIR_PATH");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks for the keyboard to be shown when the dialog window appears. getDialog() is already
        // set here because a DialogFragment builds its dialog before its view.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout dialogContent = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_text_input, null);

        folderName = (EditText) dialogContent.findViewById(R.id.edit_text);
        folderName.setHint(R.string.folder_name);
        // Filters run in array order on each edit: special characters first, then the length
        // limit.
        folderName.setFilters(new InputFilter[]{new SpecialCharactersFilter(folderName),
                new NameLengthFilter(folderName)});

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_new_folder)
                .setView(dialogContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        alertDialog.setIcon(Utils.getFolderIcon(getActivity()));
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                folderName.setOnEditorActionListener(new EditorActionListener());
                // getButton returns null until the dialog is shown, which is why this wiring lives
                // in onShow.
                Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            createFolder(folderName);
                        }
                    });
                }
            }
        });

        return alertDialog;
    }

    private void createFolder(EditText editText) {
        // Continues only when the Utils check returns false, and otherwise leaves the dialog open.
        // dismiss runs after the call even when no directory handle could be built.
        if (!Utils.isEditTextEmptyOrFromPointsOnly(editText, R.string.name_empty_folder)) {
            CharSequence name = editText.getText();
            createFolder(name);
            dismiss();
        }
    }


    private void createFolder(CharSequence name) {
        // A zero-length name only shows a toast. A name made only of spaces passes this check and
        // is trimmed below.
        if (name.length() != 0) {
            String fileName = name.toString();
            // A leading dot only shows a warning; creation still goes ahead.
            if (name.toString().startsWith(".")) {
                Toast.makeText(getActivity(), R.string.name_hidden_folder, Toast.LENGTH_LONG).show();
            }
            tbcreated = FileFactory.getDirectory(mIn, fileName.trim());

            // Without a handle there is nothing to create, so only a toast is shown and no task
            // starts.
            if (tbcreated == null) {
                Toast.makeText(getActivity(), R.string.folder_impossible_to_create, Toast.LENGTH_LONG).show();
            } else {
                CreateDirectoryTask createDirectoryTask = new CreateDirectoryTask(tbcreated);
                createDirectoryTask.execute();
            }
        } else {
            Toast.makeText(getActivity(), R.string.name_empty_folder, Toast.LENGTH_LONG).show();
        }
    }


    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the Go action creates the folder, but returning true consumes every editor
            // action so none falls through to default handling.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                createFolder(folderName);
            }
            return true;
        }
    }
}
