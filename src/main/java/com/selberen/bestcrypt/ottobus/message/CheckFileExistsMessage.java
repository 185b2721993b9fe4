/*
 * Event for a file-name clash, carrying the template file, a file that already exists and the name
 * being checked.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class CheckFileExistsMessage {

    private CharSequence fileName;
    private IFile fileTemplate;
    private IFile fileExistingInLowerCase;

    /**
     * The existingFile argument is stored as fileExistingInLowerCase and returned by
     * getFileExistingInLowerCase.
     */
    public CheckFileExistsMessage(IFile template, IFile existingFile, CharSequence fileName) {
        this.fileTemplate = template;
        this.fileExistingInLowerCase = existingFile;
        this.fileName = fileName;
    }

    public IFile getFileTemplate() {
        return fileTemplate;
    }

    public CharSequence getFileName() {
        return fileName;
    }

    public IFile getFileExistingInLowerCase() {
        return fileExistingInLowerCase;
    }

}
