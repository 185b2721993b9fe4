/*
 * Opens a storage through an IStorage object. A storage already registered for the file's URI is
 * reused; otherwise a new Storage wraps the file. The read-only choice is applied to its channel
 * before the host checks whether the storage is busy.
 */
package com.selberen.bestcrypt.dialog.open;

import android.os.Bundle;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;

public class OpenStorageDialog extends OpenDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so storageFile is ready when the base class builds the
        // dialog.
        storageFile = (IFile) getArguments().getParcelable("org.openintents.extra.DIALOG_FILE");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void open() {
        super.open();

        IStorage storage = Storages.getStorage(storageFile.getUri());

        if (storage == null) {
            storage = new Storage(storageFile);
        }

        SeekableByteChannel channel = storage.getChannel();

        // Only a writable channel is changed; a channel that is already read-only stays read-only
        // even when the box is unchecked.
        if (checkBoxReadOnly != null && channel != null && !channel.isReadOnly()) {
            channel.setReadOnly(checkBoxReadOnly.isChecked());
        }

        fma.checkStorageBusyMod(storage, getPassword());
    }
}
