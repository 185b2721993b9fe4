/*
 * Loads every bookmark through the content resolver of the constructing context, on the loader's
 * background thread.
 */
package com.selberen.bestcrypt.loader;

import android.content.ContentResolver;
import android.content.Context;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.provider.BookmarkProvider;

import java.util.List;

public class BookmarkLoader extends ListLoader<IFile> {
    private ContentResolver resolver;

    public BookmarkLoader(Context context) {
        super(context);
        // Taken once here so loadInBackground needs no context.
        resolver = context.getContentResolver();
    }

    @Override
    public List<IFile> loadInBackground() {
        return BookmarkProvider.getAllBookmarks(resolver);
    }
}
