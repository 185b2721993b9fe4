/*
 * Parcels a OneDrive ItemReference as three strings, drive id, item id and path, and rebuilds a
 * new ItemReference from them. ItemWrapper nests it to carry an item's parent reference.
 */
package com.selberen.bestcrypt.file.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.onedrive.sdk.extensions.ItemReference;

public class ItemReferenceWrapper implements Parcelable {

    private ItemReference itemReference;

    public ItemReferenceWrapper(ItemReference entry) {
        this.itemReference = entry;
    }

    public static final Creator<ItemReferenceWrapper> CREATOR = new Creator<ItemReferenceWrapper>() {
        public ItemReferenceWrapper createFromParcel(Parcel in) {
            return new ItemReferenceWrapper(in);
        }

        public ItemReferenceWrapper[] newArray(int size) {
            return new ItemReferenceWrapper[size];
        }
    };

    public ItemReference getEntry(){
        return itemReference;
    }

    public ItemReferenceWrapper(Parcel source) {
        itemReference = new ItemReference();
        // The strings are read in the order writeToParcel wrote them (driveId, id, path), and any
        // mismatch would shift values into the wrong fields.
        itemReference.driveId = source.readString();
        itemReference.id = source.readString();
        itemReference.path = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemReference.driveId);
        dest.writeString(itemReference.id);
        dest.writeString(itemReference.path);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
