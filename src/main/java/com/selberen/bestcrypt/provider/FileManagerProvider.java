/*
 * Answers content URIs for other apps from IFile objects. getFile picks the file, query reports
 * its display name and size, openFile returns a descriptor from the file itself, and getType asks
 * the app's MimeTypes using the URI path. Writes change nothing: insert returns null, and delete
 * and update return 0. The provider keeps no state of its own.
 */
package com.selberen.bestcrypt.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;

import java.io.FileNotFoundException;

/**
 * Provider behind content://com.selberen.bestcrypt.filemanager/..., the URIs the app hands to other
 * apps (external viewers, shares, templates). A file registered with FileFactory.putMetadata under
 * the URI is served as is; otherwise the file is rebuilt from the URI's nature parameter.
 */
public class FileManagerProvider extends ContentProvider {

    public static final String AUTHORITY = "com.selberen.bestcrypt.filemanager";

    @Override
    public boolean onCreate() {
        return true;
    }

    private IFile getFile(Uri uri) {
        IFile file = FileFactory.getMetadata(uri);
        // A file registered for the URI wins, so one handed out earlier is served exactly as
        // registered; the callers below treat a null result as an unknown URI.
        return file != null ? file : FileFactory.instance(uri, getContext().getContentResolver());
    }

    @Override
    public String getType(Uri uri) {
        // Depends only on the URI path, so no file is built or opened to answer it.
        return ((AppContext) getContext().getApplicationContext()).getMimeTypes().getMimeType(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        IFile file = getFile(uri);
        if (file == null) {
            return null;
        }
        if (projection == null) {
            // A null projection asks for all columns, which here are just the name and the size.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                row.add(file.length());
            } else {
                // Unknown columns get null so the row still has one value per requested column.
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        IFile file = getFile(uri);
        if (file == null) {
            // FileNotFoundException is the type openFile declares, so the client gets the unknown
            // URI as that error.
            throw new FileNotFoundException("Unknown uri: " + uri);
        }
        return file.openFile(mode, getContext().getContentResolver());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
