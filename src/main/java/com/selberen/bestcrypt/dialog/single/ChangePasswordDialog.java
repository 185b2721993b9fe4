/*
 * Collects the old password and a new one typed twice, validates them field by field, then hands
 * the change to a ChangePasswordTask. The target file arrives in the fragment arguments, and the
 * FileManagerActivity host supplies the context for inflation, icons and the task. The positive
 * button and the keyboard's Go action both run the same checks in areFieldsAppropriate. Only when
 * every check passes is the task started and the dialog dismissed. Any failure marks the offending
 * field with an error and leaves the dialog open.
 */
package com.selberen.bestcrypt.dialog.single;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.util.Utils;

import java.io.UnsupportedEncodingException;

public class ChangePasswordDialog extends DarkTitleDialogFragment {

    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etNewPasswordRepeat;
    /**
     * Host activity from onAttach; the cast failure is ignored, so it is null for any other host.
     * It is cleared on detach.
     */
    private FileManagerActivity fma;
    private IFile file;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fma = (FileManagerActivity) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT >= 23) return;

        try {
            fma = (FileManagerActivity) activity;
        } catch (ClassCastException ignored) {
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

        // The file whose password is changed, read from the arguments under this key; the caller
        // must put it there.
        file = getArguments().getParcelable("org.openintents.extra.DIR_PATH");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private Dialog createDialog() {

        ScrollView passwordChangeView = (ScrollView)LayoutInflater.from(fma).inflate(R.layout.dialog_change_password, null);

        etOldPassword = (EditText) passwordChangeView.findViewById(R.id.password_old);
        etNewPassword = (EditText) passwordChangeView.findViewById(R.id.password_new);
        etNewPasswordRepeat = (EditText) passwordChangeView.findViewById(R.id.password_new_repeat);

        AlertDialog.Builder builder = new AlertDialog.Builder(fma);
        // The positive button gets a null listener here and a real one in onShow. A listener set
        // directly on the Button replaces AlertDialog's default handler, which would dismiss the
        // dialog even when validation fails.
        builder.setTitle(R.string.change_password).setView(passwordChangeView)
                .setPositiveButton(R.string.btn_change,null)
                .setNegativeButton(R.string.cancel,null)
                .setIcon(Utils.getContainerIcon(fma));

        AlertDialog dialog = builder.create();
        dialog.setIcon(Utils.getContainerIcon(fma));

        // Keeps an outside tap from discarding typed passwords.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                EditorActionListener listener = new EditorActionListener();

                etOldPassword.setOnEditorActionListener(listener);
                etNewPassword.setOnEditorActionListener(listener);
                etNewPasswordRepeat.setOnEditorActionListener(listener);

                // Buttons exist only after the dialog is shown, which is why this wiring happens
                // in the show listener.
                Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                if(positive != null) {
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (areFieldsAppropriate()) {
                                // Hides the keyboard before the dialog goes away; the window token
                                // is taken from the old password field.
                                InputMethodManager imm = (InputMethodManager) fma.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(etOldPassword.getWindowToken(), 0);

                                changePassword();
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    /**
     * Checks the three fields in order and stops at the first failing one, so only one error is
     * shown at a time. errorId can only be nonzero after a failing check, which returns at once.
     * Each later field therefore starts from zero.
     */
    private boolean areFieldsAppropriate() {
        int errorId = 0;

        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        String newPasswordRepeat = etNewPasswordRepeat.getText().toString();

        if (oldPassword.trim().isEmpty()) {
            errorId = R.string.empty_password;
        }
        if (isFieldInappropriate(etOldPassword, errorId)) {
            return false;
        }

        if (newPassword.trim().isEmpty()) {
            errorId = R.string.empty_password;
        } else if (newPassword.length() < IStorage.MIN_PASSWORD_LENGTH) {
            errorId = R.string.short_password;
        } else if (oldPassword.equals(newPassword)) {
            errorId = R.string.check_password_for_change;
        } else {
            try {
                if (newPassword.getBytes("UTF-8").length > IStorage.MAX_PASSWORD_LENGTH_IN_BYTES) {
                    errorId = R.string.long_password;
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the platform, so this branch is not expected to
                // run.
                e.printStackTrace();
            }
        }
        if (isFieldInappropriate(etNewPassword, errorId)) {
            return false;
        }

        // The repeat is compared with the untrimmed new password, so extra spaces on either side
        // count as a mismatch.
        if (newPasswordRepeat.trim().isEmpty()) {
            errorId = R.string.empty_password_confirmation;
        } else if (!newPassword.equals(newPasswordRepeat)) {
            errorId = R.string.check_password;
        }
        return !(isFieldInappropriate(etNewPasswordRepeat, errorId));
    }

    /**
     * Zero means no error. A nonzero string resource id focuses the field and shows that message
     * on it.
     */
    private boolean isFieldInappropriate(EditText editText,int errorId){
        if (errorId > 0) {
            editText.requestFocus();
            editText.setError(getString(errorId));
            return true;
        }
        return false;
    }

    private void changePassword(){

        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();

        // Reads the fields again rather than trusting earlier values, then dismisses at once; the
        // result arrives later as a ChangePasswordMessage on the bus.
        ChangePasswordTask passwordTask = new ChangePasswordTask(file, oldPassword, newPassword, fma);
        passwordTask.execute();
        dismiss();
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            // Validation runs for every editor action, so errors appear even when the action is
            // not Go, but only Go starts the change. Returning true consumes every action.
            if ((areFieldsAppropriate())&&(actionId == EditorInfo.IME_ACTION_GO)){
                changePassword();
            }
            return true;
        }
    }
}
