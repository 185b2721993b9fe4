/*
 * Event carrying what a receiver needs after an archive existence check: the template file, the
 * password and an int message resource id.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CheckFileArchiveExistsMessage {

    private String password;
    private IFile storageFileTemplate;
    private int messageResId;

    /**
     * The argument order (file, password, id) differs from the field order, which matters only to
     * callers passing these positionally.
     */
    public CheckFileArchiveExistsMessage(IFile file, String password, int messageResId) {
        this.messageResId = messageResId;
        this.password = password;
        this.storageFileTemplate = file;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public String getPassword() {
        return password;
    }

    public IFile getStorageFileTemplate() {
        return storageFileTemplate;
    }

}
