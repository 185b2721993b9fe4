/*
 * Event carrying the one file whose view should be refreshed.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class FileRefreshMessage {

    private IFile file;

    public FileRefreshMessage(IFile file) {
        this.file = file;
    }

    public IFile getFile() {
        return file;
    }

}
