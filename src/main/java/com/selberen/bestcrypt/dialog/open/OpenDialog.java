/*
 * Password prompt for opening an encrypted storage, shared by subclasses that each decide in
 * open() how the storage is actually opened. Subclasses must set storageFile before the base
 * onCreate runs, because onCreateDialog reads it at once to build the auto-open and read-only
 * checkboxes. OK and the keyboard's Go action run the same chain: empty-password check,
 * open-storage-limit check, open(), dismiss(), then saving the read-only choice to the file's
 * attributes. The auto-open choice is written to the OptionsFragment preferences on both OK and
 * Cancel.
 */
package com.selberen.bestcrypt.dialog.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.fragment.SaveAttributesMultipleTask;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public abstract class OpenDialog extends DarkTitleDialogFragment {

    /**
     * Stays null unless the file is a JavaFile, a SafFile or a mirrored cloud storage, so every
     * reader must check for null.
     */
    protected CheckBox checkBoxReadOnly;
    /**
     * Host activity, set in onAttach and cleared in onDetach; the dialog code uses it without null
     * checks while the dialog is shown.
     */
    protected FileManagerActivity fma;
    protected IFile storageFile;
    private CheckBox checkBox;
    private EditText etPassword;

    /**
     * Whether the URI was in the auto-open list when the dialog was built, so that unchecking the
     * box removes only an entry that existed.
     */
    private boolean isAutoOpenStorage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that is not a FileManagerActivity leaves fma null, and onCreateDialog would
            // then fail on fma.getString.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks for the soft keyboard to be shown at once, so the password can be typed without
        // first tapping the field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout llLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_open_storage, null);

        etPassword = (EditText) llLayout.findViewById(R.id.edit_text);
        etPassword.setHint(R.string.enter_password);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        // The password variation together with the no-suggestions flag keeps the typed text masked
        // and turns off keyboard suggestions for it.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        checkBox = (CheckBox) llLayout.findViewById(R.id.checkbox);
        checkBox.setText(fma.getString(R.string.auto_open));

        if (storageFile instanceof JavaFile || storageFile instanceof SafFile || Storages.isCloudStorageMirrored(storageFile)) {
            checkBoxReadOnly = (CheckBox) llLayout.findViewById(R.id.checkbox_read_only);
            checkBoxReadOnly.setText(fma.getString(R.string.archive_read_only));
            checkBoxReadOnly.setVisibility(View.VISIBLE);
            // Starts from the file's current read-only attribute.
            checkBoxReadOnly.setChecked(storageFile.isReadOnly());

            if (storageFile instanceof SafFileSd) {
                SafFileSd safFileSd = (SafFileSd) storageFile;
                // The result has three states: null is treated like false, so only a definite true
                // locks the box.
                Boolean isSufferedToBugSamsung = Utils.isSufferedToSamsungEncryptionBug(safFileSd);

                // When the file is affected, read-only is forced on and the box is disabled, so
                // the storage cannot be opened for writing from this dialog.
                if (isSufferedToBugSamsung != null && isSufferedToBugSamsung) {
                    checkBoxReadOnly.setChecked(true);
                    checkBoxReadOnly.setEnabled(false);
                    Toast.makeText(fma, R.string.samsung_encryption_bug_suffered_open, Toast.LENGTH_LONG).show();
                }
            }
        }

        isAutoOpenStorage = OptionsFragment.getAutoOpenStorageUris(fma).contains(storageFile.getUri());
        checkBox.setChecked(isAutoOpenStorage);

        Clouds cloud = null;

        if (storageFile instanceof ICloudFile) {
            cloud = ((ICloudFile) storageFile).getCloud();
        }

        // Auto-open is hidden for storages inside a cloud, inside a sync folder, or inside a
        // share; the box still keeps the checked state set above.
        if ((cloud != null && cloud.isInside(storageFile.getUri())) || Storages.isStorageFromSyncFolder(storageFile)) {
            checkBox.setVisibility(View.GONE);
        }

        else if (storageFile instanceof ShareFile && Shares.getInstance().isInside(storageFile.getUri())) {
            checkBox.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fma);

        builder.setTitle(R.string.open_storage)
               .setMessage(getResources().getString(R.string.enter_password_for_storage) + "\n" + storageFile.getName())
               .setView(llLayout)
               .setNegativeButton(R.string.cancel, null)
               .setPositiveButton(R.string.ok, null);

        final AlertDialog dialog = builder.create();

        dialog.setIcon(Utils.getContainerIcon(fma));
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Go on the keyboard runs the same validation and open sequence as OK.
                EditorActionListener editorActionListener = new EditorActionListener();
                etPassword.setOnEditorActionListener(editorActionListener);

                Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                if (okButton != null) {
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The limit check runs, and marks the field, only when a password was
                            // typed.
                            if (!isPasswordEmpty() && areFieldsAppropriate()) {
                                open();

                                // open() reads the checkbox state first; the attribute save that
                                // follows uses the same checkbox value.
                                dismiss();

                                saveReadOnlyChoice();
                            }
                        }
                    });
                }

                Button cancelButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);

                if (cancelButton != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Cancel still stores the auto-open choice, so toggling the box takes
                            // effect even when nothing is opened.
                            fma.showLoading(false, -1);

                            setAutoOpenOption();

                            dismiss();
                        }
                    });
                }
            }
        });

        return dialog;
    }

    private boolean isPasswordEmpty() {
        // Input made only of whitespace counts as empty: for example, three spaces trim to length
        // 0. getPassword still returns the untrimmed text.
        if (etPassword.getText().toString().trim().length() == 0) {
            etPassword.requestFocus();
            etPassword.setError(getString(R.string.empty_password));

            return true;
        }

        return false;
    }

    /**
     * Subclasses call super.open() first. It saves the auto-open choice and, when the box is
     * checked, turns off the first-run dialog option.
     */
    protected void open() {
        setAutoOpenOption();

        if (checkBox.isChecked()) {
            OptionsFragment.setShowFirstRunDialog(fma, false);
        }
    }

    private void setAutoOpenOption() {
        // A checked box adds the URI; an unchecked box removes it only if it was listed when the
        // dialog was built.
        if (checkBox.isChecked()) {
            OptionsFragment.addAutoOpenStorageUri(fma, storageFile.getUri());
        }

        else {
            if (isAutoOpenStorage) {
                OptionsFragment.removeAutoOpenStorageUri(fma, storageFile.getUri());
            }
        }
    }

    protected String getPassword() {
        Editable passwordEditable = etPassword.getText();

        return passwordEditable.toString();
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {

        /**
         * Always returns true, so every editor action is consumed, not only Go.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (!isPasswordEmpty() && areFieldsAppropriate()) {
                    open();

                    dismiss();

                    saveReadOnlyChoice();
                }
            }

            return true;
        }
    }

    private void saveReadOnlyChoice() {
        // Null when the read-only box was never shown; in that case no attributes are saved.
        if (checkBoxReadOnly != null) {
            boolean readOnly = checkBoxReadOnly.isChecked();
            Map<String, Boolean> attributesMap = Utils.getReadOnlyAttributeMap(readOnly, fma);
            ArrayList<IFile> storages = new ArrayList<>(1);
            storages.add(storageFile);
            // The single storage is wrapped in a list because SaveAttributesMultipleTask takes
            // several files; the display-hidden-files option is passed along with it.
            new SaveAttributesMultipleTask(storages, attributesMap, OptionsFragment.getDisplayHiddenFiles(fma)).execute();
        }
    }

    private boolean areFieldsAppropriate() {
        // An error text exists only when the open-storage limit is reached; null means the fields
        // pass.
        String err = (Storages.isMaxOpenStoragesNumberAchieved()) ? getString(R.string.mounted_too_much, 4) : null;

        return !isFieldInappropriate(etPassword, err);
    }

    /**
     * A non-null error is shown on the field and the field gets focus; the method then returns
     * true, which blocks opening.
     */
    private boolean isFieldInappropriate(EditText field, String err) {
        if (err != null) {
            field.requestFocus();
            field.setError(err);

            return true;
        }

        return false;
    }
}
