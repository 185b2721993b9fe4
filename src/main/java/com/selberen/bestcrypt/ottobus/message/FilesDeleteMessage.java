/*
 * Immutable-by-convention event reporting a delete step. It carries a success flag, the lists of
 * incomplete files and files to delete, and the source and paste-target folders.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

import java.util.ArrayList;

public class FilesDeleteMessage {

    private ArrayList<IFile> filesIncomplete;
    private ArrayList<IFile> filesToDelete;
    private IFile folderToPaste;
    private boolean isSuccessful;
    private IFile sourceFolder;

    /**
     * The lists are kept as passed, not copied, so changes made by the sender after posting are
     * seen by receivers. The two IFile folders are adjacent, so their order at call sites matters.
     */
    public FilesDeleteMessage(boolean isSuccessful, ArrayList<IFile> incompleteFiles, ArrayList<IFile> filesToDelete, IFile sourceFolder, IFile folderToPaste) {
        this.filesIncomplete = incompleteFiles;
        this.filesToDelete = filesToDelete;
        this.folderToPaste = folderToPaste;
        this.isSuccessful = isSuccessful;
        this.sourceFolder = sourceFolder;
    }

    public ArrayList<IFile> getFilesIncomplete() {
        return filesIncomplete;
    }

    public ArrayList<IFile> getFilesToDelete() {
        return filesToDelete;
    }

    public IFile getFolderToPaste() {
        return folderToPaste;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public IFile getSourceFolder() {
        return sourceFolder;
    }

}
