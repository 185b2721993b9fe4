/*
 * Lists files with their location shown relative to named storage groups and, for open storages,
 * used space over total size. Icons follow the same open-container or open-archive choice as the
 * directory listing, and then read-only files get an overlay. The second line rewrites a primary
 * storage, removable SD or USB flash root in the absolute path into a group description. The third
 * line shows the file system plus used space and container file size when the file is an open
 * storage, and otherwise the file size.
 */
package com.selberen.bestcrypt.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.util.Utils;

public class OrphanedListAdapter extends LoaderListAdapter {

    public OrphanedListAdapter() {
        super();
    }

    @Override
    protected Drawable getImageDrawable(Context context, FileHolder holder) {
        // Requires a Themer.Themable context; the cast throws otherwise.
        boolean isLight = ((Themer.Themable) context).isLight();
        boolean containerExt = Storages.isContainerByExtension(holder.getFile());
        boolean archiveExt = Storages.isArchiveByExtension(holder.getFile());

        Drawable image;
        boolean isOpen = Storages.isFileOpenStorage(holder.getFile().getUri());
        boolean isRO = holder.getFile().isReadOnly();

        if (isOpen) {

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

        // The read-only overlay is applied after the icon is chosen, so open and closed storages
        // alike get it.
        if (isRO) {
            image = Utils.overlayReadOnlyImage(context, image);
        }
        return image;
    }

    @Override
    protected String getSecondaryInfo(Context context, FileHolder fileHolder) {
        String visPath = fileHolder.getFile().getVisiblePath();

        // The storage root prefix is swapped for a separator plus a group description, so a path
        // under primary storage starts with the phone group name. The removable SD card root and
        // the USB flash root are each checked when present.
        if (visPath.startsWith(PrimaryStorage.getPrimaryStoragePath())) {
            // String.replace swaps every occurrence of the root string, not just the leading one;
            // e.g. with root /sdcard, /sdcard/docs/a becomes SEPARATOR plus the phone description
            // plus /docs/a.
            visPath = visPath.replace(PrimaryStorage.getPrimaryStoragePath(), IFile.SEPARATOR + NavigationGroups.GROUP_PHONE.getDescription());
        }
        else {
            if (SecondaryCards.isRemovableSdExist()) {
                IFile sdCard = SecondaryCards.getRemovableSd(context);

                if (visPath.startsWith(sdCard.getAbsolutePath())) {
                    visPath = visPath.replace(sdCard.getAbsolutePath(), IFile.SEPARATOR + NavigationGroups.GROUP_SD_CARD.getDescription());
                }
            }
            // The USB check is separate from the SD check, not an else branch, so it tests the
            // path as the SD step left it.
            if (SecondaryCards.isUsbFlashExist()) {
                if (visPath.startsWith(SecondaryCards.getUsbFlash(context).getAbsolutePath())) {
                    visPath = visPath.replace(SecondaryCards.getUsbFlash(context).getAbsolutePath(), IFile.SEPARATOR + NavigationGroups.GROUP_USB_FLASH.getDescription());
                }
            }
        }

        return visPath;
    }

    @Override
    protected String getTertiaryInfo(Context context, FileHolder holder) {
        IFile file = holder.getFile();
        if (Storages.isFileOpenStorage(file.getUri())) {
            // Storage is used without a null check here, so an open-storage Uri must resolve to a
            // storage.
            IStorage storage = Storages.getStorage(file.getUri());
            // A negative used size prints the not-available text; the total is the length of the
            // storage's backing file, giving lines like file system, newline, then used/total such
            // as 12 MB/100 MB.
            long usedSize = storage.getUsedSpace();
            String fs = storage.getFileSystem(context);
            return new StringBuilder().append(fs).append("\n")
                    .append(usedSize >= 0 ? Utils.getFormattedSize(context, usedSize) : context.getString(R.string.not_available))
                    .append("/").append(Utils.getFormattedSize(context, storage.getStorageFile().length()))
                    .toString();
        }
        // Every non-storage entry, directories included, shows the formatted size; there is no
        // empty-line case as in the other adapters.
        return holder.getFormattedSize(context, false);
    }
}
