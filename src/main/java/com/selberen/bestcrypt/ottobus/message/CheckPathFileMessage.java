/*
 * Event reporting whether a path file exists, together with that file.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CheckPathFileMessage {

    private boolean isPathFileExist;
    private IFile pathFile;

    /**
     * The flag comes first, and the file argument is stored as pathFile.
     */
    public CheckPathFileMessage(boolean isPathFileExist, IFile file) {
        this.isPathFileExist = isPathFileExist;
        this.pathFile = file;
    }

    public boolean isPathFileExist() {
        return isPathFileExist;
    }

    public IFile getPathFile() {
        return pathFile;
    }

}
