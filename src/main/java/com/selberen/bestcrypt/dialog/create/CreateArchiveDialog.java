/*
 * Shows a modal form for naming and password-protecting a new archive in the directory passed in
 * the arguments. The fields are validated in order; once they pass, the target file is checked in
 * the background and the outcome is posted on the shared bus. The positive button and the
 * keyboard's Go action both run the same validation before createStorage. Errors found by the
 * background check come back through showError, which marks the name field. The host must be a
 * FileManagerActivity, because fma is used to inflate the views, build the dialog and read
 * options.
 */
package com.selberen.bestcrypt.dialog.create;

import android.annotation.SuppressLint;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.NameLengthFilter;
import com.selberen.bestcrypt.filter.SpecialCharactersFilter;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CheckFileArchiveExistsMessage;
import com.selberen.bestcrypt.util.Utils;

import java.io.UnsupportedEncodingException;

public class CreateArchiveDialog extends DarkTitleDialogFragment {
  /**
   * Passed to CheckFileStorageExistsTask as the storage size, so no_space_for_storage is returned
   * only when dir has fewer than 1024 usable bytes.
   */
  private static final int MINIMAL_ARCHIVE_SIZE_IN_BYTES = 1024;

  /**
   * Set on attach and cleared on detach; it stays null if the host is not a FileManagerActivity,
   * because the cast failure is swallowed.
   */
  private FileManagerActivity fma;
  private EditText etName;
  private EditText etPassword;
  private EditText etConfirm;
  private IFile dir;
  private boolean isSyncStorage;
  private int synchronizedSizeInMB;


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      fma = (FileManagerActivity) context;
    } catch (ClassCastException e) {
    }
  }

  //This method is deprecated. Use onAttach(android.content.Context) instead.
  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    // onAttach(Context) does not exist below API M, so on those versions this overload is the one
    // that sets fma; the version check skips repeating the cast on newer ones.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      try {
        fma = (FileManagerActivity) context;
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
    // dir must be supplied as a Parcelable IFile under this key; a cloud directory marks the
    // storage as synchronized.
    dir = (IFile) getArguments().getParcelable("org.openintents.extra.DIR_PATH");
    isSyncStorage = dir instanceof ICloudFile;
    // Relies on fma already being set, since the fragment lifecycle runs onAttach before onCreate;
    // the value only fills in the exceed_max_storage_size_sync error text.
    synchronizedSizeInMB = OptionsFragment.getSynchronizedSizeInMB(fma);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Opens the soft keyboard together with the dialog, so the name can be typed at once.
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
    @SuppressLint("InflateParams")
    ScrollView root = (ScrollView) LayoutInflater.from(fma).inflate(R.layout.dialog_new_archive, null);
    etName = (EditText) root.findViewById(R.id.storage_name);
    etPassword = (EditText) root.findViewById(R.id.storage_password);
    etConfirm = (EditText) root.findViewById(R.id.storage_confirm);

    etName.setFilters(new InputFilter[]{
      new SpecialCharactersFilter(etName),
      new NameLengthFilter(etName)
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(fma);
    builder
      .setTitle(R.string.create_new_storage)
      .setView(root)
      .setPositiveButton(R.string.btn_create, null)
      .setNegativeButton(R.string.cancel, null)
      .setIcon(Utils.getContainerIcon(fma));

    AlertDialog dialog = builder.create();
    dialog.setIcon(Utils.getContainerIcon(fma));
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        EditorActionListener editorActionListener = new EditorActionListener();
        etName.setOnEditorActionListener(editorActionListener);
        etPassword.setOnEditorActionListener(editorActionListener);
        etConfirm.setOnEditorActionListener(editorActionListener);

        // getButton only returns the button once the dialog is shown, which is why the click
        // handler is attached inside onShow.
        Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // isAdded guards against clicks arriving after the fragment has left its activity,
              // when fma is null and getString would fail.
              if (isAdded() && areFieldsAppropriate()) {
                InputMethodManager imm = (InputMethodManager) fma.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                createStorage();
              }
            }
          });
        }
      }
    });
    return dialog;
  }

  /**
   * Checks the name, then the password, then the confirmation, stopping at the first failing field
   * so only one error shows. errorMessageId is reused between blocks, so reaching a later block
   * means it is 0.
   */
  private boolean areFieldsAppropriate() {
    int errorMessageId;
    String nameWithExtension = etName.getText().toString().trim();
    if (nameWithExtension.isEmpty()) {
      errorMessageId = R.string.storage_name_empty;
    } else if (nameWithExtension.replace(".", "").trim().length() == 0) {
      errorMessageId = R.string.not_allowed_name;
    } else {
      errorMessageId = 0;
    }
    if (isFieldInappropriate(etName, errorMessageId)) {
      return false;
    }
    String password = etPassword.getText().toString();
    if (password.trim().isEmpty()) {
      errorMessageId = R.string.empty_password;
    } else if (password.length() < IStorage.MIN_PASSWORD_LENGTH) {
      errorMessageId = R.string.short_password;
    } else {
      try {
        // The limit counts UTF-8 bytes, not characters: Cyrillic letters take two bytes each, so
        // such a password reaches the limit at half the character count.
        if (password.getBytes("UTF-8").length > IStorage.MAX_PASSWORD_LENGTH_IN_BYTES) {
          errorMessageId = R.string.long_password;
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    if (isFieldInappropriate(etPassword, errorMessageId)) {
      return false;
    }
    String confirm = etConfirm.getText().toString();
    if (confirm.trim().isEmpty()) {
      errorMessageId = R.string.empty_password_confirmation;
    } else if (!password.equals(confirm)) {
      errorMessageId = R.string.check_password;
    }
    return !isFieldInappropriate(etConfirm, errorMessageId);
  }

  /**
   * Returns true and shows the message on the field, moving focus there, only when errorMessageId
   * is positive.
   */
  private boolean isFieldInappropriate(EditText editText, int errorMessageId) {
    if (errorMessageId > 0) {
      editText.requestFocus();
      // Only this message needs a format argument, the synchronized size limit in MB.
      if (errorMessageId == R.string.exceed_max_storage_size_sync) {
        editText.setError(getString(errorMessageId, synchronizedSizeInMB));
      } else {
        editText.setError(getString(errorMessageId));
      }
      return true;
    } else {
      return false;
    }
  }

  private void createStorage() {
    final String password = etPassword.getText().toString();
    final String name = etName.getText().toString();
    // The archive file is the entered name with .bca appended, resolved inside dir.
    final IFile file = FileFactory.getFile(dir, name + ".bca");
    // Subclassed inline so that the result id, the file and the password captured at click time go
    // onto the bus together once the background check finishes.
    new CheckFileStorageExistsTask(dir, file, MINIMAL_ARCHIVE_SIZE_IN_BYTES) {
      @Override
      protected void onPostExecute(Integer result) {
        OttoBus.INSTANCE.post(new CheckFileArchiveExistsMessage(file, password, result));
      }
    }.execute();
  }

  /**
   * Receives an id from the background check; 0 or less is ignored, and any positive id is shown
   * on the name field.
   */
  public void showError(int messageResId) {
    if (messageResId > 0) {
      isFieldInappropriate(etName, messageResId);
    }
  }

  /**
   * One instance is shared by all three fields.
   */
  private class EditorActionListener implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
      // Validation runs on every editor action, so pressing Next on a field also shows errors, but
      // creation starts only for IME_ACTION_GO.
      if (isAdded() && areFieldsAppropriate() && actionId == EditorInfo.IME_ACTION_GO) {
        createStorage();
      }
      // Returning true consumes the action, so the keyboard's default handling, such as moving
      // focus to the next field, does not run.
      return true;
    }
  }
}
