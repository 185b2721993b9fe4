/*
 * Event carrying the DeleteResult of removing empty folders and the folder they were removed from.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.dialog.DeleteResult;
import com.selberen.bestcrypt.file.IFile;

public class DeleteEmptyFoldersMessage {

    private DeleteResult result;
    private IFile parentFolder;

    /**
     * Both references are stored without copies or null checks.
     */
    public DeleteEmptyFoldersMessage(DeleteResult result, IFile parentFolder) {
        this.result = result;
        this.parentFolder = parentFolder;
    }

    public DeleteResult getResult() {
        return result;
    }

    public IFile getParentFolder() {
        return parentFolder;
    }

}
