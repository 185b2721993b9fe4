/*
 * Event carrying loaded text content, the file it came from and whether that file exists. Content
 * may therefore be paired with a non-existent file.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class LoadContentMessage {

    private String content;
    private IFile file;
    private boolean isFileExist;

    public LoadContentMessage(String content, IFile file, boolean isFileExist) {
        this.content = content;
        this.file = file;
        this.isFileExist = isFileExist;
    }

    public String getContent() {
        return content;
    }

    public IFile getFile() {
        return file;
    }

    public boolean isFileExist() {
        return isFileExist;
    }

}
