/*
 * Carries a list of IFiles with an uploaded state and a refresh flag, all stored as given by the
 * constructor.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

import java.util.List;

public class SaveAttributesMultipleMessage {
    /**
     * This is a boxed Boolean, so besides true and false it may hold null, and unboxing a null
     * value throws NullPointerException.
     */
    private Boolean isUploaded;
    private boolean isRefreshNeeded;
    /**
     * The list is stored by reference, so changes made through the caller's list show up here.
     */
    private List<IFile> files;

    public SaveAttributesMultipleMessage(List<IFile> files, Boolean isUploaded, boolean isRefresh) {
        this.isUploaded = isUploaded;
        this.files = files;
        this.isRefreshNeeded = isRefresh;
    }

    public List<IFile> getFiles() {
        return files;
    }

    public Boolean isUploaded() {
        return isUploaded;
    }

    public boolean isRefreshNeeded() {
        return isRefreshNeeded;
    }
}
