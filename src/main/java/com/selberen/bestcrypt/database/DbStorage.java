/*
 * Stores two kinds of records in a SQLite database reached through DbHelper: existing_storages
 * rows, each a serialized container URI with its size, and bookmarks rows, each a path with a
 * nature, flags and a modification time. Reads rebuild IFile objects from the serialized URIs. The
 * nature_parameter query value decides whether a row becomes an SAF SD file, an SAF USB file or a
 * FileFactory file, and SD and USB files are dropped while that media is not accessible. The list
 * is then filtered and sorted for callers. The bookmarks table also holds "last path" rows, which
 * updateLastStoragePath looks up by ID, deletes and re-inserts, and which deleteBookmark leaves
 * alone.
 */
package com.selberen.bestcrypt.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.comparator.file.FileComparators;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.util.UriComponents;
import com.selberen.bestcrypt.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbStorage {
    /**
     * Owns the SQLite open helper; each method asks it for a readable or writable database on
     * every call rather than caching one.
     */
    private final DbHelper mDbHelper;

    public DbStorage(Context context) {
        mDbHelper = new DbHelper(context);
    }

    /**
     * Exposes the helper's database so callers can run their own statements outside these methods.
     */
    public SQLiteDatabase getWritableDataBase(){
        return mDbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDataBase(){
        return mDbHelper.getReadableDatabase();
    }

    /** Returns containers found before, as stored in the database; SD and USB ones only when accessible **/
    private Set<IFile> getExistingStorages() {
        SQLiteDatabase sdDB = mDbHelper.getReadableDatabase();
        // Stays null when the table is empty, so callers must check for null as well as for an
        // empty set.
        Set<IFile> result = null;
        Cursor c = null;
        try {
            c = sdDB.query("existing_storages", null, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                result = new HashSet<>(c.getCount());
                // Access to removable media is read once before the loop, so every row in one call
                // is judged by the same answer.
                boolean hasAccessToSd = SecondaryCards.hasRemovableSdAccess();
                boolean hasAccessToUsb = SecondaryCards.hasUsbFlashAccess();
                while (!c.isAfterLast()) {
                    String serialized = c.getString(c.getColumnIndexOrThrow("entry_uri"));
                    Uri uri = UriComponents.getUriFromSerialized(serialized);
                    // Rows whose stored string no longer parses into a URI are skipped without
                    // notice.
                    if (uri != null) {
                        String nature = uri.getQueryParameter("nature_parameter");
                        long length = c.getLong(c.getColumnIndexOrThrow("size"));
                        // USB and SD entries are rebuilt as SAF files from the URI path, last
                        // segment and stored size, and are kept only while that media is
                        // accessible; every other nature goes through FileFactory with the app's
                        // content resolver.
                        switch (nature) {
                            case "com.selberen.bestcrypt.nature.saf.USB_FILE":
                                if (hasAccessToUsb) {
                                    result.add(new SafFileUsb(uri, uri.getPath(), uri.getLastPathSegment(), length));
                                }
                                break;
                            case "com.selberen.bestcrypt.nature.saf.SD_FILE":
                                if (hasAccessToSd) {
                                    result.add(new SafFileSd(uri, uri.getPath(), uri.getLastPathSegment(), length));
                                }
                                break;
                            default:
                                result.add(FileFactory.getFile(uri, AppContext.getContext().getContentResolver()));
                        }
                    }
                    c.moveToNext();
                }
            }
        } finally {
            // The cursor is closed on every path, including when getColumnIndexOrThrow throws for
            // a missing column.
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /** Returns the number of containers stored in the database **/
    public int getExistingContainersNumber() {
        SQLiteDatabase sdDB = mDbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = sdDB.query("existing_storages", null, null, null, null, null, null);
            // Counts every row whether or not its media is accessible now, so this can exceed the
            // size of the set getExistingStorages builds.
            return c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void updateExistingStorages(Collection<IFile> values) {
        SQLiteDatabase sdDB = mDbHelper.getWritableDatabase();
        // The delete and the inserts share one transaction, so if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old rows remain.
        sdDB.beginTransaction();
        try {
            // The whole table is cleared first, so the collection becomes the complete list; an
            // empty collection leaves the table empty.
            sdDB.delete("existing_storages", null, null);
            for (IFile f: values) {
                ContentValues cv = fillExistingStoragesCv(f);
                sdDB.insert("existing_storages", null, cv);
            }
            sdDB.setTransactionSuccessful();
        } finally {
            sdDB.endTransaction();
        }
    }

    public void updateExistingStorages(IFile value) {
        SQLiteDatabase sdDB = mDbHelper.getWritableDatabase();
        sdDB.beginTransaction();
        try {
            // Acts as an upsert keyed by the serialized URI: deleting rows with the same URI
            // before inserting keeps this container from appearing twice, even when its size has
            // changed.
            String serialized = UriComponents.getSerializedUri(value.getUri());
            sdDB.delete("existing_storages",
                    "entry_uri" + "=?",
                    new String[]{serialized});
            ContentValues cv = fillExistingStoragesCv(value);
            sdDB.insert("existing_storages", null, cv);
            sdDB.setTransactionSuccessful();
        } finally {
            sdDB.endTransaction();
        }
    }

    public void deleteExistingStorage(IFile value) {
        SQLiteDatabase sdDB = mDbHelper.getWritableDatabase();
        // Matching relies on the URI serializing exactly as it did when fillExistingStoragesCv
        // stored it.
        String serialized = UriComponents.getSerializedUri(value.getUri());
        sdDB.delete("existing_storages",
                "entry_uri" + "=?",
                new String[]{serialized});
    }

    /**
     * Builds one existing_storages row: the serialized URI that getExistingStorages parses back,
     * and the length it later passes as the size of SAF files.
     */
    private ContentValues fillExistingStoragesCv(IFile value) {
        ContentValues cv = new ContentValues();
        String serialized = UriComponents.getSerializedUri(value.getUri());
        cv.put("entry_uri", serialized);
        cv.put("size", value.length());
        return cv;
    }

    /**
     * Booleans are stored as 1 or 0 because SQLite has no boolean type; the queries in this class
     * compare is_last_path with the strings "1" and "0".
     */
    public static ContentValues fillBookmarkCv(IFile file, String nature,
                                         String path,
                                         boolean inStorage,
                                         boolean isLastStoragePath,
                                         long lastModifiedTime,
                                         boolean isDirectory) {
        ContentValues cv = new ContentValues();
        cv.put("name",          file.getName());
        cv.put("nature",        nature);
        cv.put("path",          path);
        cv.put("is_directory",  isDirectory ? 1 : 0);
        cv.put("in_storage",    inStorage   ? 1 : 0);
        cv.put("is_last_path",  isLastStoragePath? 1 : 0);
        cv.put("last_modified", lastModifiedTime);
        return cv;
    }

    public boolean deleteBookmark(IFile file) {
        SQLiteDatabase sdDB = mDbHelper.getWritableDatabase();
        // Files that open a storage or lie inside one are keyed by their hash path, and all others
        // by their URI path. updateLastStoragePath uses the same rule, so the two methods build
        // matching keys.
        String path = Storages.isFileOpenStorage(file.getUri()) || Storages.isInsideOfStorage(file.getUri())
                ? ((NativeFile) file).getHashPath()
                : file.getUri().getPath();

        // Only ordinary bookmarks (is_last_path 0) are removed, so a storage's last-path row
        // survives deleting a bookmark with the same path.
        int affectedRows = sdDB.delete(
                "bookmarks",
                "path" + "=? AND " +
                "is_last_path" + "=?",
                new String[]{path, "0"});
        return affectedRows > 0;
    }

    /**
     * Removes one row by primary key; the ID comes from getLastStoragePathID.
     */
    private boolean deleteLastStoragePathByID(long id) {
        SQLiteDatabase sdDB = mDbHelper.getWritableDatabase();
        int affectedRows = sdDB.delete(
                "bookmarks",
                "_id" + "=?",
                new String[]{id + ""});
        return affectedRows > 0;
    }

    /**
     * Drops null entries and storages that sit in a sync folder, then sorts with the comparator
     * for the given type and direction; returns an empty list when nothing is stored.
     */
    public List<IFile> getPreviouslyFoundExistingStoragesFromDb(int sortType, boolean ascending){
        Set<IFile> existingStorages = getExistingStorages();
        List<IFile> result = new ArrayList<>();
        if(existingStorages != null && existingStorages.size() > 0){
            for(IFile existingStoragePath : existingStorages){
                if(existingStoragePath != null) {
                    if(!Storages.isStorageFromSyncFolder(existingStoragePath)) {
                        result.add(existingStoragePath);
                    }
                }
            }
            Collections.sort(result, FileComparators.getForFile(sortType, ascending));
        }
        return result;
    }

    /**
     * Scans every last-path bookmark and returns the _id of the first row whose path equals the
     * storage root path or passes Storages.isInsideOf against it. It returns -1 when none matches;
     * for example, root /a/b and a row /a/b yield that row's ID.
     */
    private long getLastStoragePathID(IFile storageFile) {
        String storagePath = ((NativeFile) storageFile).getStorage().getRootNativeFile().getUri().getPath();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("bookmarks", null,
                "is_last_path" + "=?",
                new String[]{"1"}, null, null, null);
            while (c.moveToNext()) {
                String path = c.getString(c.getColumnIndexOrThrow("path"));
                if (path.equals(storagePath) || Storages.isInsideOf(storagePath, path)) {
                    return c.getLong(c.getColumnIndexOrThrow("_id"));
                }
            }
            return -1;
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs the same scan as getLastStoragePathID, but a row must also carry the root's
     * nature_parameter. The matching row is rebuilt into a Uri from its path and nature, and null
     * means no last path is remembered for this storage.
     */
    public Uri getLastStorageUri(IStorage storage){
        Uri storageUri = storage.getRootNativeFile().getUri();
        String storagePath = storageUri.getPath();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("bookmarks", null,
                "is_last_path" + "=?",
                new String[]{"1"}, null, null, null);
            while (c.moveToNext()) {
                String path = c.getString(c.getColumnIndexOrThrow("path"));
                String nature = c.getString(c.getColumnIndexOrThrow("nature"));
                if (nature.equals(storageUri.getQueryParameter("nature_parameter")) &&
                    (path.equals(storagePath) || Storages.isInsideOf(storagePath, path))) {
                    return Utils.buildFromPath(path, nature);
                }
            }
            return null;
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Replaces the remembered last location for the file's storage: the old row is deleted if
     * found, then a new row is inserted with in_storage, is_last_path and is_directory set to 1.
     * Returns true when insert gives a row ID, since SQLiteDatabase.insert returns -1 on failure.
     */
    public boolean updateLastStoragePath(IFile storageFile){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String path = Storages.isFileOpenStorage(storageFile.getUri()) || Storages.isInsideOfStorage(storageFile.getUri())
                ? ((NativeFile) storageFile).getHashPath()
                : storageFile.getUri().getPath();
        String nature = storageFile.getUri().getQueryParameter("nature_parameter");
        long existingID = getLastStoragePathID(((NativeFile) storageFile).getStorage().getRootNativeFile());
        // SQLite row IDs start at 1, so the -1 "not found" result fails this check and nothing is
        // deleted.
        if(existingID > 0){
            deleteLastStoragePathByID(existingID);
        }
        return db.insert("bookmarks",
            null,
            fillBookmarkCv(storageFile,
                nature,
                path,
                true,
                true,
                storageFile.lastModified(),
             true)) >= 0;
    }
}
