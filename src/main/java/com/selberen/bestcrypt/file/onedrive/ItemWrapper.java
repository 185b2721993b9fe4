/*
 * Turns a OneDrive Item into a Parcel and back, keeping its id, name, parent reference, deleted
 * marker, file and folder parts, size and last-modified time. writeToParcel writes these in a
 * fixed order, nesting one wrapper class for each of the four object fields. The Parcel
 * constructor reads them in that same order into a new Item. Absent values survive the round trip,
 * with null objects written as null Parcelables and null numbers as -1.
 */
package com.selberen.bestcrypt.file.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.onedrive.sdk.extensions.Item;

import java.util.Date;
import java.util.GregorianCalendar;

public class ItemWrapper implements Parcelable {

    private Item item;

    public ItemWrapper(Item entry) {
        this.item = entry;
    }

    public static final Creator<ItemWrapper> CREATOR = new Creator<ItemWrapper>() {
        public ItemWrapper createFromParcel(Parcel in) {
            return new ItemWrapper(in);
        }

        public ItemWrapper[] newArray(int size) {
            return new ItemWrapper[size];
        }
    };

    public ItemWrapper(Parcel source) {
        item = new Item();
        item.id = source.readString();
        item.name = source.readString();
        // Each nested read returns null when null was written, which leaves that Item field null.
        ItemReferenceWrapper referenceWrapper = source.readParcelable(ItemReferenceWrapper.class.getClassLoader());
        item.parentReference = referenceWrapper == null ? null : (referenceWrapper.getEntry());
        DeletedWrapper deletedWrapper = source.readParcelable(DeletedWrapper.class.getClassLoader());
        item.deleted = deletedWrapper == null ? null : (deletedWrapper.getEntry());
        FileWrapper fileWrapper = source.readParcelable(FileWrapper.class.getClassLoader());
        item.file = fileWrapper == null ? null : (fileWrapper.getEntry());
        FolderWrapper folderWrapper = source.readParcelable(FolderWrapper.class.getClassLoader());
        item.folder = folderWrapper == null ? null : (folderWrapper.getEntry());
        long size = source.readLong();
        // A negative value is the -1 that writeToParcel writes for a null size, so it maps back to
        // null.
        item.size = size < 0 ? null : size;
        long timeInMillis = source.readLong();
        // A time written as -1 for a null date skips this block and leaves lastModifiedDateTime
        // null. A value of 0 or more builds a calendar at that instant, for example 1000 gives one
        // second after the epoch.
        if(timeInMillis >= 0 ){
            item.lastModifiedDateTime = new GregorianCalendar();
            item.lastModifiedDateTime.setTime(new Date(timeInMillis));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(item.id);
        dest.writeString(item.name);

        dest.writeParcelable(item.parentReference == null ? null : new ItemReferenceWrapper(item.parentReference), flags);
        dest.writeParcelable(item.deleted == null ? null : new DeletedWrapper(item.deleted), flags);
        dest.writeParcelable(item.file == null ? null : new FileWrapper(item.file), flags);
        dest.writeParcelable(item.folder == null ? null : new FolderWrapper(item.folder), flags);

        dest.writeLong(item.size == null ? -1 : item.size);
        dest.writeLong(item.lastModifiedDateTime == null ? -1 : item.lastModifiedDateTime.getTimeInMillis());
    }

    public Item getItem(){
        return item;
    }
}
