/*
 * Event telling a receiver whether every storage was closed when the exit task finished.
 */
package com.selberen.bestcrypt.ottobus.message;

public class ExitTaskMessage {

    private boolean areAllStoragesClosed;

    public ExitTaskMessage(boolean areAllStoragesClosed) {
        this.areAllStoragesClosed = areAllStoragesClosed;
    }

    public boolean areAllStoragesClosed() {
        return areAllStoragesClosed;
    }

}
