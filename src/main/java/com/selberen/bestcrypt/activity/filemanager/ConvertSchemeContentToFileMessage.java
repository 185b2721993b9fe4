/*
 * Result holder for a content URI query: the cursor, which is null when the context was gone or
 * the query was refused, plus a flag set when a SecurityException was caught.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.database.Cursor;

public class ConvertSchemeContentToFileMessage {
    private Cursor cursor;
    private boolean isSecurityExceptionTrowed;
    private String toastMessage;

    public ConvertSchemeContentToFileMessage(Cursor cursor, boolean isSecurityExceptionTrowed) {
        this.cursor = cursor;
        this.isSecurityExceptionTrowed = isSecurityExceptionTrowed;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean isSecurityExceptionTrowed() {
        return isSecurityExceptionTrowed;
    }
}
