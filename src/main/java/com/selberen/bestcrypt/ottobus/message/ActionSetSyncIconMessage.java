/*
 * Event object carrying one file reference, which is set at construction and returned unchanged by
 * its getter.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class ActionSetSyncIconMessage {

    private IFile iconFile;

    public ActionSetSyncIconMessage(IFile iconFile) {
        this.iconFile = iconFile;
    }

    public IFile getIconFile() {
        return iconFile;
    }

}
