/*
 * Carries the outcome of a busy check: the storage, the password to use with it and its status. It
 * is Parcelable so it can cross parcel boundaries. Only the storage's file is written, and on
 * restore the storage is looked up again by that file's URI. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package com.selberen.bestcrypt.ottobus.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.storagetask.StorageStatus;

public class CheckBusyMessage implements Parcelable {

    private String password;
    private IStorage storage;
    private StorageStatus status;

    public CheckBusyMessage(IStorage storage, String password, StorageStatus status) {
        this.password = password;
        this.status = status;
        this.storage = storage;
    }

    public String getPassword() {
        return password;
    }

    public StorageStatus getStatus() {
        return status;
    }

    public IStorage getStorage() {
        return storage;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(password);
        parcel.writeParcelable(status, i);
        parcel.writeParcelable(storage.getStorageFile(), i);
    }

    public static final Creator<CheckBusyMessage> CREATOR = new Parcelable.Creator<CheckBusyMessage>() {

        public CheckBusyMessage createFromParcel(Parcel parcel) {
            return new CheckBusyMessage(parcel);
        }

        public CheckBusyMessage[] newArray(int size) {
            return new CheckBusyMessage[size];
        }
    };

    private CheckBusyMessage(Parcel parcel) {
        password = parcel.readString();
        status = parcel.readParcelable(StorageStatus.class.getClassLoader());
        IFile storageFile = parcel.readParcelable(IFile.class.getClassLoader());
        // The storage is rebuilt by a URI lookup rather than deserialised, so the result depends
        // on what Storages holds when the message is restored.
        storage = Storages.getStorage(storageFile.getUri());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
