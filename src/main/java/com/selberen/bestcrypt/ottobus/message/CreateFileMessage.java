/*
 * Event carrying a newly created file, its parent folder and whether it was made from a template.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CreateFileMessage {

    private IFile createdFile;
    private boolean hasTemplate;
    private IFile parent;

    /**
     * hasTemplate is the last argument, after the parent.
     */
    public CreateFileMessage(IFile createdFile, IFile parent, boolean hasTemplate) {
        this.createdFile = createdFile;
        this.hasTemplate = hasTemplate;
        this.parent = parent;
    }

    public IFile getCreatedFile() {
        return createdFile;
    }

    public boolean hasTemplate() {
        return hasTemplate;
    }

    public IFile getParent() {
        return parent;
    }

}
