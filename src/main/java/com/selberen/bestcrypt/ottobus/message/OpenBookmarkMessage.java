/*
 * Holds one restored IFile that is passed in at construction and returned unchanged by
 * getRestoredPathFile. No setter exists, so it stays fixed.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class OpenBookmarkMessage {
    private IFile restoredPathFile;

    public OpenBookmarkMessage(IFile restoredPathFile) {
        this.restoredPathFile = restoredPathFile;
    }

    public IFile getRestoredPathFile() {
        return restoredPathFile;
    }
}
