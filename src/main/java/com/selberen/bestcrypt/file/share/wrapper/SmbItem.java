/*
 * Holds a share item's normalised slash path and its connection, turns that path into the
 * backslash form smbj sends, and renames the item in place. The constructor fixes the path once,
 * and getName, smbPath, childPath and renameTo all read it. Subclasses say whether the item is a
 * folder and whether it exists; renameTo asks isDirectory before it opens the entry.
 */
package com.selberen.bestcrypt.file.share.wrapper;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskEntry;

import java.util.EnumSet;

/**
 * A file or folder of a share, named by its path relative to the share root ("dir/a.bin"; the
 * root itself is ""). Leading separators are dropped and backslashes read as slashes.
 */
public abstract class SmbItem {

    protected final SmbConnection smbConnection;
    protected final String path;

    protected SmbItem(SmbConnection smbConnection, String path) {
        this.smbConnection = smbConnection;
        // Null gives the root. For example "\dir\a.bin\" becomes "/dir/a.bin/" here and
        // "dir/a.bin" after the two loops.
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        this.path = p;
    }

    public SmbConnection getSmbConnection() {
        return smbConnection;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        // lastIndexOf gives -1 for a top-level item, so the whole path is the name; the root
        // yields "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The path as smbj sends it. */
    protected String smbPath() {
        return path.replace('/', '\\');
    }

    protected String childPath(String name) {
        return path.isEmpty() ? name : path + "/" + name;
    }

    public abstract boolean isDirectory();

    public abstract boolean isExisting();

    /**
     * Renames the item inside its folder.
     */
    public void renameTo(String newName, boolean replaceIfExist) {
        // Keeps the trailing slash, so renaming "dir/a.bin" to "b.bin" targets "dir/b.bin", and a
        // top-level item gets just the new name.
        String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
        EnumSet<SMB2CreateOptions> options = EnumSet.of(isDirectory() ? SMB2CreateOptions.FILE_DIRECTORY_FILE : SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
        // DELETE access is requested for the rename, and FILE_OPEN fails rather than create a
        // missing item.
        DiskEntry entry = smbConnection.getDiskShare().open(smbPath(), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_WRITE), null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE),
                SMB2CreateDisposition.FILE_OPEN, options);
        try {
            entry.rename((parent + newName).replace('/', '\\'), replaceIfExist);
        } finally {
            entry.close();
        }
    }
}
