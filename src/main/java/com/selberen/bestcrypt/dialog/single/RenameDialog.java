/*
 * Edits the name of a file passed in the arguments and starts a RenameFileTask with the renamed
 * target. The text field is prefilled with the current name, filtered as the user types, and
 * submitted by the positive button or the keyboard's Go action. Both paths go through renameTo,
 * which dismisses only after a valid name starts the task.
 */
package com.selberen.bestcrypt.dialog.single;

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

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.NameLengthFilter;
import com.selberen.bestcrypt.filter.SpecialCharactersFilter;
import com.selberen.bestcrypt.util.Utils;

public class RenameDialog extends DarkTitleDialogFragment {
    private IFile mFile;


    private EditText nameEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file to rename; it must be present in the arguments under this key before onCreate.
        mFile = getArguments().getParcelable("org.openintents.extra.DIR_PATH");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_text_input, null);
        nameEt = (EditText) view.findViewById(R.id.edit_text);
        String fileName = mFile.getName();
        nameEt.setText(fileName);
        int indexOfDot = fileName.lastIndexOf(".");
        // Puts the cursor before the extension: "report.pdf" gives index 6, just before ".pdf".
        // For "archive" there is no dot, so the cursor goes to the end at 7, and ".nomedia" gives
        // 0.
        nameEt.setSelection(indexOfDot < 0 ? fileName.length() : indexOfDot);
        // Every edit passes through SpecialCharactersFilter first, then NameLengthFilter.
        nameEt.setFilters(new InputFilter[]{new SpecialCharactersFilter(nameEt), new NameLengthFilter(nameEt)});
        nameEt.setOnEditorActionListener(new EditorActionListener());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_rename)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.setIcon(new FileHolder(mFile, getActivity()).getIcon());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                nameEt.setOnEditorActionListener(new EditorActionListener());
                Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            renameTo(nameEt);
                        }
                    });
                }
            }
        });
        return dialog;
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {

            // Other editor actions are consumed and do nothing.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                renameTo(nameEt);
            }
            return true;
        }
    }

    public void renameTo(EditText nameEt) {

        // When the check reports the field empty or made only of dots, nothing is renamed and the
        // dialog stays open.
        if (!Utils.isEditTextEmptyOrFromPointsOnly(nameEt, R.string.not_allowed_name)) {
            // Surrounding spaces are dropped, e.g. "  a.txt " becomes "a.txt".
            final String newName = nameEt.getText().toString().trim();

            IFile dest = FileFactory.getInstanceRenamed(mFile, newName);

            new RenameFileTask(mFile, dest).execute();

            // Dismisses right after starting the task; success or failure arrives later as a
            // RenameFileMessage.
            dismiss();
        }
    }

}
