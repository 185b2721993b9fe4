/*
 * Carries a Google Drive File through an Android Parcel by writing its id, MIME type, content
 * link, name, extension, first parent, size and modified time, then reading them back in the same
 * order. Missing values use sentinels: an empty string for no parent and -1 for no size or time,
 * so the rebuilt File leaves those fields unset.
 */
package com.selberen.bestcrypt.file.googledrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.util.Arrays;
import java.util.List;

public class GoogleDriveFileWrapper implements Parcelable {
    private File file;

    public GoogleDriveFileWrapper (File file){
        this.file = file;
    }

    public File getFile(){
        return file;
    }

    public GoogleDriveFileWrapper(Parcel in) {
        file = new File();
        file.setId(in.readString());
        file.setMimeType(in.readString());
        file.setWebContentLink(in.readString());
        file.setName(in.readString());
        file.setFileExtension(in.readString());
        // writeToParcel always writes a string here, empty when there is no parent, and only that
        // one parent is restored.
        String parent = in.readString();
        if(parent.length()> 0) {
            file.setParents(Arrays.asList(new String[]{parent}));
        }
        // A negative value means no size was set, while a real size of zero is still kept.
        long buf = in.readLong();
        if(buf>=0) {
            file.setSize(buf);
        }
        buf = in.readLong();
        if(buf>=0) {
            // The modified time travels as epoch milliseconds taken from DateTime.getValue.
            file.setModifiedTime(new DateTime(buf));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file.getId());
        dest.writeString(file.getMimeType());
        dest.writeString(file.getWebContentLink());
        dest.writeString(file.getName());
        dest.writeString(file.getFileExtension());
        List<String> parents = file.getParents();
        // Only the first parent is written, so a list with several parents loses the rest.
        if(parents != null && !parents.isEmpty()) {
            String parent = parents.get(0);
            if(parent != null && parent.length() > 0) {
                dest.writeString(parent);
            } else {
                dest.writeString("");
            }
        } else {
            dest.writeString("");
        }
        dest.writeLong(file.getSize() != null? file.getSize() :-1);
        dest.writeLong(file.getModifiedTime() != null? file.getModifiedTime().getValue() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoogleDriveFileWrapper> CREATOR = new Creator<GoogleDriveFileWrapper>() {
        @Override
        public GoogleDriveFileWrapper createFromParcel(Parcel in) {
            return new GoogleDriveFileWrapper(in);
        }

        @Override
        public GoogleDriveFileWrapper[] newArray(int size) {
            return new GoogleDriveFileWrapper[size];
        }
    };
}
