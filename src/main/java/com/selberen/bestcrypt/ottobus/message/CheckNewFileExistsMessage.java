/*
 * Event reporting whether a new file already exists, together with that file.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CheckNewFileExistsMessage {

    private boolean isExist;
    private IFile newFile;

    /**
     * The flag is the first argument and the file is second; there are no null checks.
     */
    public CheckNewFileExistsMessage(boolean isExist, IFile newFile) {
        this.isExist = isExist;
        this.newFile = newFile;
    }

    public boolean isExist() {
        return isExist;
    }

    public IFile getNewFile() {
        return newFile;
    }

}
