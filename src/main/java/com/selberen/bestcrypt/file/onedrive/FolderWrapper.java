/*
 * Carries a OneDrive Folder's child count through a Parcel as a single int. The Parcel constructor
 * builds a new Folder that holds only that count.
 */
package com.selberen.bestcrypt.file.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.onedrive.sdk.extensions.Folder;

public class FolderWrapper implements Parcelable {

    public Folder folder;

    public FolderWrapper(Folder entry) {
        this.folder = entry;
    }

    public static final Creator<FolderWrapper> CREATOR = new Creator<FolderWrapper>() {
        public FolderWrapper createFromParcel(Parcel in) {
            return new FolderWrapper(in);
        }

        public FolderWrapper[] newArray(int size) {
            return new FolderWrapper[size];
        }
    };

    public FolderWrapper(Parcel source) {
        folder = new Folder();
        // This one readInt must match the single writeInt in writeToParcel, so adding a field
        // means adding it to both sides in the same order.
        folder.childCount = source.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(folder.childCount);
    }

    public Folder getEntry() {
        return folder;
    }
}
