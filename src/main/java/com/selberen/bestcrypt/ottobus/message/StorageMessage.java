/*
 * Pairs a folderToOpen IFile with an IStorage, as given to the two-argument constructor, and
 * returns them through getters.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.file.IFile;

public class StorageMessage {
    private IFile folderToOpen;
    private IStorage storage;

    public StorageMessage(IFile folderToOpen, IStorage storage) {
        this.folderToOpen = folderToOpen;
        this.storage = storage;
    }

    public StorageMessage(IFile file, String password, long storageSize) {

    }

    public IFile getFolderToOpen() {
        return folderToOpen;
    }

    public IStorage getStorage() {
        return storage;
    }
}
