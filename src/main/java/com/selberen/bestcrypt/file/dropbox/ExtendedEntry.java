package com.selberen.bestcrypt.file.dropbox;

import com.dropbox.client2.DropboxAPI;

/**
 * Mutable holder for a DropboxAPI.Entry's metadata. The no-arg constructor leaves every field at
 * null, 0 or false.
 */
public class ExtendedEntry {
	public ExtendedEntry() {
	}

    /**
     * Copies each listed field by plain assignment, so object fields refer to the same values as
     * the Entry's.
     */
    public ExtendedEntry(DropboxAPI.Entry entry) {
        bytes = entry.bytes;
        hash = entry.hash;
        icon = entry.icon;
        // isDir is a Boolean, so a default-constructed entry holds null here, not false.
        isDir = entry.isDir;
        modified = entry.modified;
        clientMtime = entry.clientMtime;
        path = entry.path;
        root = entry.root;
        size = entry.size;
        mimeType = entry.mimeType;
        rev = entry.rev;
        thumbExists = entry.thumbExists;
        isDeleted = entry.isDeleted;
    }

	/** Size of the file in bytes. */
	public long bytes;

	/** Hash of directory contents. */
	public String hash;

	/** Name of the icon to display for this entry. */
	public String icon;

	/** Whether the entry represents a directory. */
	public Boolean isDir;

	/** For files, the modification time set by the client when the file was added. */
	public String clientMtime;

	/** Path of the entry. */
	public String path;

	/** Last modification time of the entry. */
	public String modified;

	/** Root the file is associated with. */
	public String root;

	/** Human-readable size of the file. */
	public String size;

	/** The mime type of the file or null if mime type was not identified */
	public String mimeType;

	/** Version of this entry. */
	public String rev;

	/** Whether a thumbnail exists for this file. */
	public boolean thumbExists;

	/** Whether the entry represents a deleted file or folder. */
	public boolean isDeleted;
}
