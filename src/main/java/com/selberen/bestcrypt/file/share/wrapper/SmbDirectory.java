/*
 * Wraps one folder path on an SMB share, reached through a shared SmbConnection whose disk share
 * may be reopened on each call. Existence checks, creation, recursive deletion and listing each go
 * to the server. Listing turns raw directory entries into SmbDirectory or SmbFile objects for the
 * same connection.
 */
package com.selberen.bestcrypt.file.share.wrapper;

import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of a share; without a path it is the share root.
 */
public class SmbDirectory extends SmbItem {

    public SmbDirectory(SmbConnection smbConnection) {
        // An empty path stands for the share root.
        super(smbConnection, "");
    }

    public SmbDirectory(SmbConnection smbConnection, String path) {
        super(smbConnection, path);
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isExisting() {
        // The root is reported as existing without asking the server; any other path needs a
        // folderExists round trip.
        return path.isEmpty() || smbConnection.getDiskShare().folderExists(smbPath());
    }

    public void createDirectory() {
        smbConnection.getDiskShare().mkdir(smbPath());
    }

    public void deleteDirectoryRecursively() {
        // The true flag deletes the folder with all its contents, not only an empty one.
        smbConnection.getDiskShare().rmdir(smbPath(), true);
    }

    /**
     * The folder's entries without "." and "..", folders as SmbDirectory and the rest as SmbFile.
     */
    public List<SmbItem> listItems() {
        List<SmbItem> items = new ArrayList<>();
        for (FileIdBothDirectoryInformation info : smbConnection.getDiskShare().list(smbPath())) {
            String name = info.getFileName();
            // Servers return the self and parent entries; skipping them keeps callers from
            // recursing into the same folder or its parent.
            if (".".equals(name) || "..".equals(name)) continue;
            // The directory bit of the attribute mask decides the type; an entry without it, such
            // as a plain file or other non-folder, becomes an SmbFile.
            if ((info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0) {
                items.add(new SmbDirectory(smbConnection, childPath(name)));
            } else {
                items.add(new SmbFile(smbConnection, childPath(name)));
            }
        }
        return items;
    }
}
