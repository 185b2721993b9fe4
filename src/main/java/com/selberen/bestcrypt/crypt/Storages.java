/*
 * Tracks which encrypted storages (containers and archives) are open, answers path questions
 * against them, and closes them. The open storages live in one shared concurrent map keyed by
 * storage file, filled through addToOpenStorages and emptied through the remove and close methods.
 * Most queries walk that map and match a path either against the storage file itself or, for a
 * mirrored storage, against its copy location on the cloud. Closing goes through
 * beforeCloseStorage, which cleans decrypted copies, caches, bookmarks and copy jobs, and then
 * through the storage's own close. The remaining helpers classify files by extension, size or
 * storage type, collect mirror files from the sync folder, and start a background scan for
 * existing storages.
 */
package com.selberen.bestcrypt.crypt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.filewatcher.SingleFileObserver;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.provider.BookmarkProvider;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.storagetask.StorageStatus;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Storages {

    /**
     * Sent by findExistingStorages after the scan result has been written to the bookmark
     * database.
     */
    public static final String ACTION_EXISTING_STORAGES_COUNTED = "com.selberen.bestcrypt.action.EXISTING_STORAGES_COUNTED";
    public static final String MIMETYPE_CONTAINER = "application/jbc";
    public static final String MIMETYPE_ARCHIVE = "application/bca";
    /**
     * Upper bound checked by isMaxOpenStoragesNumberAchieved.
     */
    public static final int MAX_OPEN_STORAGE_NUMBER = 4;

    /**
     * Smallest sizes in bytes for a complete container and archive, used by isIncompleteStorage.
     */
    public static final int MIN_CONTAINER_SIZE = 4096;
    public static final int MIN_ARCHIVE_SIZE = 200;

    public static final String EXTENSION_CONTAINER = ".jbc";
    public static final String EXTENSION_ARCHIVE = ".bca";

    /**
     * Open storages keyed by their storage file. It is a ConcurrentHashMap because it is read and
     * changed from several threads, and its entry-set iterator supports the remove calls made in
     * closeAllStorages.
     */
    private static Map<IFile, IStorage> storagesMap;

    static {
        // The shared GNU C++ runtime is loaded first so that the native storage library loaded
        // next can resolve its C++ runtime symbols.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("Storage");
        storagesMap = new ConcurrentHashMap<>();
    }

    public static void addToOpenStorages(IStorage storage) {
        // A second storage with an equal storage file replaces the first, so the map holds at most
        // one storage per file.
        storagesMap.put(storage.getStorageFile(), storage);
    }

    /**
     * Returns the removed storage, or null when none was registered under that storage file;
     * removeFromOpenStoragesOnShare relies on that null.
     */
    public static IStorage removeFromOpenStorages(IStorage storage) {
        return storagesMap.remove(storage.getStorageFile());
    }

    public static void removeFromOpenStorages(IFile storageFile) {
        storagesMap.remove(storageFile);
    }

    public static boolean isStorageFileHolder(FileHolder fileHolder) {
        // Both parts must hold: a storage MIME type and a regular file, so a folder whose type is
        // reported as a container does not count.
        return isStorageMimeType(fileHolder.getMimeType()) && fileHolder.getFile().isFile();
    }

    public static boolean isStorageMimeType(String mimeType) {
        return MIMETYPE_CONTAINER.equals(mimeType) || MIMETYPE_ARCHIVE.equals(mimeType);
    }

    /** An empty or incomplete storage file: a container under 4096 bytes, an archive under 200. */
    public static boolean isIncompleteStorage(IFile file) {
        // Because && binds tighter than ||, this reads as (container and under 4096) or (archive
        // and under 200). The extension checks lowercase the name, so "Vault.JBC" of 1000 bytes is
        // incomplete, while "Vault.bca" of 1000 bytes is not.
        return isContainerByExtension(file) && file.length() < MIN_CONTAINER_SIZE || isArchiveByExtension(file) && file.length() < MIN_ARCHIVE_SIZE;
    }

    public static boolean isStorageFile(IFile file) {
        // Only the name and the file type are checked here, not the content or the size.
        return isStorageByExtension(file) && file.isFile();
    }

    /**
     * Compares plain paths, so the scheme and query of the URIs are ignored. For a mirrored
     * storage, the path of its copy location on the cloud also counts as a match.
     */
    public static boolean isFileOpenStorage(String filePathToCheck) {
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                IFile openStorageFile = entry.getKey();
                if (openStorageFile.getUri().getPath().equals(filePathToCheck)) {
                    return true;
                }
                if (entry.getValue().isMirror() &&
                        Clouds.getFileToCopyMirrorOnCloud(openStorageFile).getUri().getPath().equals(filePathToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as the path variant but compares whole URIs, so the scheme, authority and query must
     * match as well.
     */
    public static boolean isFileOpenStorage(Uri uriToCheck) {
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                IFile openStorageFile = entry.getKey();
                if (openStorageFile.getUri().equals(uriToCheck)) {
                    return true;
                }
                if (entry.getValue().isMirror() &&
                        Clouds.getFileToCopyMirrorOnCloud(openStorageFile).getUri().equals(uriToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches only the last path segment, so two storages with the same file name in different
     * folders are treated as one name.
     */
    public static boolean isStorageOpenWithName(String nameToCheck) {
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                IFile openStorageFile = entry.getKey();
                if (openStorageFile.getUri().getLastPathSegment().equals(nameToCheck)) {
                    return true;
                }
                if (entry.getValue().isMirror() &&
                        Clouds.getFileToCopyMirrorOnCloud(openStorageFile).getUri().getLastPathSegment().equals(nameToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the URI lies strictly below an open storage file's path. The storage file itself
     * does not count, and mirror copy locations are not checked here.
     */
    public static boolean isInsideOfStorage(Uri uriToCheck) {
        String pathToCheck = uriToCheck.getPath();
        for (IFile openStorageFile : storagesMap.keySet()) {
            if (isInsideOf(openStorageFile.getUri().getPath(), pathToCheck)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: for storage path "/sd/a.jbc", "/sd/a.jbc" and "/sd/a.jbc/x" match, but "/sd/a.jbcx"
     * does not, because isInsideOf needs the separator right after the prefix.
     */
    public static boolean isStorageOrInsideOfStoragePath(IStorage storage, Uri uriToCheck) {
        String pathToCheck = uriToCheck.getPath();
        String storagePath = storage.getStorageFile().getUri().getPath();
        return pathToCheck.equals(storagePath) || isInsideOf(storagePath, pathToCheck);
    }

    public static boolean isStorageOrInsideOfStoragePath(IFile file, Uri uriToCheck) {
        String pathToCheck = uriToCheck.getPath();
        String filePath = file.getUri().getPath();
        return pathToCheck.equals(filePath) || isInsideOf(filePath, pathToCheck);
    }

    /**
     * Arguments are (folder, storage), so this asks whether an open storage or its cloud mirror
     * lies below the given folder. The folder itself never matches.
     */
    public static boolean isStorageOpenInsideOfFolder(IFile file) {
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                IFile storage = entry.getKey();
                String storagePath = storage.getUri().getPath();
                String filePath = file.getUri().getPath();
                if (Storages.isInsideOf(filePath, storagePath)) {
                    return true;
                }
                if (entry.getValue().isMirror() &&
                        isInsideOf(filePath, Clouds.getFileToCopyMirrorOnCloud(storage).getUri().getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int getPathSegments(String path) {
        String[] segments = path.split(IFile.SEPARATOR);
        return segments.length;
    }

    /**
     * A file entry must be an open storage itself. A directory entry matches when it holds an open
     * storage anywhere below it.
     */
    public static boolean isStorageOpenInsideOfEntry(IFile entry) {
        return (entry.isFile() && isFileOpenStorage(entry.getUri())) ||
                (entry.isDirectory() && isStorageOpenInsideOfFolder(entry));
    }

    public static boolean isStorageOpenInsideOfEntries(List<IFile> entries) {
        for (IFile entry : entries) {
            if (isStorageOpenInsideOfEntry(entry)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStorageOpenInsideOfFileHolderEntries(List<FileHolder> holders) {
        for (FileHolder entry : holders) {
            if (isStorageOpenInsideOfEntry(entry.getFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the storage whose file URI, or whose cloud mirror URI, equals the given URI exactly.
     * Returns null when nothing matches or no storage is open.
     */
    public static IStorage getStorage(Uri uri) {
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                IFile openStorageFile = entry.getKey();
                if (openStorageFile.getUri().equals(uri)) {
                    return storagesMap.get(openStorageFile);
                }
                if (entry.getValue().isMirror() &&
                        Clouds.getFileToCopyMirrorOnCloud(openStorageFile).getUri().equals(uri)) {
                    return storagesMap.get(openStorageFile);
                }
            }
        }
        return null;
    }

    /**
     * Like getStorage, but also accepts any URI whose path lies below the storage or below its
     * cloud mirror. The first match found in map order wins.
     */
    public static IStorage getStorageToWhomUriBelongs(Uri uri) {
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                IFile openStorageFile = entry.getKey();
                String pathToCheck = uri.getPath();
                String storagePath = openStorageFile.getUri().getPath();
                if (pathToCheck.equals(storagePath) || isInsideOf(storagePath, pathToCheck)) {
                    return storagesMap.get(openStorageFile);
                }
                if (entry.getValue().isMirror()) {
                    String mirrorPath = Clouds.getFileToCopyMirrorOnCloud(openStorageFile).getUri().getPath();
                    if (pathToCheck.equals(mirrorPath) || isInsideOf(mirrorPath, pathToCheck)) {
                        return storagesMap.get(openStorageFile);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects open storages found under the folder either by their own path or by their cloud
     * mirror path. A set is used, so a storage found both ways is returned once.
     */
    public static Set<IStorage> getOpenStoragesInsideOfFolder(IFile folder) {
        Set<IStorage> openStorages = new HashSet<>();
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                IFile openStorageFile = entry.getKey();
                String storagePath = openStorageFile.getUri().getPath();
                String folderPath = folder.getUri().getPath();
                if (isInsideOf(folderPath, storagePath)) {
                    openStorages.add(entry.getValue());
                }
                if (entry.getValue().isMirror() &&
                        isInsideOf(folderPath, Clouds.getFileToCopyMirrorOnCloud(openStorageFile).getUri().getPath())) {
                    openStorages.add(storagesMap.get(openStorageFile));
                }
            }
        }
        return openStorages;
    }

    /**
     * Unlike getOpenStoragesInsideOfFolder, only the storage's own path is checked against the
     * cloud root, not its mirror copy location.
     */
    public static Set<IStorage> getOpenStoragesInsideOfCloud(Clouds cloud) {
        Set<IStorage> openStorages = new HashSet<>();
        if (areStoragesOpen()) {
            for (Map.Entry<IFile, IStorage> entry : storagesMap.entrySet()) {
                String storagePath = entry.getKey().getUri().getPath();
                if (isInsideOf(cloud.getInstance().getRoot().getUri().getPath(), storagePath)) {
                    openStorages.add(entry.getValue());
                }
            }
        }
        return openStorages;
    }

    /**
     * For a cloud file inside its cloud, the path of its local mirror is worked out once before
     * the loop. Each open storage is then matched against both the file's own path and that local
     * path, so a storage opened from the local mirror is also found for the cloud file.
     */
    public static IStorage getStorageToWhomFileBelongs(IFile file) {
        if (areStoragesOpen()) {
            String filePath = file.getUri().getPath();

            Clouds cloud = null;
            if (file instanceof ICloudFile) {
                cloud = ((ICloudFile) file).getCloud();
            }
            String fileToCopyMirrorOnCloudPath = null;
            if (cloud != null && cloud.isInside(file.getUri())) {
                fileToCopyMirrorOnCloudPath = JavaFile.getFileForMirrorOnSDCard(file).getUri().getPath();
            }

            for (IFile openStorageFile : storagesMap.keySet()) {
                String storagePath = openStorageFile.getUri().getPath();
                if (filePath.equals(storagePath) || isInsideOf(storagePath, filePath)) {
                    return storagesMap.get(openStorageFile);
                }
                if (fileToCopyMirrorOnCloudPath != null &&
                        (fileToCopyMirrorOnCloudPath.equals(storagePath) || isInsideOf(storagePath, fileToCopyMirrorOnCloudPath))) {
                    return storagesMap.get(openStorageFile);
                }
            }
        }
        return null;
    }

    /**
     * Entries on a share that has lost its connection are dropped from the map without being
     * closed. Every other storage is removed only when its close succeeds, so failed ones stay
     * registered. Returns true only when no storage is left open.
     */
    public static boolean closeAllStorages(Context context) {
        for (Iterator<Map.Entry<IFile, IStorage>> iterator = storagesMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<IFile, IStorage> entry = iterator.next();
            IStorage storage = entry.getValue();
            if (isOnDisconnectedShare(entry.getKey(), context)) {
                iterator.remove();
            } else if (closeStorage(storage, context)) {
                iterator.remove();
            }
        }
        return storagesMap.isEmpty();
    }

    private static boolean isOnDisconnectedShare(IFile openStorageFile, Context context) {
        return Shares.isOnDisconnectedShare(openStorageFile, Connectivity.isConnectionPresent(context));
    }

    /**
     * Runs while the storage is still in the map, so the last-folder check below can still match
     * paths inside this same storage.
     */
    public static void beforeCloseStorage(IStorage storage, Context context) {
        ThumbnailLoader thumbnailLoader = ((AppContext) context.getApplicationContext()).getThumbnailLoader();
        // Preview loading for this storage is stopped first so that no thumbnail work reads from
        // the copies deleted next.
        thumbnailLoader.setPreviewLoadingCancelled(true, storage);

        IFile filesFolder = JavaFile.getFileToCopyOnSDCard(storage.getPath());
        // File observers on the decrypted-copies folder are stopped before it is deleted, so the
        // deletion does not set off observer events.
        SingleFileObserver.stopAllFileObserversOnPath(filesFolder);
        IFile parentFolder = filesFolder.getParentFile();
        FileUtils.deleteDirectory(filesFolder);

        // clean empty parent folders
        FileUtils.removeEmptyDirsOnPath(parentFolder);

        IFile defaultWorkingDirDecrypted = PrimaryStorage.getDefaultWorkingDir();
        IFile[] filesInDefaultWorkingDir = defaultWorkingDirDecrypted.listFiles();
        // A null or empty listing both count as empty, and the bookmark of the default working
        // folder is then removed.
        if (filesInDefaultWorkingDir == null || filesInDefaultWorkingDir.length == 0) {
            BookmarkProvider.deleteBookmark(defaultWorkingDirDecrypted, context.getContentResolver());
        }

        //clean cache
        thumbnailLoader.clearOnPath(storage.getPath());

        IFile lastOpenStorageFolder = storage.getLastOpenStorageFolder();
        // The last folder is saved as a bookmark only when it is an open storage root or lies
        // inside some open storage.
        if (lastOpenStorageFolder != null &&
                (Storages.isFileOpenStorage(lastOpenStorageFolder.getUri()) || Storages.isInsideOfStorage(lastOpenStorageFolder.getUri()))) {
            BookmarkProvider.updateLastStoragePath(lastOpenStorageFolder, context.getContentResolver());
        }

        // cancel a copy operation involving this storage
        if (CopyService.isInvolved(storage)) {
            CopyService.setOperationCancelled(context);
        }

    }

    /**
     * The cancelled flag set by beforeCloseStorage is cleared after close whatever close returns,
     * so previews for other storages start loading again.
     */
    public static boolean closeStorage(IStorage storage, Context context) {
        beforeCloseStorage(storage, context);

        boolean storageIsClosed = storage.close();

        ((AppContext) context.getApplicationContext()).getThumbnailLoader().setPreviewLoadingCancelled(false);

        return storageIsClosed;
    }

    /**
     * A storage is unmounted only after its close succeeds. The map of open storages is not
     * changed here.
     */
    public static void closeStorages(Set<IStorage> storages, Context context) {
        if (storages != null) {
            for (IStorage st : storages) {
                if (closeStorage(st, context)) {
                    st.unmount();
                }
            }
        }
    }

    public static boolean areStoragesOpen() {
        return !storagesMap.isEmpty();
    }

    public static int getOpenStoragesNumber() {
        return storagesMap.size();
    }

    public static Set<IStorage> getOpenStoragesOnCloud(Clouds cloud) {
        return getOpenStoragesInsideOfFolder(cloud.getInstance().getRoot());
    }

    public static Set<IStorage> getOpenStoragesOnShare(Uri shareUri) {
        String shareTitle = Shares.getInstance().getShareTitle(shareUri);
        return getOpenStoragesInsideOfFolder(Shares.getInstance().getRoot(shareTitle));
    }

    public static Collection<IStorage> getAllOpenStoragesSet() {
        return storagesMap.values();
    }

    public static boolean isMaxOpenStoragesNumberAchieved() {
        // True only at exactly four open storages; callers must keep the count from going past the
        // limit.
        return storagesMap.size() == MAX_OPEN_STORAGE_NUMBER;
    }

    /**
     * Recurses only through JavaFile entries, so other file kinds add nothing. Attribute files are
     * skipped. With skipStatusCheck false, each file is opened as a Storage to read its status,
     * the channel is closed in finally even when the read throws, and only files whose status is
     * not busy are kept. The same set is filled in place and returned.
     */
    private static Set<IFile> getClosedMirrorsInSyncFolder(IFile sourceDir, Set<IFile> mirrorSet, boolean skipStatusCheck, Context context) {
        if (sourceDir instanceof JavaFile) {
            if (sourceDir.isDirectory()) {
                IFile[] files = sourceDir.listFiles();
                if (files != null) {
                    for (IFile f : files) {
                        mirrorSet.addAll(getClosedMirrorsInSyncFolder(f, mirrorSet, skipStatusCheck, context));
                    }
                }
            } else {
                if (!sourceDir.getName().equals(Utils.getAttributeFileName())) {
                    if (skipStatusCheck) {
                        mirrorSet.add(sourceDir);
                    } else {
                        // check if locked and add only closed mirrors
                        IStorage storage = new Storage(sourceDir, context);
                        StorageStatus storageStatus;
                        try {
                            storageStatus = storage.getStatus();
                        } finally {
                            storage.closeChannel();
                        }
                        if (!storageStatus.isBusy()) {
                            mirrorSet.add(sourceDir);
                        }
                    }
                }
            }
        }
        return mirrorSet;
    }

    /**
     * Skips everything inside an open storage. A folder that is itself an open storage is not
     * descended into, and it is not treated as a folder either, so it falls to the else branch and
     * is added as an entry.
     */
    public static Set<IFile> getMirrorsInSyncFolder(IFile sourceDir, Set<IFile> mirrorSet) {
        if (!Storages.isInsideOfStorage(sourceDir.getUri())) {
            if (sourceDir.isDirectory() && !Storages.isFileOpenStorage(sourceDir.getUri())) {
                IFile[] files = sourceDir.listFiles();
                if (files != null) {
                    for (IFile f : files) {
                        mirrorSet.addAll(getMirrorsInSyncFolder(f, mirrorSet));
                    }
                }
            } else {
                if (!sourceDir.getName().equals(Utils.getAttributeFileName())) {
                    mirrorSet.add(sourceDir);
                }
            }
        }
        return mirrorSet;
    }

    /**
     * Accepts only an existing, non-directory, non-attribute JavaFile strictly below the default
     * sync folder. Returns false when there is no sync folder.
     */
    public static boolean isStorageFromSyncFolder(IFile file) {
        if (file instanceof JavaFile
                && !file.isDirectory()
                && file.exists()
                && !Utils.isAttribute(file)) {

            String path = file.getUri().getPath();
            IFile syncDir = PrimaryStorage.getDefaultSyncDir();
            if (syncDir != null) {
                String syncPath = syncDir.getUri().getPath();
                return isInsideOf(syncPath, path);
            }
        }
        return false;
    }

    /**
     * The caller must pass the URI of an open storage, because getStorage returns null otherwise.
     */
    public static IFile getRootStorageFile(Uri uri) {
        IStorage storage = getStorage(uri);
        return storage.getRootNativeFile();
    }

    /**
     * Returns the part after the first occurrence of the storage path. Example: storage
     * "/sd/a.jbc" and full path "/sd/a.jbc/docs/x.txt" give "/docs/x.txt".
     */
    public static String getInternalPath(IStorage storage, String fullPath) {
        String storagePath = storage.getPath();
        return fullPath.substring(fullPath.indexOf(storagePath) + storagePath.length());
    }

    public static Map<Clouds, ArrayList<IFile>> getMirrorsMap(Context context) {
        // The status check is skipped here, so busy mirrors are included too;
        // getClosedStoragesFromCloudSyncFolder later removes the ones that are open.
        Set<IFile> mirrors = getClosedMirrorsInSyncFolder(PrimaryStorage.getMirrorSyncDir(), new HashSet<>(), true, context);

        // Returns null rather than an empty map when no mirror files exist, and getSyncHoldersList
        // checks for that null.
        if (!mirrors.isEmpty()) {
            Map<Clouds, ArrayList<IFile>> mirrorsMap = new HashMap<>();

            for (IFile file : mirrors) {
                Uri mirrorToCloudUri = Clouds.getFileUriToCopyMirrorOnCloud(file);
                Clouds cloud = Clouds.getCloudByUri(mirrorToCloudUri);
                // Mirrors whose cloud URI maps to no known cloud are left out.
                if (cloud != null) {
                    if (!mirrorsMap.keySet().contains(cloud)) {
                        mirrorsMap.put(cloud, new ArrayList<>());
                    }
                    mirrorsMap.get(cloud).add(file);
                }
            }
            return mirrorsMap;
        }
        return null;
    }

    public static boolean isSynchronized(IFile file) {
        // A file counts as synchronized when it is a regular cloud file, not one inside a storage,
        // and its local mirror exists and is not an attribute file.
        if (!(file instanceof NativeFile)
                && file.isFile()
                && Clouds.hasCloudNature(file.getUri())) {
            IFile mirrorFile = JavaFile.getFileForMirrorOnSDCard(file);
            //check if there is mirror file
            return mirrorFile != null
                    && mirrorFile.exists()
                    //there is no synchronization for attribute files
                    && !mirrorFile.getName().equals(Utils.getAttributeFileName());
        }
        return false;
    }

    /**
     * Returns the local mirror only when the file is a non-attribute cloud file inside its cloud
     * and the mirror passes isStorageFromSyncFolder. Returns null otherwise.
     */
    public static IFile getCloudStorageMirror(IFile cloudStorage) {
        if (!Utils.isAttribute(cloudStorage)) {
            Clouds cloud = null;
            if (cloudStorage instanceof ICloudFile) {
                cloud = ((ICloudFile) cloudStorage).getCloud();
            }
            if (cloud != null && cloud.isInside(cloudStorage.getUri())) {
                IFile mirror = JavaFile.getFileForMirrorOnSDCard(cloudStorage);
                if (Storages.isStorageFromSyncFolder(mirror)) {
                    return mirror;
                }
            }
        }
        return null;
    }

    public static boolean isCloudStorageMirrored(IFile cloudStorage) {
        return getCloudStorageMirror(cloudStorage) != null;
    }

    public static boolean isFolderOpenStorageInSyncFolder(IFile file) {
        // True for a folder inside a storage that is itself an open storage root and lies below
        // the default sync folder.
        if (file instanceof NativeFile && file.isDirectory() && Storages.isFileOpenStorage(file.getUri())) {
            String path = file.getUri().getPath();
            return isInsideOf(PrimaryStorage.getDefaultSyncDir().getUri().getPath(), path);
        }
        return false;
    }

    public static boolean isFolderFromOpenStorageInSyncFolder(IFile file) {
        // Same test as above without the open-storage check, so any storage folder below the sync
        // folder qualifies.
        if (file instanceof NativeFile && file.isDirectory()) {
            String path = file.getUri().getPath();
            return isInsideOf(PrimaryStorage.getDefaultSyncDir().getUri().getPath(), path);
        }
        return false;
    }

    /**
     * Strict containment by string prefix plus separator. Example: outer "/sd/v" and inner
     * "/sd/v/a" give true; "/sd/vault" gives false; "/sd/v" itself gives false. A null inner gives
     * false.
     */
    public static boolean isInsideOf(String outer, String inner) {
        return (inner != null)
                && inner.startsWith(outer)
                && inner.substring(outer.length()).startsWith(IFile.SEPARATOR);
    }

    public static boolean isFolderOpenStorageInPrivateFolder(IFile file) {
        // Recognizes private-folder content by the nature query parameter of the URI, and also
        // requires that the URI is an open storage.
        return "com.selberen.bestcrypt.nature.CONTENT_FILE"
                .equals(file.getUri().getQueryParameter("nature_parameter"))
                && Storages.isFileOpenStorage(file.getUri());

    }

    public static boolean isFolderFromOpenStorageInPrivateFolder(IFile file) {
        return "com.selberen.bestcrypt.nature.CONTENT_FILE"
                .equals(file.getUri().getQueryParameter("nature_parameter"));

    }

    public static boolean isPathHidden(IFile file) {
        // Grouped as (folder in the sync folder and no connection) or (private-folder content), so
        // private-folder content is hidden whether or not a connection is present.
        return (isFolderFromOpenStorageInSyncFolder(file)
                && !Connectivity.isConnectionPresent(AppContext.getContext())
                || isFolderFromOpenStorageInPrivateFolder(file));
    }

    public static IStorage getFirstOpenStorage() {
        // At least one storage must be open; with an empty map, next() throws
        // NoSuchElementException. Which storage counts as first follows the map's iteration order.
        return storagesMap.entrySet().iterator().next().getValue();
    }

    public static boolean isArchiveBySignature(IStorage storage) {
        int storageType = storage.getStorageType();
        // Type values are those reported by the native storage.
        return storageType == 65536;
    }

    public static boolean isContainerBySignature(IStorage storage) {
        int storageType = storage.getStorageType();
        // The last value counts as a container only when the file name also ends in ".jbc".
        return (storageType == 0
                || storageType == 1
                || (storageType == 65535
                && isContainerByExtension(storage.getStorageFile())));
    }

    public static boolean isStorageBySignature(IStorage storage) {
        int storageType = storage.getStorageType();
        // Accepts exactly the union of the values checked by isArchiveBySignature and
        // isContainerBySignature.
        return (storageType == 65536
                || storageType == 0
                || storageType == 1
                || (storageType == 65535
                && isContainerByExtension(storage.getStorageFile())));
    }


    public static boolean isArchiveByExtension(String name) {
        // Case-insensitive suffix check; a null name gives false.
        return name != null
                && name.toLowerCase().endsWith(EXTENSION_ARCHIVE);
    }

    public static boolean isArchiveByExtension(IFile file) {
        return file != null && isArchiveByExtension(file.getName());
    }

    public static boolean isContainerByExtension(String name) {
        return name != null
                && name.toLowerCase().endsWith(EXTENSION_CONTAINER);
    }

    public static boolean isContainerByExtension(IFile file) {
        return file != null && isContainerByExtension(file.getName());
    }

    public static boolean isStorageByExtension(IFile file) {
        return file != null && isStorageByExtension(file.getName());
    }

    public static boolean isStorageByExtension(String name) {
        return isArchiveByExtension(name)
                || isContainerByExtension(name);
    }

    /**
     * Takes the mirror holders for the cloud and drops any whose URI is an open storage, so only
     * storages not open now are synchronized.
     */
    private static List<FileHolder> getClosedStoragesFromCloudSyncFolder(Clouds cloud, Context context) {
        ArrayList<FileHolder> syncList = getSyncHoldersList(cloud, context);
        if (syncList != null && !syncList.isEmpty()) {
            for (Iterator<FileHolder> iterator = syncList.iterator(); iterator.hasNext(); ) {
                FileHolder holder = iterator.next();
                if (Storages.isFileOpenStorage(holder.getFile().getUri())) {
                    iterator.remove();
                }
            }
        }
        return syncList;
    }

    /**
     * Returns null when there are no mirrors at all, and an empty list when mirrors exist but none
     * belong to this cloud.
     */
    private static ArrayList<FileHolder> getSyncHoldersList(Clouds cloud, Context context) {
        Map<Clouds, ArrayList<IFile>> mirrorsMap = Storages.getMirrorsMap(context);
        if (mirrorsMap != null) {
            ArrayList<FileHolder> syncList = new ArrayList<>();
            ArrayList<IFile> files = mirrorsMap.get(cloud);
            if (files != null) {
                for (IFile file : files) {
                    syncList.add(new FileHolder(file));
                }
            }
            return syncList;
        }
        return null;
    }

    /**
     * Nothing is started for a null or empty list.
     */
    public static void syncClosedStoragesFromCloudSyncFolder(Clouds cloud, Context context) {
        List<FileHolder> syncList = getClosedStoragesFromCloudSyncFolder(cloud, context);
        if (syncList != null && !syncList.isEmpty()) {
            CopyService.synchronize(context, syncList, false);
        }
    }

    public static void findExistingStorages() {
        // The scan and the database update run on a new background thread, and the broadcast is
        // sent only after both finish.
        new Thread(() -> {
            Context context = AppContext.getContext();
            List<IFile> storageList = Utils.findExistingStorages(context);

            BookmarkProvider.getDbStorage().updateExistingStorages(storageList);

            // From API 33 the notice goes through the in-process local broadcast manager; on older
            // versions it is a normal broadcast limited to this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(Storages.ACTION_EXISTING_STORAGES_COUNTED)
                                .setPackage(context.getPackageName()));
            else context.sendBroadcast(new Intent(Storages.ACTION_EXISTING_STORAGES_COUNTED)
                    .setPackage(context.getPackageName()));
        }).start();
    }

    /**
     * Closes the files opened from the storage this file belongs to that are equal to the given file,
     * and removes them from the storage's list of open files.
     *
     * @param nativeFile file to match against the open files
     */
    public static void closeOpenFilesByTemplate(NativeFile nativeFile) {
        // Nothing happens when the file belongs to no open storage. Matching uses NativeFile
        // equality, and each match is closed and then removed from the storage's own set through
        // the iterator.
        IStorage storage = getStorageToWhomFileBelongs(nativeFile);
        if (storage != null) {
            Set<NativeFile> openFiles = storage.getOpenFiles();
            for (Iterator<NativeFile> iterator = openFiles.iterator(); iterator.hasNext(); ) {
                NativeFile f = iterator.next();
                if (f.equals(nativeFile)) {
                    f.close();
                    iterator.remove();
                }
            }
        }
    }

    public static void removeFromOpenStoragesOnShare(IFile shareContainerFile) {
        // Every open storage under the share's root is unregistered. When the remove returns a
        // storage, that storage is closed if disconnected and its share channel dropped; the
        // storage file is cast to ShareFile, as storages on a share are expected to be.
        Set<IStorage> openStorages = getOpenStoragesOnShare(shareContainerFile.getUri());
        for (IStorage st : openStorages) {
            IStorage storage = removeFromOpenStorages(st);
            if (storage != null) {
                storage.closeStorageIfDisconnected();
                ShareFile containerFile = (ShareFile) storage.getStorageFile();
                Shares.getInstance().removeChannel(containerFile);
            }
        }

        // The share's service is removed after all of its storages have been handled, even when
        // none were open.
        String shareTitle = Shares.getInstance().getShareTitle(shareContainerFile.getUri());
        Shares.getInstance().removeService(shareTitle);
    }

}
