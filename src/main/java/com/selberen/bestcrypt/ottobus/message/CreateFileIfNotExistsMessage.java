/*
 * Event sent after ensuring a file exists, carrying the created file, the target file, text
 * content and whether to close on save.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CreateFileIfNotExistsMessage {

    private boolean closeOnSave;
    private String content;
    private IFile createdFile;
    private IFile file;

    /**
     * The two IFile parameters have the same type, so swapping createdFile and file compiles
     * silently.
     */
    public CreateFileIfNotExistsMessage(IFile createdFile, IFile file, String content, boolean closeOnSave) {
        this.closeOnSave = closeOnSave;
        this.content = content;
        this.createdFile = createdFile;
        this.file = file;
    }

    public boolean isCloseOnSave() {
        return closeOnSave;
    }

    public String getContent() {
        return content;
    }

    public IFile getCreatedFile() {
        return createdFile;
    }

    public IFile getFile() {
        return file;
    }

}
