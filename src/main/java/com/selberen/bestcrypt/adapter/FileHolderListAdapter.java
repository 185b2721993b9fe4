/*
 * Binds a directory listing in which files that are currently open storages get an open-container
 * or open-archive icon and a third line with their file system and free space. Other rows show the
 * modification date and the file size. Icons from every branch pass through Utils.setOverlay
 * before they are shown. Free space comes from the map given to setUsableSpaceMap when it has an
 * entry for the file's Uri. Otherwise the storage is asked directly, except for ShareFile entries.
 */
package com.selberen.bestcrypt.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.util.Utils;

import java.util.Map;

public class FileHolderListAdapter extends LoaderListAdapter {

    /**
     * Optional precomputed free space keyed by file Uri; it may stay null, and then
     * getTertiaryInfo queries the storage.
     */
    private Map<Uri, Long> usableSpaceMap;

    public FileHolderListAdapter() {
        super();
    }

    @Override
    protected Drawable getImageDrawable(Context context, FileHolder holder) {
        // The context must implement Themer.Themable or this cast throws ClassCastException; the
        // flag picks the light or the dark icon variant.
        boolean isLight = ((Themer.Themable) context).isLight();
        Drawable image;
        boolean containerExt = Storages.isContainerByExtension(holder.getFile());
        boolean archiveExt = Storages.isArchiveByExtension(holder.getFile());
        // The extension alone never selects an open icon: a container or archive that is not
        // currently open falls through to the base icon.
        if (Storages.isFileOpenStorage(holder.getFile().getUri())) {
            if (containerExt) {
                image = context.getResources().getDrawable(isLight ? R.drawable.bestcrypt_ic_item_container_open : R.drawable.dark_ic_item_container_open);
            }
            else if (archiveExt) {
                image = context.getResources().getDrawable(isLight ? R.drawable.bestcrypt_ic_item_archive_open : R.drawable.dark_ic_item_archive_open);
            }
            else {
                image = super.getImageDrawable(context, holder);
            }
        }
        else {
            image = super.getImageDrawable(context, holder);
        }

        return Utils.setOverlay(holder, image, context);
    }

    @Override
    protected String getSecondaryInfo(Context context, FileHolder fileHolder) {
        return fileHolder.getFormattedModificationDate(context).toString();
    }

    @Override
    protected String getTertiaryInfo(Context context, FileHolder holder) {
        if (Storages.isFileOpenStorage(holder.getFile().getUri())) {
            IStorage storage = Storages.getStorage(holder.getFile().getUri());
            // -1 means unknown and is rendered as N/A; it stays -1 when storage is null, or for a
            // ShareFile with no map entry.
            long availSize = -1;
            if (storage != null) {
                // A map entry takes priority over a live query, so a ShareFile can still show free
                // space when the map supplies it.
                if (usableSpaceMap != null && usableSpaceMap.get(holder.getFile().getUri())!= null) {
                    availSize = usableSpaceMap.get(holder.getFile().getUri());
                }
                else if (!(holder.getFile() instanceof ShareFile)) {
                    availSize = storage.getUsableSpace();
                }
            }
            String fs = storage == null ? "N/A" : storage.getFileSystem(context);
            return new StringBuilder().append(fs).append("\n")
                    .append(context.getString(R.string.media_size_available,
                            availSize >= 0 ? Utils.getFormattedSize(context, availSize) : "N/A"))
                    .toString();
        }

        // Directories get an empty third line rather than a size.
        return holder.getFile().isDirectory() ? "" : holder.getFormattedSize(context, false);
    }

    public void setUsableSpaceMap(Map<Uri, Long> usableSpaceMap) {
        this.usableSpaceMap = usableSpaceMap;
    }
}
