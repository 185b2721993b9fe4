/*
 * Shows a modal form for a new encrypted container's name, size in MB, password and confirmation
 * in the directory from the arguments. Each field is validated in order, then
 * CheckFileStorageExistsTask runs with the requested size as the space that must be free. Its
 * outcome is posted on the shared bus together with the file, password and size, and later errors
 * return through showError. Size limits depend on whether the directory is a cloud directory and
 * on the unlimited-size option. The displayed minimum and maximum come from string resources
 * parsed in onCreate.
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
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.filter.NameLengthFilter;
import com.selberen.bestcrypt.filter.SpecialCharactersFilter;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CheckFileContainerExistsMessage;
import com.selberen.bestcrypt.util.Utils;

import java.io.UnsupportedEncodingException;

public class CreateContainerDialog extends DarkTitleDialogFragment {
  private FileManagerActivity fma;
  private EditText etName;
  private EditText etSize;
  private EditText etPassword;
  private EditText etConfirm;
  private IFile dir;
  private boolean isSyncStorage;
  /**
   * Upper size limit in MB for containers in a cloud directory, read from the options.
   */
  private int synchronizedSizeInMB;
  /**
   * Parsed from string resources in onCreate and used for the hint and error texts; the validation
   * itself compares against IStorage constants.
   */
  private int minStorageSizeInMB;
  private int maxStorageSizeInMB;


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A failed cast leaves fma null, so the dialog can only be used from a FileManagerActivity.
    try {
      fma = (FileManagerActivity) context;
    } catch (ClassCastException e) {
    }
  }

  //This method is deprecated. Use onAttach(android.content.Context) instead.
  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    // Below API M only this overload is called, so it is the one that sets fma on those versions.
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
    dir = (IFile) getArguments().getParcelable("org.openintents.extra.DIR_PATH");
    isSyncStorage = dir instanceof ICloudFile;
    synchronizedSizeInMB = OptionsFragment.getSynchronizedSizeInMB(fma);
    // parseInt throws NumberFormatException if these resources are not plain integers.
    minStorageSizeInMB = Integer.parseInt(getString(R.string.min_storage_size));
    maxStorageSizeInMB = Integer.parseInt(getString(R.string.max_storage_size));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Opens the soft keyboard together with the dialog.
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
    ScrollView root = (ScrollView) LayoutInflater.from(fma).inflate(R.layout.dialog_new_storage, null);
    etName = (EditText) root.findViewById(R.id.storage_name);
    etSize = (EditText) root.findViewById(R.id.storage_size);
    etPassword = (EditText) root.findViewById(R.id.storage_password);
    etConfirm = (EditText) root.findViewById(R.id.storage_confirm);

    String sizeHint;
    // The hint follows the same precedence as validation: the cloud limit first, then no maximum
    // when unlimited size is on, otherwise the fixed range.
    if (isSyncStorage) {
      sizeHint = getString(R.string.hint_storage_size_sync, minStorageSizeInMB, synchronizedSizeInMB);
    } else if (OptionsFragment.isUnlimitedStorageSize(fma)) {
      sizeHint = getString(R.string.hint_storage_size_unlimited, minStorageSizeInMB);
    } else {
      sizeHint = getString(R.string.hint_storage_size, minStorageSizeInMB, maxStorageSizeInMB);
    }
    etSize.setHint(sizeHint);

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
        etSize.setOnEditorActionListener(editorActionListener);
        etPassword.setOnEditorActionListener(editorActionListener);
        etConfirm.setOnEditorActionListener(editorActionListener);

        Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Nothing happens while the fragment is detached, because fma would be null and
              // getString would fail.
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
   * Validates name, size, password and confirmation in that order and stops at the first field in
   * error, so only one error is shown at a time.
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
    String field = etSize.getText().toString().trim();
    // Twelve digits keep the later shift from overflowing a long: 999999999999 << 20 is about
    // 1.05e18, below Long.MAX_VALUE at about 9.22e18, while thirteen nines would wrap.
    long sizeLengthMax = 12;
    if (field.length() > sizeLengthMax) {
      errorMessageId = R.string.exceed_max_storage_size;
    } else {
      // Megabytes become bytes by shifting left 20 bits; for example, 10 becomes 10485760. An
      // empty field counts as 0 bytes and goes through the same checks.
      long sizeInBytes = field.isEmpty() ? 0 : Long.parseLong(field) << 20;
      // Minimum container size is 5 MB
      if (sizeInBytes < IStorage.MIN_STORAGE_SIZE) {
        errorMessageId = R.string.storage_too_small;
      } else if (isSyncStorage && sizeInBytes > (long) synchronizedSizeInMB << 20) {
        errorMessageId = R.string.exceed_max_storage_size_sync;
      } else if (isSyncStorage && sizeInBytes >= PrimaryStorage.getPrimaryStorageRoot().getUsableSpace()) {
        errorMessageId = R.string.sync_space_not_enough;
      } else if (sizeInBytes > IStorage.MAX_STORAGE_SIZE && !OptionsFragment.isUnlimitedStorageSize(fma)) {
        errorMessageId = R.string.exceed_max_storage_size;
      }
    }
    // When no size rule matched, errorMessageId still holds the 0 left by the name check.
    if (isFieldInappropriate(etSize, errorMessageId)) {
      return false;
    }
    String password = etPassword.getText().toString();
    if (password.trim().isEmpty()) {
      errorMessageId = R.string.empty_password;
    } else if (password.length() < IStorage.MIN_PASSWORD_LENGTH) {
      errorMessageId = R.string.short_password;
    } else {
      try {
        // Counts UTF-8 bytes rather than characters, so non-Latin passwords reach the limit with
        // fewer characters.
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
   * Size messages take their limit as a format argument: the minimum and maximum as their raw
   * resource strings, and the cloud limit as the integer read in onCreate.
   */
  private boolean isFieldInappropriate(EditText editText, int errorMessageId) {
    if (errorMessageId > 0) {
      editText.requestFocus();
      if (errorMessageId == R.string.storage_too_small) {
        editText.setError(getString(errorMessageId, getString(R.string.min_storage_size)));
      } else if (errorMessageId == R.string.exceed_max_storage_size_sync) {
        editText.setError(getString(errorMessageId, synchronizedSizeInMB));
      } else if (errorMessageId == R.string.exceed_max_storage_size) {
        editText.setError(getString(errorMessageId, getString(R.string.max_storage_size)));
      } else {
        editText.setError(getString(errorMessageId));
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Recomputes the size the same way areFieldsAppropriate does, so both must change together; the
   * file name gets .jbc appended.
   */
  private void createStorage() {
    final String password = etPassword.getText().toString();
    final String name = etName.getText().toString();
    String field = etSize.getText().toString().trim();
    final long storageSize = field.isEmpty() ? 0 : Long.parseLong(field) << 20;
    final IFile file = FileFactory.getFile(dir, name + ".jbc");
    // The requested size becomes the free-space requirement, so no_space_for_storage comes back
    // when dir has fewer usable bytes than that.
    new CheckFileStorageExistsTask(dir, file, storageSize) {
      @Override
      protected void onPostExecute(Integer result) {
        // Unlike the archive dialog, this message also carries the size in bytes.
        OttoBus.INSTANCE.post(new CheckFileContainerExistsMessage(file, password, result, storageSize));
      }
    }.execute();
  }

  public void showError(int messageResId) {
    // The space error belongs to the size field; every other positive id, such as storage_exists,
    // is shown on the name field.
    if (messageResId == R.string.no_space_for_storage) {
      isFieldInappropriate(etSize, messageResId);
    } else if (messageResId > 0) {
      isFieldInappropriate(etName, messageResId);
    }
  }

  private class EditorActionListener implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
      // Any editor action triggers validation and shows errors, but only IME_ACTION_GO starts
      // creation; returning true consumes the action.
      if (isAdded() && areFieldsAppropriate() && actionId == EditorInfo.IME_ACTION_GO) {
        createStorage();
      }
      return true;
    }
  }
}
