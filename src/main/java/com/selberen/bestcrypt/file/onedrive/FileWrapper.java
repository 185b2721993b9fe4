/*
 * Parcels the hashes and MIME type of a OneDrive File. writeToParcel writes a nested HashesWrapper
 * and then the MIME string, and the Parcel constructor reads them back in that order into a new
 * File, leaving its other fields unset.
 */
package com.selberen.bestcrypt.file.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.onedrive.sdk.extensions.File;

public class FileWrapper implements Parcelable {

    public File file;

    public FileWrapper(File entry) {
        this.file = entry;
    }

    public static final Creator<FileWrapper> CREATOR = new Creator<FileWrapper>() {
        public FileWrapper createFromParcel(Parcel in) {
            return new FileWrapper(in);
        }

        public FileWrapper[] newArray(int size) {
            return new FileWrapper[size];
        }
    };

    public FileWrapper(Parcel source) {
        file = new File();
        // A null hashes was written as a null Parcelable, so readParcelable gives null here and
        // hashes stays null.
        HashesWrapper hashesWrapper = source.readParcelable(HashesWrapper.class.getClassLoader());
        file.hashes = hashesWrapper == null ? null : (hashesWrapper.getEntry());
        file.mimeType = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The hashes are written before the MIME type because the constructor reads them in that
        // order.
        dest.writeParcelable(
                file.hashes == null ? null : new HashesWrapper(file.hashes),
                flags
        );
        dest.writeString(file.mimeType);
    }

    public File getEntry() {
        return file;
    }
}
