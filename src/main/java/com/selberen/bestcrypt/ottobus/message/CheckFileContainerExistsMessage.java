/*
 * Event carrying what a receiver needs after a container existence check: the template file, the
 * password, an int message resource id and the requested storage size as a long.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CheckFileContainerExistsMessage {

    private String password;
    private int messageResId;
    private IFile storageFileTemplate;
    private long storageSize;

    /**
     * The constructor takes the size last, and the long type allows sizes beyond the int range.
     */
    public CheckFileContainerExistsMessage(IFile file, String password, int messageResId, long storageSize) {
        this.password = password;
        this.storageFileTemplate = file;
        this.storageSize = storageSize;
        this.messageResId = messageResId;
    }

    public String getPassword() {
        return password;
    }

    public IFile getStorageFileTemplate() {
        return storageFileTemplate;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public int getMessageResId() {
        return messageResId;
    }

}
