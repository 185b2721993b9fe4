/*
 * Serves content URIs under its own authority so other apps can read Google Drive files. Both
 * query and openFile check the scheme and authority, pass the URI through
 * Utils.withLastFolderNature, and build a GoogleDriveFile from the result. query turns that file
 * into a one-row metadata cursor, while openFile hands the caller's mode and the content resolver
 * to the file's own openFile. No state is kept beyond the context, and insert, update and delete
 * change nothing.
 */
package com.selberen.bestcrypt.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.googledrive.GoogleDriveFile;
import com.selberen.bestcrypt.util.Utils;

import java.io.FileNotFoundException;

/**
 * Provider for third-party apps, which want to use Google Drive.
 *
 */
public class GoogleDriveFileProvider extends ContentProvider {

    /**
     * Authority of this provider.
     */
    public static final String AUTHORITY = "com.selberen.bestcrypt.googledrivefile";

    @Override
    public boolean onCreate() {
        // No setup is needed here, so returning true lets the provider load; the context is
        // fetched again on each call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if (getContext() != null) {
            // The type is looked up from the whole URI string, scheme and authority included,
            // whereas query uses only the path; without a context no type is reported.
            return ((AppContext)getContext().getApplicationContext()).getMimeTypes().getMimeType(uri.toString());
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes are not supported: update and delete report zero rows and insert returns no URI.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @SuppressWarnings("boxing")
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Any other scheme or authority fails the whole query with an unchecked exception rather
        // than returning an empty cursor.
        if (!uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)
                || !uri.getAuthority().equals(AUTHORITY)) {
            throw new RuntimeException("Unsupported uri scheme");
        }

        // A missing or empty projection falls back to the four columns this provider can fill.
        if (projection == null || projection.length == 0) {
            projection = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE
            };
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder builder = cursor.newRow();

        // get filename information
        String path = uri.getPath();
        // One past the last separator is where the name starts. With no separator, lastIndexOf
        // gives -1 and index becomes 0, so the whole path is the name. For a 13-character path
        // whose last separator is at position 7, index is 8 and the name is the final 5
        // characters.
        int index = path.lastIndexOf(IFile.SEPARATOR_CHAR) + 1;
        // A path ending in a separator leaves index equal to the length, and an empty path gives 0
        // >= 0, so both are rejected as having no name.
        if (index >= path.length()) {
            throw new RuntimeException("No file name specified: " + path);
        }
        String fileName =  index > 0 ? path.substring(index) : path;

        Context context = getContext();
        if (context != null) {
            // be sure nature parameter is set
            // The file is built from the URI, so the nature parameter must be added first.
            // Path and name above are unaffected because only the query part changes.
            uri = Utils.withLastFolderNature(uri, context);

            IFile file;
            try {
                file = new GoogleDriveFile(uri, Boolean.FALSE);
            } catch (IllegalStateException e) {
                // An IllegalStateException from the constructor is shown to the user as a toast,
                // and the query yields null instead of a cursor.
                showToast(R.string.networking_on_main_thread);
                return null;
            }

            // -1 marks an unknown size; only a regular file gets its length, so anything else
            // leaves the SIZE column null.
            long size = -1;
            if (file.isFile()) {
                size = file.length();
            }

            for (String column : projection) {

                switch (column) {
                    case MediaStore.MediaColumns.DATA:
                        builder.add(path);
                        break;
                    case MediaStore.MediaColumns.MIME_TYPE:
                        builder.add(((AppContext)context.getApplicationContext()).getMimeTypes().getMimeType(path));
                        break;
                    case MediaStore.MediaColumns.DISPLAY_NAME:
                        builder.add(fileName);
                        break;
                    case MediaStore.MediaColumns.SIZE:
                        if (size >= 0) {
                            builder.add(size);
                        } else {
                            builder.add(null);
                        }
                        break;
                    default:
                        // Unknown columns still receive null, so every later value stays aligned
                        // with its column in the single row.
                        builder.add(null);
                }
            }
        } else {
            return null;
        }
        return cursor;
    }

    /**
     * Show a toast notification, if context is valid.
     *
     * @param id
     *            ResourceId to the toast text to use.
     */
    private void showToast(int id) {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, id, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        // A foreign URI is reported as the checked FileNotFoundException this method declares, not
        // the RuntimeException that query throws.
        if (!uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)
                || !uri.getAuthority().equals(AUTHORITY)) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        Context context = getContext();
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            // be sure nature parameter is set, as in query
            uri = Utils.withLastFolderNature(uri, context);
            IFile file;
            try {
                // The URI carries the nature parameter here, as in query.
                file = new GoogleDriveFile(uri, Boolean.FALSE);
            } catch (IllegalStateException e) {
                showToast(R.string.networking_on_main_thread);
                return null;
            }
            return file.openFile(mode, resolver);
        }
        // Without a context no file can be built, so no descriptor is returned.
        return null;
    }

}
