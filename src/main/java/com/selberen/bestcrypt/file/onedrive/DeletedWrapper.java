/*
 * Lets a OneDrive Deleted record pass through an Android Parcel. writeToParcel writes only its
 * state string, and the Parcel constructor builds a new Deleted from that string, so any other
 * field comes back unset.
 */
package com.selberen.bestcrypt.file.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.onedrive.sdk.extensions.Deleted;

public class DeletedWrapper implements Parcelable {

    public Deleted deleted;

    public DeletedWrapper(Deleted entry) {
        this.deleted = entry;
    }

    public static final Creator<DeletedWrapper> CREATOR = new Creator<DeletedWrapper>() {
        public DeletedWrapper createFromParcel(Parcel in) {
            return new DeletedWrapper(in);
        }

        public DeletedWrapper[] newArray(int size) {
            return new DeletedWrapper[size];
        }
    };

    public DeletedWrapper(Parcel source) {
        deleted = new Deleted();
        deleted.state = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the single write that matches the one readString in the Parcel constructor, and
        // deleted must be non-null when it runs.
        dest.writeString(deleted.state);
    }

    public Deleted getEntry() {
        return deleted;
    }
}
