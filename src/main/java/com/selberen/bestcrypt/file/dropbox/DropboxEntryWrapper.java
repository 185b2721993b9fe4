/*
 * Lets Dropbox metadata cross Android Parcel boundaries by writing a small subset of its fields
 * and rebuilding a Metadata object from them. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order: a deleted flag, the name and the path, then for live entries
 * a type code, three longs, a revision and an id. Only fields in that subset survive the round
 * trip.
 */
package com.selberen.bestcrypt.file.dropbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.Date;

public class DropboxEntryWrapper implements Parcelable {
    /**
     * The wrapped metadata; its concrete class decides which fields writeToParcel emits.
     */
    private Metadata mEntry;

    public DropboxEntryWrapper(Metadata entry) {
        mEntry = entry;
    }

    public Metadata getEntry() {
        return mEntry;
    }

    /**
     * Note: it is not a full constructor,
     * some getXXX() will return null or 0
     */
    public DropboxEntryWrapper(Parcel in) {
        // A nonzero byte marks a deleted entry, which carries only a name and a path.
        boolean deleted = in.readByte() != 0;
        String name = in.readString();
        // This holds the display path written by writeToParcel, and it fills both path fields of
        // the rebuilt entry.
        String pathLower = in.readString();

        if(!deleted) {
            int type = in.readInt();
            // Type code 0 means a file and 1 a folder; a negative code rebuilds a plain Metadata
            // without reading any more fields.
            if(type < 0) {
                mEntry = new Metadata(name, pathLower, pathLower, null);
            } else {
                // These four values are read for folders too, where they hold -1 and null, so the
                // reads stay aligned with the writer.
                long clientModified = in.readLong();
                long serverModified = in.readLong();
                long size = in.readLong();
                String rev = in.readString();
                String id = in.readString();
                if(type == 0) {
                    // Only the name, id, both dates, revision, size and paths are restored; the
                    // other fields stay null.
                    mEntry = new FileMetadata(name, id,
                            new Date(clientModified),
                            new Date(serverModified),
                            rev, size, pathLower, pathLower,
                            null, null, null,
                            null, true, null, null, null, null, null);
                } else {
                    mEntry = new FolderMetadata(name, id, pathLower, pathLower, null, null, null, null);
                }
            }
        } else {
            mEntry = new DeletedMetadata(name, pathLower, pathLower, null);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean deleted = mEntry instanceof DeletedMetadata;
        dest.writeByte((byte) (deleted ? 1: 0));
        dest.writeString(mEntry.getName());
        dest.writeString(mEntry.getPathDisplay());
        if(!deleted) {
            // The folder code 1 and the file code 0 must match the checks in the Parcel
            // constructor.
            if (mEntry instanceof FolderMetadata) {
                dest.writeInt(1);
            } else if (mEntry instanceof FileMetadata) {
                dest.writeInt(0);
            }
            if (mEntry instanceof FileMetadata) {
                dest.writeLong(((FileMetadata) mEntry).getClientModified().getTime());
                dest.writeLong(((FileMetadata) mEntry).getServerModified().getTime());
                dest.writeLong(((FileMetadata) mEntry).getSize());
                dest.writeString(((FileMetadata) mEntry).getRev());
            } else {
                // Placeholders for entries that are not files, so the reader consumes the same
                // four values for every type.
                dest.writeLong(-1);
                dest.writeLong(-1);
                dest.writeLong(-1);
                dest.writeString(null);
            }
            // The id comes last, after the revision, which is the order the constructor reads it
            // in.
            if (mEntry instanceof FileMetadata) {
                dest.writeString(((FileMetadata) mEntry).getId());
            } else if (mEntry instanceof FolderMetadata) {
                dest.writeString(((FolderMetadata) mEntry).getId());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild wrappers from parcels through the Parcel constructor.
     */
    public static final Creator<DropboxEntryWrapper> CREATOR = new Creator<DropboxEntryWrapper>() {
        @Override
        public DropboxEntryWrapper createFromParcel(Parcel in) {
            return new DropboxEntryWrapper(in);
        }

        @Override
        public DropboxEntryWrapper[] newArray(int size) {
            return new DropboxEntryWrapper[size];
        }
    };
}
