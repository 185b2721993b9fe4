/*
 * Asks for the name of a new text file in a directory taken from the fragment arguments, and
 * leaves what to do with that name to a subclass. Confirming works two ways: through the positive
 * button or through an editor action on the text field. Both paths run the same blank-name check,
 * then pass the directory and the typed text to onOkButtonPressed and dismiss. Cancelling finishes
 * the host activity. The real button handler is installed only once the dialog is shown.
 */
package com.selberen.bestcrypt.dialog.texteditor;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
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
import com.selberen.bestcrypt.util.Utils;

public abstract class EditorCreateDialog extends DarkTitleDialogFragment {
    private EditText fileName;
    private IFile mDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must be present and carry the directory under this key. mDir is not
        // checked here and is passed unchanged to onOkButtonPressed.
        this.mDir = (IFile) bundle.getParcelable("org.openintents.extra.DIR_PATH");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateDialog has already run by this point in a DialogFragment, so getDialog() returns
        // the dialog and the keyboard opens together with it.
        getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.dialog_text_input , null);
        this.fileName = (EditText) content.findViewById(R.id.edit_text);
        this.fileName.setHint(getResources().getString(R.string.hint_new_file));

        AlertDialog dialog = new Builder(getActivity())
                .setTitle(R.string.editor_create_new_file)
                .setIcon(R.drawable.ic_action_stub)
                .setMessage(R.string.new_file_name)
                .setView(content)
                .setNegativeButton(17039360, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the whole host activity, not just this dialog.
                        EditorCreateDialog.this.getActivity().finish();
                    }
                })
                .setPositiveButton(17039370, new OnClickListener() {
                    // This no-op listener only makes the builder create the positive button; its
                    // real behaviour is attached in onShow.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(Utils.getTxtFileIcon(getActivity()))
                .create();

        // getButton returns the buttons only after the dialog is shown. Replacing the button's
        // view listener skips AlertDialog's automatic dismiss, so a blank name keeps the dialog
        // open with an error.
        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                EditorActionListener listener = new EditorActionListener();
                fileName.setOnEditorActionListener(listener);

                Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if(b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For example, "   " trims to length 0, so the error is shown and
                            // nothing is created. "a.txt" passes, and the untrimmed text is handed
                            // on.
                            if (!isFileNameEmpty()) {
                                onOkButtonPressed(mDir, fileName.getText().toString());
                                dismiss();
                            }
                        }
                    });
                }
            }
        });
        return dialog;
    }

    /**
     * Receives the directory from the arguments and the raw field text. That text is known to
     * contain at least one non-whitespace character.
     */
    public abstract void onOkButtonPressed(IFile dir, String name);

    /**
     * Returns true for blank text. As a side effect it focuses the field and shows the error, so
     * callers only need to skip their action.
     */
    private boolean isFileNameEmpty() {
        if (fileName.getText().toString().trim().length() == 0) {
            fileName.requestFocus();
            fileName.setError(getString(R.string.name_empty_file));
            return true;
        }

        return false;
    }

    private class EditorActionListener implements OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only action id 2 submits. A valid name closes the dialog, as the button path does.
            if (actionId == 2) {
                if (!isFileNameEmpty()) {
                    onOkButtonPressed(mDir, fileName.getText().toString());
                    dismiss();
                }
            }

            // Returns true for every action id, so the event is consumed even when nothing was
            // submitted.
            return true;
        }
    }
}
