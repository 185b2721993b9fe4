/*
 * Runs off the main thread to build a storage for a file, set its channel's read-only mode and
 * read its status. onPostExecute then posts a CheckBusyMessage with the storage, password and
 * status through OttoBus. The status field carries the result from doInBackground to
 * onPostExecute.
 */
package com.selberen.bestcrypt.ottobus.asynctask;

import android.os.AsyncTask;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CheckBusyMessage;
import com.selberen.bestcrypt.storagetask.StorageStatus;

public class CheckBusyTask extends AsyncTask<Void, Void, IStorage> {

    private StorageStatus status;

    private IFile file;

    private String password;

    private boolean isReadOnly;

    public CheckBusyTask(IFile file, String password, boolean isReadOnly) {
        this.file = file;
        this.password = password;
        this.isReadOnly = isReadOnly;
    }

    @Override
    protected IStorage doInBackground(Void... voids) {
        IStorage storage = null;
        // A cloud mirror takes priority, and the storage is built from the mirror plus the
        // original file. Otherwise a storage is made only if the file exists, and null is posted
        // if it does not.
        IFile cloudFile = Storages.getCloudStorageMirror(file);
        if (cloudFile != null) {
            storage = new Storage(cloudFile, file);
        } else if (file.exists()) {
            storage = new Storage(file);
        }
        if (storage != null) {
            SeekableByteChannel channel = storage.getChannel();
            if (channel != null) {
                // The read-only flag is set before getStatus is called, so the status reflects the
                // requested mode. The status stays null when there is no storage or channel, so
                // receivers must expect a null status.
                channel.setReadOnly(isReadOnly);
                status = storage.getStatus();
            }
        }
        return storage;
    }

    @Override
    protected void onPostExecute(IStorage storage) {
        OttoBus.INSTANCE.post(new CheckBusyMessage(storage, password, status));
    }

}
