/*
 * Event object for a completed action, carrying the destination folder passed at construction.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class ActionSuccessfulMessage {

   private IFile toFolder;

    public ActionSuccessfulMessage(IFile toFolder) {
        this.toFolder = toFolder;
    }

    public IFile getToFolder() {
        return toFolder;
    }

}
