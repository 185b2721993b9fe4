/*
 * Event carrying one success flag from a check that files were deleted.
 */
package com.selberen.bestcrypt.ottobus.message;

public class FilesDeletedCheckMessage {

    private boolean isSuccessful;

    public FilesDeletedCheckMessage(boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

}
