/*
 * Immutable event describing a change to a new current directory. It carries flags for whether
 * that directory exists, whether it was identified as a storage by extension, whether it lies on a
 * disconnected remote, and whether animation should be forced off.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class ChangeDirectoryMessage {

    private final IFile newCurrentDir;
    private final boolean isNewDirectoryExist;
    private final boolean isStorageByExtension;
    private final boolean isFileOnDisconnectedRemote;
    private final boolean forceNoAnim;

    /**
     * Callers pass four adjacent booleans, so swapping any two compiles silently but changes the
     * meaning. forceNoAnim is last here even though it is assigned before
     * isFileOnDisconnectedRemote.
     */
    public ChangeDirectoryMessage(IFile newCurrentDir, boolean isNewDirectoryExist, boolean isStorageByExtension, boolean isFileOnDisconnectedRemote, boolean forceNoAnim) {
        this.newCurrentDir = newCurrentDir;
        this.isNewDirectoryExist = isNewDirectoryExist;
        this.isStorageByExtension = isStorageByExtension;
        this.forceNoAnim = forceNoAnim;
        this.isFileOnDisconnectedRemote = isFileOnDisconnectedRemote;
    }

    public IFile getNewCurrentDir() {
        return newCurrentDir;
    }

    public boolean isNewDirectoryExist() {
        return isNewDirectoryExist;
    }

    public boolean isStorageByExtension() {
        return isStorageByExtension;
    }

    public boolean isForceNoAnim() {
        return forceNoAnim;
    }

    public boolean isFileOnDisconnectedRemote() {
        return isFileOnDisconnectedRemote;
    }
}
