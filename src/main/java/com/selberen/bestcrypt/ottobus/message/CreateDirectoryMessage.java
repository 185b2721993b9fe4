/*
 * Event carrying a directory and whether it already existed.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CreateDirectoryMessage {

    private IFile createdDir;
    private boolean isDirectoryAlreadyExist;

    /**
     * The directory reference is stored as given, and the flag lets a receiver tell a new
     * directory from an existing one.
     */
    public CreateDirectoryMessage(IFile createdDir, boolean isDirectoryAlreadyExist) {
        this.createdDir = createdDir;
        this.isDirectoryAlreadyExist = isDirectoryAlreadyExist;
    }

    public IFile getCreatedDir() {
        return createdDir;
    }

    public boolean isDirectoryAlreadyExist() {
        return isDirectoryAlreadyExist;
    }

}
