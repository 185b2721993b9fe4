package com.selberen.bestcrypt.activity.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Queries a content URI in the background. Unlike the other tasks here, the result is only
 * returned and is never posted to the bus. The cursor is handed on open: its reader closes it.
 */
public class ConvertSchemeContentToFileTask extends AsyncTask<Void, Void, ConvertSchemeContentToFileMessage> {
    private Uri uriWithContentScheme;
    private WeakReference<Context> contextWeak;

    public ConvertSchemeContentToFileTask(Uri u, Context context) {
        uriWithContentScheme = u;
        contextWeak = new WeakReference<>(context);
    }

    @Override
    protected ConvertSchemeContentToFileMessage doInBackground(Void... voids) {
        Context context = contextWeak.get();
        Cursor cursor = null;
        boolean isSecurityExceptionTrowed = false;

        try {
            // When the context is gone, no query runs and the message holds a null cursor with the
            // flag false.
            if(context != null)
            	cursor = context.getContentResolver().query(uriWithContentScheme, null, null, null, null);

        } catch (SecurityException e) {
            e.printStackTrace();
            // A refused query is reported through the flag instead of being thrown, and the cursor
            // stays null.
            isSecurityExceptionTrowed = true;

        }

        return new ConvertSchemeContentToFileMessage(cursor, isSecurityExceptionTrowed);
    }
}
