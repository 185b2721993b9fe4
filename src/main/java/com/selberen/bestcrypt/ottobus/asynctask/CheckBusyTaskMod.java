/*
 * Follows the same flow as CheckBusyTask but starts from an existing storage. The constructor
 * swaps in a storage backed by a cloud mirror when one exists. doInBackground reads the status if
 * a channel is available, and onPostExecute posts a CheckBusyMessage through OttoBus. The
 * channel's read-only mode is left unchanged here.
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

public class CheckBusyTaskMod extends AsyncTask<Void, Void, IStorage> {

    private IStorage storage;
    private StorageStatus status;
    private String password;

    /**
     * The mirror lookup runs in the constructor, on the thread that creates the task, and storage
     * must be non-null or getStorageFile throws.
     */
    public CheckBusyTaskMod(IStorage storage, String password) {
        IFile implFile = storage.getStorageFile();
        this.password = password;
        IFile cloudFile = Storages.getCloudStorageMirror(implFile);
        if (cloudFile != null) {
            this.storage = new Storage(cloudFile, implFile);
        } else {
            this.storage = storage;
        }
    }

    @Override
    protected IStorage doInBackground(Void... voids) {
        if (storage != null) {
            SeekableByteChannel channel = storage.getChannel();
            if (channel != null) {
                // Without a channel the status stays null in the posted message.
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
