/*
 * Serves a single SQLite table named bookmarks through Android's ContentProvider interface, and
 * adds static helpers that read and write it through a ContentResolver. onCreate builds a
 * DbStorage, opens the writable database, and publishes the DbStorage in a static field.
 * deleteBookmark, updateLastStoragePath and getLastOpenStorageFolder use that field, so they work
 * only after onCreate has run. Rows are keyed by nature and path. Files inside a storage are saved
 * under a hash path and later rebuilt by the owning IStorage; other files are rebuilt through
 * FileFactory, with cloud and share files restoring their saved id. Writes call notifyChange so
 * that cursors registered on the provider re-query.
 */
package com.selberen.bestcrypt.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.database.DbStorage;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing BaseColumns makes _ID available unqualified; it serves as the row id column and the
 * default sort.
 */
public class BookmarkProvider extends ContentProvider implements BaseColumns {
    // ==========================================================================
    // Constants
    // ==========================================================================
    private static final String PROVIDER_NAME = "com.selberen.bestcrypt.bookmarks";
    /**
     * This is the bare authority URI with no path, which the matcher maps to BOOKMARKS. insert
     * appends row ids to it, and every static helper queries it.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://"+ PROVIDER_NAME);

    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String BOOKMARKS_MIMETYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.selberen.bestcrypt.bookmark";
    private static final String BOOKMARK_MIMETYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.selberen.bestcrypt.bookmark";

    private SQLiteDatabase db;
    /**
     * This field is static and set in onCreate, so it is null until the provider is created. It is
     * shared by all static helpers, and a later onCreate replaces it.
     */
    private static DbStorage mDbStorage;

// ==========================================================================
// Static initializer
// ==========================================================================
    static {
        uriMatcher.addURI(PROVIDER_NAME, null, BOOKMARKS);
        uriMatcher.addURI(PROVIDER_NAME, "#", BOOKMARK_ID);
    }

// ==========================================================================
// Methods
// ==========================================================================
    public synchronized static DbStorage getDbStorage() {
        return mDbStorage;
    }

    @Override public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                return BOOKMARKS_MIMETYPE;
            case BOOKMARK_ID:
                return BOOKMARK_MIMETYPE;
            default:
                // Only the two matched shapes have a MIME type; any other URI is rejected.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override public boolean onCreate() {
        mDbStorage = new DbStorage(getContext());
        db = mDbStorage.getWritableDataBase();
        // Returning false when no database could be opened reports a failed start to the platform.
        return db != null;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("bookmarks");

        switch (uriMatcher.match(uri)) {
        case BOOKMARK_ID:
            // The "#" pattern guarantees a numeric segment, so concatenating it into the where
            // clause yields _id = <digits>.
            qb.appendWhere(_ID +" = "+ uri.getPathSegments().get(0));
        // BOOKMARK_ID has no break and falls through here, so single-row queries share the same
        // query call, narrowed by the appended where clause.
        default:
            // If no sort order is specified use the default
            if (sortOrder == null || sortOrder.equals("")) {
                // With no sort order given, rows come back in ascending row id order.
                sortOrder = _ID;
            }

            // Apply the query to the underlying database.
            Cursor c = qb.query(db,   projection,	selection,
                    selectionArgs, null, null, sortOrder);
            // Register the contexts ContentResolver to be notified if
            // the cursor result set changes.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }

    }

    /**
     * Removes rows and returns how many were removed.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case BOOKMARKS:
            count = db.delete("bookmarks", selection, selectionArgs);
            break;
        case BOOKMARK_ID:
            String id = uri.getPathSegments().get(0);
            // The id test is ANDed with the caller's selection wrapped in parentheses, so an OR
            // inside it cannot reach other rows. For example, id 5 with selection "a=1 OR b=2"
            // becomes "_id = 5 AND (a=1 OR b=2)".
            count = db.delete("bookmarks", _ID +" = "+ id +
                    (!TextUtils.isEmpty(selection) ? " AND ("+ selection +")" : ""),
                    selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri );
        }

        // Observers are notified only when at least one row was actually removed.
        if(count > 0) {
            notify(uri, getContext());
        }
        return count;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // The URI is not matched here, so every insert goes into the bookmarks table.
        // SQLiteDatabase.insert returns -1 on failure, which the rowId check below rejects.
        long rowId = db.insert("bookmarks", "", values);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            notify(newUri, getContext());
            return newUri;
        }
        // Reached only when the insert returned no positive row id.
        throw new SQLException("Failed to insert row into "+ uri);
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
        case BOOKMARKS:
            count = db.update("bookmarks", values,
                    selection, selectionArgs);
            break;
        case BOOKMARK_ID:
            // This builds the same parenthesized id-and-selection clause as delete, so a caller's
            // selection cannot widen the update past the addressed row.
            count = db.update("bookmarks", values, _ID +" = "+
                    uri.getPathSegments().get(0) + (!TextUtils.isEmpty(selection) ?
                    " AND ("+ selection +")" : ""), selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI "+ uri);
        }

        // Unlike delete, this notifies observers whether or not any row changed.
        notify(uri, getContext());
        return count;
    }

// static useful wrappers

    public static boolean exists(IFile file, ContentResolver contentResolver) {
        // Reports whether a bookmark row exists for the file. It builds the same nature and path
        // key that saveBookmark writes, so a saved file is found again.
        boolean isInStorage = Storages.isInsideOfStorage(file.getUri());
        boolean isFileStorage = Storages.isFileOpenStorage(file.getUri());

        // The nature comes from the file URI's nature_parameter query parameter.
        String nature = file.getUri().getQueryParameter("nature_parameter");
        String path = file.getAbsolutePath();
        // A NativeFile inside a storage or an open file storage is keyed by its hash path rather
        // than its absolute path.
        if ((file instanceof NativeFile) && (isFileStorage || isInStorage)) {
            path = ((NativeFile)file).getHashPath();
        }

        String selection = "nature=? AND path=? AND is_last_path=?";
        // The "0" argument excludes rows flagged as is_last_path, so only plain bookmarks count.
        String[] args = new String[] { nature, path, "0" };
        String[] projection = new String[] { _ID };

        ContentResolver cr = contentResolver;
        // The query goes through the resolver, so it reaches the query method above with the bare
        // URI.
        Cursor cursor = query(projection, selection, args,  null, cr);
        if(cursor != null) {
            boolean exists = cursor.moveToFirst();
            cursor.close();
            return exists;
        }
        // A null cursor is treated as "not bookmarked".
        return false;
    }

    /**
     * Inserts a bookmark row only when none exists for the same nature and path. It returns true
     * only when a new row was inserted; an existing row or a null cursor gives false.
     */
    public static boolean saveBookmark(IFile file, ContentResolver contentResolver) {
        boolean isInStorage = Storages.isInsideOfStorage(file.getUri());
        boolean isFileStorage = Storages.isFileOpenStorage(file.getUri());

        String nature = file.getUri().getQueryParameter("nature_parameter");
        String path = file.getAbsolutePath();
        if ((file instanceof NativeFile) && (isFileStorage || isInStorage)) {
            path = ((NativeFile)file).getHashPath();
        }

        String selection = "nature=? AND path=? AND is_last_path=?";
        String[] args = new String[] { nature, path, "0" };
        String[] projection = new String[] { _ID };

        ContentResolver cr = contentResolver;
        Cursor cursor = query(projection, selection, args,  null, cr);
        if (cursor != null) {
            boolean exists = cursor.moveToFirst();
            if(!exists) {
                // The in_storage value passed here is the same storage test that chose the hash
                // path, which is how getAllBookmarks later knows to restore the file through a
                // storage.
                ContentValues cv = DbStorage.fillBookmarkCv(file, nature, path, isFileStorage || isInStorage, false, file.lastModified(), file.isDirectory());
                String id = null;
                if (file instanceof ICloudFile) {
                    id = ((ICloudFile) file).getId();
                } else if (file instanceof SafFile) {
                    // The nested checks guard a null metadata object and a null metadata URI
                    // before calling toString, leaving id null in either case.
                    id = ((SafFile) file).getMetaData() == null ? null : ((SafFile) file).getMetaData().getUri() == null ? null : ((SafFile) file).getMetaData().getUri().toString();
                }
                // The file_id column is filled only when an id was found, so plain local files
                // leave it unset.
                if (id != null) {
                    cv.put("file_id", id);
                }
                Uri uri = cr.insert(CONTENT_URI, cv);
                // The cursor is closed on both branches before returning.
                cursor.close();
                return uri != null;
            } else {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Reads every row, skips is_last_path rows, rebuilds each file, drops nulls and duplicates,
     * and wraps the result in FileHolders.
     */
    public static List<FileHolder> getAllBookmarks(Context context) {
        List<IFile> files = new ArrayList<>();
        Cursor cursor = query(null,  null, null, null, context.getContentResolver());
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    // A nonzero is_last_path marks a row that is not a bookmark.
                    boolean isLastPath = cursor.getInt(cursor.getColumnIndexOrThrow("is_last_path")) > 0;
                    if (isLastPath) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so
                        // skipped rows still advance the cursor.
                        continue;
                    }
                    boolean isInsideStorage = cursor.getInt(cursor.getColumnIndexOrThrow("in_storage")) > 0;
                    String nature = cursor.getString(cursor.getColumnIndexOrThrow("nature"));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                    // The stored path and nature are turned back into a URI that carries the
                    // nature as its query parameter.
                    Uri uri = Utils.buildFromPath(path, nature);
                    IFile file;
                    if (isInsideStorage) {
                        IStorage storage = Storages.getStorageToWhomUriBelongs(uri);
                        // Storage rows depend on a matching IStorage. When none is found the file
                        // becomes null and is dropped below.
                        file = storage != null ? storage.restoreFileByHashedUri(uri) : null;
                    } else {
                        boolean isDir = cursor.getInt(cursor.getColumnIndexOrThrow("is_directory")) > 0;
                        String id = cursor.getString(cursor.getColumnIndexOrThrow("file_id"));
                        file = getBookedFile(uri, isDir, id, context);
                    }
                    // Duplicates are detected with IFile.equals through contains, which makes the
                    // check quadratic in the number of rows.
                    if (file != null && !files.contains(file)) {
                        files.add(file);
                    }
                }
                while(cursor.moveToNext()==true);
            }
            cursor.close();
        }

        List<FileHolder> holders = new ArrayList<>(files.size());
        for(IFile file: files) {
            holders.add(new FileHolder(file, context));
        }

        return holders;
    }

    /**
     * Works like the Context overload, but also restores last_modified on each rebuilt file, drops
     * files whose name is null, and returns plain IFiles.
     */
    public static List<IFile> getAllBookmarks(ContentResolver contentResolver) {
        List<IFile> files = new ArrayList<>();
        Cursor cursor = query(null, null, null, null, contentResolver);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    boolean isLastPath = cursor.getInt(cursor.getColumnIndexOrThrow("is_last_path")) > 0;
                    if (isLastPath) {
                        continue;
                    }
                    boolean isInsideStorage = cursor.getInt(cursor.getColumnIndexOrThrow("in_storage")) > 0;
                    String nature = cursor.getString(cursor.getColumnIndexOrThrow("nature"));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                    long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified"));
                    Uri uri = Utils.buildFromPath(path, nature);
                    IFile file;
                    if (isInsideStorage) {
                        IStorage storage = Storages.getStorageToWhomUriBelongs(uri);
                        file = storage != null ? storage.restoreFileByHashedUri(uri) : null;
                    } else {
                        boolean isDir = cursor.getInt(cursor.getColumnIndexOrThrow("is_directory")) > 0;
                        String id = cursor.getString(cursor.getColumnIndexOrThrow("file_id"));
                        // This overload passes lastModified so the rebuilt file can be stamped
                        // with the stored time.
                        file = getBookedFile(uri, isDir, id, lastModified, contentResolver);
                    }
                    if (file != null && file.getName() != null && !files.contains(file)) {
                        files.add(file);
                    }
                }
                while(cursor.moveToNext()==true);
            }
            cursor.close();
        }
        return files;
    }

    /**
     * Returns null for SD or USB SAF natures whose root is currently absent; otherwise it builds a
     * file or directory through FileFactory.
     */
    private static IFile getBookedFile(Uri uri, boolean isDir, String id, Context context) {
        String nature = uri.getQueryParameter("nature_parameter");
        if ("com.selberen.bestcrypt.nature.saf.SD_FILE".equals(nature) && !SafFileSd.isRootExist()) {
            return null;
        }
        if ("com.selberen.bestcrypt.nature.saf.USB_FILE".equals(nature) && !SafFileUsb.isRootExist()) {
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        // If FileFactory returns null, both instanceof tests below are false, so null passes
        // straight through to the caller.
        IFile file = isDir ? FileFactory.getDirectory(uri, cr) : FileFactory.getFile(uri, cr);
        Clouds cloud = file instanceof ICloudFile ? ((ICloudFile)file).getCloud() : null;
        // The saved id is restored only for cloud files at or under their cloud root, and for
        // share files at a share root or inside a share.
        if (cloud != null && (cloud.isCloud(uri) || cloud.isInside(uri))) {
            ((ICloudFile)file).restoreBooked(id, isDir);
        } else if (file instanceof ShareFile && (Shares.getInstance().isShareRoot(file) || Shares.getInstance().isInside(uri))) {
            ((ShareFile)file).restoreBooked(id, isDir);
        }
        return file;
    }

    private static IFile getBookedFile(Uri uri, boolean isDir, String id, long lastModified, ContentResolver cr) {
        String nature = uri.getQueryParameter("nature_parameter");
        if ("com.selberen.bestcrypt.nature.saf.SD_FILE".equals(nature) && !SafFileSd.isRootExist()) {
            return null;
        }
        if ("com.selberen.bestcrypt.nature.saf.USB_FILE".equals(nature) && !SafFileUsb.isRootExist()) {
            return null;
        }
        IFile file = isDir ? FileFactory.getDirectory(uri, cr) : FileFactory.getFile(uri, cr);
        // This null check is needed here because setLastModified below dereferences the file.
        if (file == null) {
            return null;
        }
        Clouds cloud = file instanceof ICloudFile ? ((ICloudFile)file).getCloud() : null;
        if (cloud != null && (cloud.isCloud(uri) || cloud.isInside(uri))) {
            ((ICloudFile)file).restoreBooked(id, isDir);
        } else if (file instanceof ShareFile && (Shares.getInstance().isShareRoot(file) || Shares.getInstance().isInside(uri))) {
            ((ShareFile)file).restoreBooked(id, isDir);
        }
        // This overwrites the file's modification time with the value stored at save time.
        file.setLastModified(lastModified);
        return file;
    }

    /**
     * Deletes directly through the static DbStorage, bypassing the provider's delete method, and
     * then notifies on the file's own URI when DbStorage reports success. Calling it before
     * onCreate fails because mDbStorage is still null.
     */
    public static void deleteBookmark(IFile file, ContentResolver cr) {
        if (mDbStorage.deleteBookmark(file)) {
            notify(file.getUri(), cr);
        }
    }

    public static void updateLastStoragePath(IFile file, ContentResolver cr) {
        // Delegates to the DbStorage published by onCreate.
        BookmarkProvider.getDbStorage().updateLastStoragePath(file);
    }

    public static IFile getLastOpenStorageFolder(IStorage storage) {
        // Returns null when DbStorage has no stored URI for this storage; otherwise the storage
        // rebuilds the folder from the hashed URI.
        Uri uri = BookmarkProvider.getDbStorage().getLastStorageUri(storage);
        return uri == null ? null : storage.restoreFileByHashedUri(uri);
    }

    public static Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder, ContentResolver cr) {
        // Every static read helper passes through here, against the bare authority URI.
        return cr.query(CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * This is the overload used inside the provider. It resolves the ContentResolver from the
     * context and prints any exception, so a write that already succeeded still returns its
     * result.
     */
    private static void notify(Uri uri, final Context context) {
        try {
            notify(uri, context.getContentResolver());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void notify(Uri uri, final ContentResolver cr) {
        // Notify all observers
        try {
            // A null observer means every registered observer is notified, including those on
            // ancestor URIs that watch descendants.
            cr.notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
