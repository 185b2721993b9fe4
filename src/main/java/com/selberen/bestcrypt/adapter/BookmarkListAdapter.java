/*
 * Lists bookmarked files in the shared row layout, with each file's visible path as the second
 * text line.
 */
package com.selberen.bestcrypt.adapter;

import android.content.Context;

import com.selberen.bestcrypt.file.FileHolder;

public class BookmarkListAdapter extends LoaderListAdapter {

  @Override
  protected String getSecondaryInfo(Context context, FileHolder fileHolder) {
    return fileHolder.getFile().getVisiblePath();
  }
}
