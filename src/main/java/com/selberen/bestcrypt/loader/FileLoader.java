/*
 * Lists one directory on a loader background thread and returns directories followed by files,
 * each group sorted by the chosen key and direction. Before listing, an SD card or USB directory
 * without granted access, a cloud location without a connection, or a directory on a disconnected
 * share is replaced by the primary storage root. Connectivity is sampled once in the constructor,
 * not at load time. The .nomedia flag from the last load is read through getNoMedia.
 */
package com.selberen.bestcrypt.loader;

import android.content.Context;

import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.comparator.file.FileComparators;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileLoader extends ListLoader<IFile> {
    private boolean noMedia;
    private boolean mDirectoriesOnly;
    private boolean displayHidden;
    private boolean ascending;
    private int sortBy;
    private IFile currentDirectory;
    private boolean isConnectionPresent;
    private boolean isFileOnDisconnectedCloud;

    public FileLoader(Context context, IFile currentDirectory, boolean folderOnly, boolean displayHidden, boolean ascending, int sortBy) {
        super(context);
        this.currentDirectory = currentDirectory;
        this.mDirectoriesOnly = folderOnly;
        this.displayHidden = displayHidden;
        this.ascending = ascending;
        this.sortBy = sortBy;
        this.isConnectionPresent = Connectivity.isConnectionPresent(context);
        this.isFileOnDisconnectedCloud = Clouds.isFileOnDisconnectedCloud(this.currentDirectory, context);
    }

    @Override
    public List<IFile> loadInBackground() {
        try {
            long allDuration = System.currentTimeMillis();

            System.out.println("listFiles has been executed: " + allDuration);

            // The field itself is replaced, so later loads by this loader also list the primary
            // root.
            if ((currentDirectory instanceof SafFileSd) && !SecondaryCards.hasRemovableSdAccess()) {
                currentDirectory = PrimaryStorage.getPrimaryStorageRoot();
            } else if ((currentDirectory instanceof SafFileUsb) && !SecondaryCards.hasUsbFlashAccess()) {
                currentDirectory = PrimaryStorage.getPrimaryStorageRoot();
            } else if (Clouds.hasCloudNature(currentDirectory.getUri()) && (!isConnectionPresent || isFileOnDisconnectedCloud)) {
                currentDirectory = PrimaryStorage.getPrimaryStorageRoot();
            } else if (Shares.isOnDisconnectedShare(currentDirectory, isConnectionPresent)) {
                currentDirectory = PrimaryStorage.getPrimaryStorageRoot();
            }

            IFile[] __files;
            __files = currentDirectory.listFilesWithAttributes();

            // Reset only after a successful listing, so a failed listing keeps the previous flag.
            noMedia = false;
            long scanDuration = System.currentTimeMillis() - allDuration;
            System.out.println("listFiles has been executed: " + scanDuration);

            List<IFile> files = Collections.synchronizedList(new ArrayList<IFile>());
            List<IFile> directories = new ArrayList<IFile>();


            if (__files != null) {
                for (IFile file : __files) {
                    String fileName = file.getName();
                    if (fileName != null) {
                        // Checked before the hidden filter, so a hidden .nomedia entry still sets
                        // the flag; the name match ignores case.
                        if (fileName.equalsIgnoreCase(".nomedia")) {
                            noMedia = true;
                        }
                    } else {
                        // Entries with a null name are skipped entirely.
                        continue;
                    }

                    if (!this.displayHidden && file.isHidden()) {
                        continue;
                    }

                    // Directories are kept even when only folders are wanted; mDirectoriesOnly
                    // drops only plain files.
                    if (file.isDirectory()) {
                        directories.add(file);
                    } else  {
                        if (!mDirectoriesOnly) {
                            files.add(file);
                        }
                    }
                }
            }
            Logger.logV("DIR_DirectoryScanner", "Sorting results...");
            long sortDuration = System.currentTimeMillis() - allDuration - scanDuration;
            System.out.println("Scan has been executed: " + sortDuration);
            Collections.sort(directories, FileComparators.getForDirectory(this.sortBy, this.ascending));
            Collections.sort(files, FileComparators.getForFile(this.sortBy, this.ascending));
            long endSortDuration = System.currentTimeMillis() - allDuration - scanDuration - sortDuration;
            System.out.println("Sort has been executed: " + endSortDuration);
            // Files are appended after the sorted directories in the same list, which is returned.
            directories.addAll(files);
            return directories;
        } catch (Exception e) {
            // Any failure is logged and yields null rather than a partial list.
            Logger.log(e);
            return null;
        }
    }
    public boolean getNoMedia(){
        return noMedia;
    }
}
