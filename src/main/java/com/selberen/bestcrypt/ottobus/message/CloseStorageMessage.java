/*
 * Immutable event sent after a storage close attempt. It carries an int result code, the storage
 * file and its parent folder, and flags for whether this was the last task, whether the storage
 * came from a sync folder and whether to leave the cloud or share view.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CloseStorageMessage {

    private final IFile storageFile;
    private final IFile storageParentFolder;
    private final boolean isLastTask;
    private final boolean isStorageFromSyncFolder;
    private final int result;

    private final boolean leaveCloudOrShare;

    /**
     * The int result comes first, followed by two files and three booleans. Swapping the adjacent
     * booleans at a call site compiles but changes the meaning.
     */
    public CloseStorageMessage(int result, IFile storageFile, IFile storageParentFolder, boolean isLastTask, boolean isStorageFromSyncFolder, boolean leaveCloudOrShare) {
        this.isLastTask = isLastTask;
        this.isStorageFromSyncFolder = isStorageFromSyncFolder;
        this.leaveCloudOrShare = leaveCloudOrShare;
        this.result = result;
        this.storageFile = storageFile;
        this.storageParentFolder = storageParentFolder;
    }

    public boolean isLastTask() {
        return isLastTask;
    }

    public boolean isStorageFromSyncFolder() {
        return isStorageFromSyncFolder;
    }

    public int getResult() {
        return result;
    }

    public IFile getStorageFile() {
        return storageFile;
    }

    public IFile getStorageParentFolder() {
        return storageParentFolder;
    }

    public boolean isLeaveCloudOrShare() {
        return leaveCloudOrShare;
    }

}
