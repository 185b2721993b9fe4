/*
 * Moves the CRC32 and SHA-1 hash strings of a OneDrive Hashes through a Parcel, rebuilding a new
 * Hashes from them. FileWrapper nests this wrapper to carry a file's hashes.
 */
package com.selberen.bestcrypt.file.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.onedrive.sdk.extensions.Hashes;

public class HashesWrapper implements Parcelable {

    public Hashes hashes;

    public HashesWrapper(Hashes entry) {
        this.hashes = entry;
    }

    public static final Creator<HashesWrapper> CREATOR = new Creator<HashesWrapper>() {
        public HashesWrapper createFromParcel(Parcel in) {
            return new HashesWrapper(in);
        }

        public HashesWrapper[] newArray(int size) {
            return new HashesWrapper[size];
        }
    };

    public HashesWrapper(Parcel source) {
        hashes = new Hashes();
        hashes.crc32Hash = source.readString();
        hashes.sha1Hash = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // crc32 is written before sha1, the order the Parcel constructor reads them, and swapping
        // either side would put each hash into the other's field.
        dest.writeString(hashes.crc32Hash);
        dest.writeString(hashes.sha1Hash);
    }

    public Hashes getEntry() {
        return hashes;
    }


}
