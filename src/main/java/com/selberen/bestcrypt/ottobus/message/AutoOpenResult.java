/*
 * Holds a set of URIs to be handed out one at a time, along with the storage file and error
 * message of the current step. getUri consumes the set, and clean resets only the per-step fields.
 */
package com.selberen.bestcrypt.ottobus.message;

import android.net.Uri;

import com.selberen.bestcrypt.file.IFile;

import java.util.Iterator;
import java.util.Set;

public class AutoOpenResult {

    private Set<Uri> uris;

    private IFile storageFile;

    private String errorMessage;

    public boolean isEmpty() {
        return uris.isEmpty();
    }

    public AutoOpenResult(Set<Uri> uris) {
        this.uris = uris;
    }

    public IFile getStorageFile() {
        return storageFile;
    }

    public void setStorageFile(IFile storageFile) {
        this.storageFile = storageFile;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Removes and returns one URI per call, so repeated calls drain the caller's set, and it
     * returns null once the set is empty. Which URI comes first depends on the set's iteration
     * order, and the set must support iterator removal.
     */
    public Uri getUri() {
        Iterator<Uri> iterator = uris.iterator();
        if (iterator.hasNext()) {
            Uri uri = iterator.next();
            iterator.remove();
            return uri;
        }
        return null;
    }

    /**
     * The URI set is left untouched, so any remaining URIs are still returned by later getUri
     * calls.
     */
    public void clean() {
        errorMessage = null;
        storageFile = null;
    }

}
