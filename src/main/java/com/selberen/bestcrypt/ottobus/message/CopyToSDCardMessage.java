/*
 * Immutable event carrying a copied local JavaFile and whether that file came from a storage on a
 * cloud location.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.local.JavaFile;

public class CopyToSDCardMessage {

    private final JavaFile copiedFile;
    private final boolean isFileFromStorageOnCloud;

    /**
     * copiedFile is typed as JavaFile rather than IFile, so only local files can be passed.
     */
    public CopyToSDCardMessage(JavaFile copiedFile, boolean isFileFromStorageOnCloud) {
        this.copiedFile = copiedFile;
        this.isFileFromStorageOnCloud = isFileFromStorageOnCloud;
    }

    public JavaFile getCopiedFile() {
        return copiedFile;
    }

    public boolean isFileFromStorageOnCloud() {
        return isFileFromStorageOnCloud;
    }

}
