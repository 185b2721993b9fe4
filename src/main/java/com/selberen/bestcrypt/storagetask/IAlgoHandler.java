/*
 * Gives a progress handler access to the storage its task works on.
 */
package com.selberen.bestcrypt.storagetask;

import com.selberen.bestcrypt.crypt.IStorage;

public interface IAlgoHandler {
    IStorage getStorage();
}
