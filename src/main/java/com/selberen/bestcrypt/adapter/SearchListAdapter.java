/*
 * Lists search results with each file's visible path as the second line and a free-space or size
 * summary as the third.
 */
package com.selberen.bestcrypt.adapter;

import android.content.Context;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.util.Utils;

public class SearchListAdapter extends LoaderListAdapter {

    public SearchListAdapter() {
        super();
    }

    @Override
    protected String getSecondaryInfo(Context context, FileHolder fileHolder) {
        return fileHolder.getFile().getVisiblePath();
    }

    @Override
    protected String getTertiaryInfo(Context context, FileHolder holder) {
        // Free space is shown only for a NativeFile that is an open storage, and it is read from
        // the file itself; other directories get an empty line and files get their size.
        if (holder.getFile() instanceof NativeFile && Storages.isFileOpenStorage(holder.getFile().getUri())) {
            long availSize = holder.getFile().getUsableSpace();
            return context.getString(R.string.media_size_available, Utils.getFormattedSize(context, availSize));
        }
        return holder.getFile().isDirectory() ? "" : holder.getFormattedSize(context, false);
    }
}
