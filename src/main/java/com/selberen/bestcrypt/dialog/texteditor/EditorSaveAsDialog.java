/*
 * Asks for a new name under which the text editor's file is saved. Typed characters pass through
 * two input filters. The positive button and editor action id 2 both call saveAs. saveAs validates
 * the name through Utils and then calls createNewFileWithContent on the host, which must be an
 * EditorActivity because of the cast. The dialog is dismissed only when that check passes. The
 * file comes from the fragment arguments.
 */
package com.selberen.bestcrypt.dialog.texteditor;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.NameLengthFilter;
import com.selberen.bestcrypt.filter.SpecialCharactersFilter;
import com.selberen.bestcrypt.texteditor.EditorActivity;
import com.selberen.bestcrypt.util.Utils;

public class EditorSaveAsDialog extends DarkTitleDialogFragment {
    private EditText fileName;
    private IFile mFile;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            // If there are no arguments, mFile stays null and is passed on as null to
            // createNewFileWithContent.
            this.mFile = (IFile) bundle.getParcelable("org.openintents.extra.DIALOG_FILE");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        LinearLayout content = (LinearLayout)inflater.inflate(R.layout.dialog_text_input, null);
        this.fileName = (EditText)content.findViewById(R.id.edit_text);
        this.fileName.setHint(this.getResources().getString(R.string.hint_new_file));
        // The filters act on each edit in array order, so the special-character filter sees the
        // input before the length filter does.
        InputFilter[] filters = new InputFilter[]{new SpecialCharactersFilter(this.fileName), new NameLengthFilter(this.fileName)};
        this.fileName.setFilters(filters);

        AlertDialog dialog = (new Builder(this.getActivity()))
                .setTitle(R.string.save_as_new)
                .setIcon(R.drawable.editor_document_saveas)
                .setMessage(R.string.new_file_name)
                .setView(content)
                .setNegativeButton(17039360, null)
                .setPositiveButton(17039370, new OnClickListener() {
                    // This placeholder only makes the builder create the button. Validation is
                    // attached in onShow.
                    public void onClick(DialogInterface dialog, int which) {}
                }).create();

        // Replacing the view listener after show stops AlertDialog from dismissing on its own, so
        // a rejected name leaves the dialog open.
        dialog.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                EditorSaveAsDialog.this.fileName.setOnEditorActionListener(new EditorSaveAsDialog.EditorActionListener());
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if(b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            EditorSaveAsDialog.this.saveAs(EditorSaveAsDialog.this.fileName);
                        }
                    });
                }
            }
        });
        return dialog;
    }

    private void saveAs(EditText editText) {
        // Utils returns true when it rejects the text, using name_empty_file as its message. The
        // name is then sent to the activity exactly as typed.
        if(!Utils.isEditTextEmptyOrFromPointsOnly(editText, R.string.name_empty_file)) {
            ((EditorActivity)this.getActivity()).createNewFileWithContent(this.mFile,
                    editText.getText().toString());
            // Dismissal happens only after the hand-off succeeds.
            this.dismiss();
        }

    }

    private class EditorActionListener implements OnEditorActionListener {
        private EditorActionListener() {
        }

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other action ids are ignored but still consumed, because the method returns true.
            if(actionId == 2) {
                EditorSaveAsDialog.this.saveAs(EditorSaveAsDialog.this.fileName);
            }

            return true;
        }
    }
}
