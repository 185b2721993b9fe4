/*
 * Asks the user for a file name and starts creating that file inside the directory passed in the
 * fragment arguments. The field starts as ".txt" with the cursor placed before it. Both the OK
 * button and the keyboard Go action call createFile(EditText), which validates the text and builds
 * a file handle through FileFactory. It then starts CheckFileExistsTask with the name and handle
 * and dismisses the dialog. Toasts use fma, the host activity captured in onAttach and cleared in
 * onDetach.
 */
package com.selberen.bestcrypt.dialog.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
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
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.NameLengthFilter;
import com.selberen.bestcrypt.filter.SpecialCharactersFilter;
import com.selberen.bestcrypt.util.Utils;

/**
 * Show pop up dialog for creating a new file.
 */
public class CreateFileDialog extends DarkTitleDialogFragment {
    private IFile mIn;
    private EditText fileName;
    /**
     * Host activity, or null when the host is not a FileManagerActivity or the fragment is
     * detached; used as the toast context.
     */
    private FileManagerActivity fma;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failed cast leaves fma null instead of failing the attach.
        try {
            fma = (FileManagerActivity)context;
        } catch(ClassCastException e) {
            // host is not a FileManagerActivity
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later onAttach(Context) already does the cast. This guard limits the cast here
        // to older releases, where the platform calls only this overload.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                fma = (FileManagerActivity) activity;
            } catch (ClassCastException e) {
                // host is not a FileManagerActivity
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no activity reference after detaching.
        fma = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an arguments bundle; if getArguments() is null this throws, and if the key is
        // absent mIn stays null.
        mIn = (IFile) getArguments().getParcelable("org.openintents.extra.DIR_PATH");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the keyboard with the dialog; the dialog already exists because onCreateDialog
        // runs first.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LinearLayout dialogContent = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_text_input, null);
        fileName = (EditText) dialogContent.findViewById(R.id.edit_text);
        // Default extension: with the cursor then set to 0, typing "notes" gives "notes.txt".
        fileName.setText(".txt");
        fileName.setSelection(0);
        // Installed after the default text, so ".txt" is not passed through them. Later edits go
        // through the special-character filter first, then the length filter.
        fileName.setFilters(new InputFilter[]{new SpecialCharactersFilter(fileName),
                new NameLengthFilter(fileName)});

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_new_file)
                .setView(dialogContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Do nothing here. We override the onClick.
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setIcon(Utils.getFileIcon(getActivity()));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                fileName.setOnEditorActionListener(new EditorActionListener());
                // getButton is null before the dialog is shown, so the replacement handler is
                // attached here.
                Button okButton = (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
                if (okButton != null) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createFile(fileName);
                        }
                    });
                }
            }
        });
        return dialog;
    }

    private void createFile(EditText et) {
        // Failed validation keeps the dialog open. On success, dismiss runs even if no file handle
        // could be built.
        if (!Utils.isEditTextEmptyOrFromPointsOnly(et, R.string.name_empty_file)) {
            CharSequence name = et.getText();
            // Uses mIn, the parent directory read in onCreate.
            createFile(name, mIn);
            dismiss();
        }
    }

    private void createFile(CharSequence name, IFile parent) {
        if (name.length() != 0) {
            String fname = name.toString();
            // A leading dot only warns; creation continues.
            if (name.toString().startsWith(".")) {
                Toast.makeText(fma, R.string.name_hidden_file, Toast.LENGTH_LONG).show();
            }
            // The handle uses the trimmed name, so "  a.txt " becomes "a.txt", while the task
            // below still receives the untrimmed fname.
            IFile created = FileFactory.getFile(parent, fname.trim());
            // When FileFactory returns null, nothing further happens and no message is shown.
            if (created != null) {
                new CheckFileExistsTask(fname, created).execute();
            }
        } else {
            Toast.makeText(fma, R.string.name_empty_file, Toast.LENGTH_LONG).show();
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only Go triggers creation; returning true consumes every editor action.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                createFile(fileName);
            }
            return true;
        }
    }
}
