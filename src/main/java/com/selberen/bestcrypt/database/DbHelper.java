/*
 * Creates the app's SQLite schema on first open and rebuilds it whenever the schema version
 * changes. Both tables use an autoincrement _id key.
 */
package com.selberen.bestcrypt.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database with the "bookmarks" table (also holding last-opened storage paths) and
 * the "existing_storages" table of containers found on the device.
 */
class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bestcrypt.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every saved
     * bookmark and storage entry.
     */
    private static final int DATABASE_VERSION = 1;

    DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // is_directory, in_storage and is_last_path hold flags as INTEGER because SQLite has no
        // boolean column type.
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, nature TEXT, path TEXT, "
                + "is_directory INTEGER, in_storage INTEGER, is_last_path INTEGER, last_modified INTEGER, file_id TEXT)");
        db.execSQL("CREATE TABLE existing_storages (_id INTEGER PRIMARY KEY AUTOINCREMENT, entry_uri TEXT, size INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any older version, discards both tables' rows and recreates them
        // empty through onCreate.
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
        db.execSQL("DROP TABLE IF EXISTS existing_storages");
        onCreate(db);
    }
}
