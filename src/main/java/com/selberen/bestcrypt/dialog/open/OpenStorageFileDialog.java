/*
 * Opens a storage by passing the file, the password and the read-only choice to the host activity,
 * which checks whether the storage is busy.
 */
package com.selberen.bestcrypt.dialog.open;

import android.os.Bundle;

import com.selberen.bestcrypt.file.IFile;

public class OpenStorageFileDialog extends OpenDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        storageFile = (IFile) getArguments().getParcelable("org.openintents.extra.DIALOG_FILE");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void open() {
        super.open();

        // The read-only flag is false when the checkbox was never shown.
        fma.checkStorageBusy(storageFile, getPassword(), checkBoxReadOnly != null && checkBoxReadOnly.isChecked());
    }
}
