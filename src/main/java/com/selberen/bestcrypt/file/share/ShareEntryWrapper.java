/*
 * Lets an SMB file or directory entry cross a Parcel by writing its share title, its path and a
 * directory flag. On the receiving side, the connection is looked up again by title through
 * Shares, and the entry is rebuilt as an SmbFile or SmbDirectory.
 */
package com.selberen.bestcrypt.file.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.selberen.bestcrypt.file.share.wrapper.SmbConnection;
import com.selberen.bestcrypt.file.share.wrapper.SmbDirectory;
import com.selberen.bestcrypt.file.share.wrapper.SmbFile;
import com.selberen.bestcrypt.file.share.wrapper.SmbItem;
import com.selberen.bestcrypt.share.Shares;

public class ShareEntryWrapper implements Parcelable {
	private final SmbItem entry;
	private final String shareTitle;

	public ShareEntryWrapper(final SmbItem entry, final String shareTitle) {
		this.entry = entry;
		this.shareTitle = shareTitle;
	}

	public SmbItem getEntry() {
		return entry;
	}

	/**
	 * Reads fields in the order writeToParcel writes them: title, path, flag. A flag of 0 gives an
	 * SmbFile; any other value gives an SmbDirectory.
	 */
	public ShareEntryWrapper(final Parcel in) {
		shareTitle = in.readString();
		String pathEntry = in.readString();
		int isDirectory = in.readInt();
		// The connection itself is not parceled; the rebuilt entry uses whatever service Shares
		// holds under this title when it is read.
		SmbConnection sambaService = Shares.getInstance().getService(shareTitle);
		if (isDirectory == 0) {
			entry = new SmbFile(sambaService, pathEntry);
		} else {
			entry = new SmbDirectory(sambaService, pathEntry);
		}
	}

	public static final Creator<ShareEntryWrapper> CREATOR = new Creator<ShareEntryWrapper>() {
		@Override
		public ShareEntryWrapper createFromParcel(Parcel in) {
			return new ShareEntryWrapper(in);
		}

		@Override
		public ShareEntryWrapper[] newArray(int size) {
			return new ShareEntryWrapper[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(shareTitle);
		dest.writeString(entry.getPath());
		// Writes 1 for a directory and 0 for a file, matching the check in the Parcel constructor.
		if (entry instanceof SmbDirectory) {
			dest.writeInt(1);
		}
		else if (entry instanceof  SmbFile){
			dest.writeInt(0);
		}
	}
}
