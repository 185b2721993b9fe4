/*
 * Presents one file or folder inside an encrypted container as an IFile and sends listing,
 * creation, rename, delete and byte I/O to the IStorage that owns it. Each instance keeps a uri,
 * an absolute canonicalPath shown to the rest of the app, and pathInStorage, which is relative to
 * the container root and built by appending SEPARATOR plus the name to the parent's pathInStorage;
 * the root's is empty. Metadata is held as WindowsFileAttributes decoded from byte buffers that
 * the storage fills. Directory listing reuses the handle field across readDirectory calls. Each
 * stream opens its own handle, and openFile pumps an input stream into a pipe on a per-instance
 * executor.
 */
package com.selberen.bestcrypt.file.container;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.channel.NativeChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileTime;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.Interruption;
import com.selberen.bestcrypt.file.TransferThreadRunnable;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.filter.IFilenameFilter;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class represents file or folder in storage with Bestcrypt container.
 *
 * @see IFile
 */
public class NativeFile implements IFile {

    /**
     * Attributes of this entry; null when getWfa found nothing, which several getters check for.
     */
    private WindowsFileAttributes wfa;
    private Uri uri;
    private IFile parent;
    /**
     * A negative value means no handle is open; -100 is the value restored after a directory
     * handle closes. Directory listing uses this field, and mkdir and createNewFile store file
     * handles in it as well.
     */
    private int handle = -100;
    private String canonicalPath;
    protected IStorage storage;
    /**
     * Becomes true once a readDirectory call returns fewer bytes than the buffer holds, which
     * marks the listing as finished.
     */
    private boolean isRead;
    /**
     * Per-file flags taken from the parent folder's attribute map; isReadOnly reads the
     * "isReadOnly" key from it.
     */
    private Map<String, Boolean> attributeMap;
    /**
     * -1 means not yet computed; length() fills it on first use, and no method here resets it.
     */
    private long size = -1;
    private long lastModified = -1;
    /**
     * Single-thread executor owned by this instance, so transfers submitted by openFile run one
     * after another.
     */
    private ExecutorService es;
    /**
     * Replaced on every openFile call, so it refers only to the latest transfer.
     */
    private Interruption interruption;
    private static final int FIND_FIRST_ENTRIES = 20;
    public static final int MAX_OPEN_HANDLES_PER_FOLDER = 10;
    public static final int MAX_OPEN_HANDLES_PER_FILE = 10;

    /**
     * Relative path in storage.
     */
    private String pathInStorage;

    /**
     * Rebuilds instances from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public IFile createFromParcel(Parcel source) {
            return new NativeFile(source);
        }
        public IFile[] newArray(int size) {
            return new NativeFile[size];
        }
    };

    /**
     * Constructor for parcelable.
     * @param from a parcel to get file from.
     */
    public NativeFile(Parcel from) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other corrupts every later field.
        parent = from.readParcelable(IFile.class.getClassLoader());
        wfa = from.readParcelable(WindowsFileAttributes.class.getClassLoader());
        uri = from.readParcelable(Uri.class.getClassLoader());
        canonicalPath = from.readString();
        pathInStorage = from.readString();
        handle = from.readInt();
        isRead = from.readInt() == 1;
        // storage is not parcelled and the field is still null here, so getStorage resolves it
        // through Storages.
        storage = getStorage();
        size = from.readLong();
        lastModified = from.readLong();
        // The executor cannot be parcelled, so each restored instance gets a fresh one.
        es = Executors.newSingleThreadExecutor();
    }

    /**
     * Constructor for encrypted file by its uri.
     *
     * @param uri uri of the file
     */
    public NativeFile(Uri uri) {
        // uri must be set first, and storage before getParentFile, because the parent is rebuilt
        // from the uri and getParentFileRestored returns null without a storage.
        this.uri = uri;
        storage = getStorage();
        parent = getParentFile();
        String name = uri.getLastPathSegment();
        // With no restorable parent the path becomes SEPARATOR plus the name.
        canonicalPath = (parent == null ? "" : parent.getAbsolutePath())
                + IFile.SEPARATOR + name;
        // Example: parent pathInStorage "/a" and name "b.txt" give "/a/b.txt"; a parent that is
        // not a NativeFile marks this as the container root with an empty path.
        pathInStorage = parent instanceof NativeFile ?
                ((NativeFile) parent).pathInStorage + IFile.SEPARATOR + name :
                "";
        wfa = getWfa(pathInStorage);
        es = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds the container root: pathInStorage is empty and the uri is that of the container file
     * itself.
     */
    public NativeFile(IStorage storage) {
        this.storage = storage;
        parent = storage.getStorageParentFolder();
        uri = storage.getStorageFile().getUri();
        pathInStorage = "";
        canonicalPath = (parent == null ? "" : parent.getAbsolutePath())
                + IFile.SEPARATOR + storage.getName();
        // When the container lies under the mirror sync folder and a connection is present, the
        // mirror prefix is removed from canonicalPath and the parent is re-pointed. Example:
        // mirror "/m" and "/m/c/box" become "/c/box" with parent JavaFile "/c".
        IFile mirrorFile = PrimaryStorage.getMirrorSyncDir();
        if(mirrorFile != null) {
            String mirrorSyncDirPath = mirrorFile.getAbsolutePath();
            if(Connectivity.isConnectionPresent(AppContext.getContext())
                    && canonicalPath.startsWith(mirrorSyncDirPath)) {
                canonicalPath = canonicalPath.replace(mirrorSyncDirPath, "");
                parent = new JavaFile(new File(canonicalPath).getParentFile());
            }
        }
        wfa = WindowsFileAttributes.getWindowsFileAttributes(true, storage);
        es = Executors.newSingleThreadExecutor();
    }

    /**
     * Constructor for creation new file.
     *
     * @param parent       parent file for the file.
     *                     For the root of encrypted data parent is: native file pointing to the encrypted file,
     *                                                               which have no parent.
     *                     For other files in storage parent is: native file pointing to the directory,
     *                                                           each native file have parent.
     * @param name         name of the new file
     */
    public NativeFile(IFile parent, String name) {
        // storage is inherited only from a NativeFile parent; any other parent leaves it null.
        storage = parent instanceof NativeFile ? ((NativeFile) parent).storage : null;
        this.parent = parent;
        uri = FileFactory.getChildUri(parent, name);
        canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + name;
        pathInStorage = parent instanceof NativeFile ?
                ((NativeFile) parent).pathInStorage + IFile.SEPARATOR + name :
                "";
        wfa = getWfa(pathInStorage);
        es = Executors.newSingleThreadExecutor();
    }

    /**
     * Constructor for obtaining of NativeFile by WindowsFileAttributes.
     *
     * @param wfa    attributes of the file
     * @param parent parent directory of the file
     */
    private NativeFile(WindowsFileAttributes wfa, IFile parent) {
        this.wfa = wfa;
        this.parent = parent;
        storage = ((NativeFile) parent).storage;
        uri = FileFactory.getChildUri(parent, wfa.name());
        canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + wfa.name();
        pathInStorage = ((NativeFile) parent).pathInStorage + IFile.SEPARATOR + wfa.name();
        es = Executors.newSingleThreadExecutor();
    }

    /**
     * Same as the constructor above, but also attaches the file's entry from the folder attribute
     * map.
     */
    private NativeFile(WindowsFileAttributes wfa, IFile parent, Map<String, Boolean> attributeMap) {
        this.wfa = wfa;
        this.parent = parent;
        this.attributeMap = attributeMap;
        storage = ((NativeFile) parent).storage;
        uri = FileFactory.getChildUri(parent, wfa.name());
        canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + wfa.name();
        pathInStorage = ((NativeFile) parent).pathInStorage + IFile.SEPARATOR + wfa.name();
        es = Executors.newSingleThreadExecutor();
    }

    private boolean isOperatingOnUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public String getPathInStorage() {
        return pathInStorage;
    }

    public void setParent(IFile parent) {
        this.parent = parent;
    }

    /**
     * Falls back to a Storages lookup each call without caching the result in the field.
     */
    public IStorage getStorage() {
        if (storage == null) {
            return Storages.getStorageToWhomFileBelongs(NativeFile.this);
        }
        return storage;
    }

    @Override
    public String getName() {
        // The name comes from the uri, not from the attributes, so it follows uri changes such as
        // those made by renameTo.
        return uri.getLastPathSegment();
    }

    @Override
    public Boolean isDirectory() {
        return wfa.isDirectory();
    }

    /**
     * Changes only the in-memory attribute bit; nothing is written to the storage.
     */
    public void setDirectory(boolean directory) { wfa.setFileAttributeDirectory(directory); }

    @Override
    public boolean isFile() {
        return wfa.isFile();
    }

    @Override
    public String getPath() {
        return canonicalPath;
    }

    @Override
    public long length() {
        // Computes once and then returns the cached value, so later size changes of the entry are
        // not seen through this object.
        return size < 0 ? (size = getSize()) : size;
    }

    private long getSize() {
        // For the container root with a storage, the size is the length of the container file on
        // disk; for an entry inside it, the size is wfa.size().
        return getPathInStorage().isEmpty() ?
                storage != null ?
                        storage.getStorageFile().length() :
                        wfa != null ? wfa.size() : System.currentTimeMillis() :
                wfa != null ? wfa.size() : System.currentTimeMillis();
    }

    @Override
    public long lastModified() {
        // Re-reads from the attributes on every call and overwrites the field, so a value stored
        // by setLastModified is replaced here.
        return lastModified = getLastModified();
    }

    /**
     * Gets the last modification time from the file attributes.
     *
     * @return dates and time in milis for last modification of file, -1 if unknown
     */
    private long getLastModified() {
        FileTime d;
        // -1 when there are no attributes or they carry no modification time.
        return wfa != null && (d = wfa.lastModifiedTime()) != null ? d.toMillis() : -1;
    }

    /**
     * Checks if file exists.
     *
     * @return true file exists
     */
    @Override
    public boolean exists() {
        // A missing or closed storage gives false; the root counts as existing whenever the
        // storage is open.
        if (storage != null && storage.isOpen()) {
            return pathInStorage.isEmpty() || storage.fileExists(pathInStorage);
        }
        return false;
    }

    /**
     * Loads from storage metadata for the file if exists.
     *
     * @return this file
     */
    @Override
    public NativeFile loadFileMetadataIfExists() {
        // A failed lookup keeps the previous attributes instead of clearing them.
        WindowsFileAttributes newWfa = storage != null ? getWfa(pathInStorage) : null;
        if (newWfa != null) {
            wfa = newWfa;
        }
        return this;
    }

    @Override
    public String getAbsolutePath() {
        return canonicalPath;
    }


    /**
     * List all files and directories in current directory.
     *
     * @return all childs in current directory
     */
    @Override
    public IFile[] listFiles() {
        // Opens a directory handle only when none is held, so a partly read listing continues from
        // where it stopped. It reads batches into fresh 6000-byte buffers until the helper returns
        // null or the handle has been reset after a close. An empty result gives null, not an
        // empty array.
        List<IFile> files = null;
        if (storage != null && isDirectory()) {
            if (handle < 0) {
                handle = storage.openDirectory(pathInStorage);
            }

            files = new ArrayList<>();
            List<IFile> child;

            do {
                child = listFileHelper(new byte[6000]);
                if (child != null) {
                    files.addAll(child);
                }
            } while (child != null && handle >= 0);
        }

        return files == null || files.isEmpty() ? null : files.toArray(new IFile[files.size()]);
    }

    @Override
    public IFile[] listFilesWithAttributes() {
        List<IFile> files = null;
        if (storage != null && isDirectory()) {
            if (handle < 0) {
                handle = storage.openDirectory(pathInStorage);
            }

            files = new ArrayList<>();
            List<IFile> child;

            do {
                child = listFileHelperWithAttributes(new byte[6000]);
                if (child != null) {
                    files.addAll(child);
                }
            } while (child != null && handle >= 0);
        }

        return files == null || files.isEmpty() ? null : files.toArray(new IFile[files.size()]);
    }

    private List<IFile> listFileHelper(byte[] buffer) {
        // A short read means the directory is exhausted. Example: a 6000-byte buffer returning
        // 4200 bytes sets isRead, closes the handle and decodes 4200 bytes; exactly 6000 bytes
        // keeps the handle open for another batch.
        int bytesReady = storage.readDirectory(buffer, handle);
        if (storage != null) {
            isRead = bytesReady < buffer.length;
            if (isRead && bytesReady > -1) {
                // A close result of 0 resets the handle to the closed value; any other result
                // leaves the handle non-negative and calls countDirectory with this folder
                // instead.
                if (storage.closeDirectory(handle) == 0) {
                    handle = -100;
                } else {
                    storage.countDirectory(this);
                }
            }
        }

        // A negative byte count yields null, which ends the listing loop in the caller.
        List<WindowsFileAttributes> wfaList
                = bytesReady > -1 ? WindowsFileAttributes.fromFindData(buffer, bytesReady) : null;

        if (wfaList != null) {
            List<IFile> files = new ArrayList<>(wfaList.size());
            for (WindowsFileAttributes windowsFileAttributes : wfaList) {
                files.add(new NativeFile(windowsFileAttributes, this));
            }
            return files;
        }
        return null;
    }

    /**
     * Same batch logic as listFileHelper, except that each file child gets its own entry from this
     * folder's attribute map, looked up by name; directories get no map.
     */
    private List<IFile> listFileHelperWithAttributes(byte[] buffer) {
        int bytesReady = storage.readDirectory(buffer, handle);
        if (storage != null) {
            isRead = bytesReady < buffer.length;
            if (isRead && bytesReady > -1) {
                if (storage.closeDirectory(handle) == 0) {
                    handle = -100;
                } else {
                    storage.countDirectory(this);
                }
            }
        }

        List<WindowsFileAttributes> wfaList
                = bytesReady > -1 ? WindowsFileAttributes.fromFindData(buffer, bytesReady) : null;

        if (wfaList != null) {
            List<IFile> files = new ArrayList<>(wfaList.size());
            Map<String, Map<String, Boolean>> folderAttributeMap = Utils.getAttributeMap(this);
            for (WindowsFileAttributes windowsFileAttributes : wfaList) {
                if (windowsFileAttributes.isDirectory()){
                    files.add(new NativeFile(windowsFileAttributes, this));
                }
                else {
                    files.add(new NativeFile(windowsFileAttributes, this,
                            folderAttributeMap.get(windowsFileAttributes.name())));
                }
            }
            return files;
        }
        return null;
    }

    @Override
    public boolean isHidden() {
        // Follows the Unix convention that a leading dot marks a hidden name.
        return getName().startsWith(".");
    }

    @Override
    public boolean canWrite() {
        // Both the container and this entry's attributes must allow writing; wfa must be non-null
        // here.
        return storage != null && !storage.isReadOnly() && !wfa.isReadOnly();
    }

    /**
     * List all elements in current NativeFile directory with filtered names by {@link IFilenameFilter}.
     *
     * @param filter filter to filter file names
     * @return childs with passed filter in current directory
     */
    @Override
    public IFile[] listFiles(IFilenameFilter filter) {
        // Filters by name after a full listing; null stays null, while a listing that the filter
        // empties becomes an empty array.
        IFile[] files = listFiles();
        if (filter != null && files != null) {
            List<IFile> filteredFiles = new ArrayList<>();
            for (IFile file : files) {
                if (filter.accept(this, file.getName())) {
                    filteredFiles.add(file);
                }
            }
            files = filteredFiles.toArray(new IFile[filteredFiles.size()]);
        }
        return files;
    }

    /**
     * List all elements in current NativeFile directory with filtered names by {@link IFilenameFilter}.
     *
     * @param filter filter to filter file names
     * @return childs with passed filter in current directory
     */
    @Override
    public String[] list(IFilenameFilter filter) {
        // Same rule as listFiles(filter): null when nothing is listed, an empty array when the
        // filter rejects every name.
        String[] files = list();

        if (filter != null && files != null) {
            List<String> filteredFiles = new ArrayList<>();
            for (String file : files) {
                if (filter.accept(this, file)) {
                    filteredFiles.add(file);
                }
            }
            files = filteredFiles.toArray(new String[filteredFiles.size()]);
        }
        return files;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * List all elements in current NativeFile directory.
     *
     * @return childs in current directory
     */
    @Override
    public String[] list() {
        // Names are taken from listFiles, so an empty or non-directory listing gives null.
        IFile[] files = listFiles();
        if (files != null && files.length > 0) {
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            return names;
        }
        return null;
    }

    @Override
    public IFile mkdir() {
        // Creates a directory at this entry's own pathInStorage and returns a new object with
        // this.parent as parent. The returned child holds the handle from createDirectory, which
        // is not closed here. It returns null when the storage is read-only, the handle is
        // negative, or the attributes cannot be read back.
        NativeFile child = null;
        if (storage != null && !storage.isReadOnly()) {
            int handle = storage.createDirectory(pathInStorage);
            if (handle >= 0) {
                WindowsFileAttributes wfa = getWfa(pathInStorage);
                child = wfa != null ? new NativeFile(wfa, this.parent) : null;
                if (child == null) return null;
                child.setHandle(handle);
            }
        }
        return child;
    }

    private WindowsFileAttributes getWfa(String fileName) {
        // Asks the storage for the entry's attributes in a 300-byte buffer and decodes only the
        // first record; null when the entry is absent. The storage field must be non-null.
        byte[] metaData = storage.fileAttributesIfExists(fileName, new byte[300]);
        if (metaData == null) {
            return null;
        }
        return WindowsFileAttributes.fromFindData(metaData, 300).get(0);
    }


    @Override
    public boolean mkdirs() {
        if (storage != null && !storage.isReadOnly()) {
            // Because pathInStorage begins with SEPARATOR, the first split element is empty and
            // the loop starts at 1. Example: "/a/b" creates "/a" and then "/a/b" from the
            // container root. A failed level makes the result false, but later levels are still
            // tried.
            String[] subdirs = this.pathInStorage.split(IFile.SEPARATOR);
            boolean result = true;
            IFile parent = storage.getRootNativeFile();
            for (int i = 1; i < subdirs.length; i++) {
                NativeFile child = new NativeFile(parent, subdirs[i]);
                if (!child.exists()) {
                    result &= child.mkdir() != null;
                }
                parent= child;
            }
            return result;
        }
        return false;
    }

    @Override
    public IFile createNewFile() {
        NativeFile child = null;
        if (storage != null && !storage.isReadOnly()) {
            // Opens the entry with privilege 48 to create it, then reads the attributes back.
            NativeFile opened = storage.openFile(this, 48);
            if (opened != null) {
                int handle = opened.getHandle();
                System.out.println("File handle " + handle + ", in CreateNewFile , file name " + getName());
                if (handle >= 0) {
                    WindowsFileAttributes wfa = getWfa(pathInStorage);
                    child = wfa != null ? new NativeFile(wfa, this.parent) : null;
                    // If the attributes cannot be read, the new handle is released before
                    // returning null.
                    if (child == null) {
                        storage.closeFileByHandle(handle);
                        return null;
                    }
                    // The handle is attached to the child and released right away through
                    // child.close().
                    child.setHandle(handle);
                    child.close();
                }
            }
        }
        return child;
    }

    @Override
    public IFile getParentFile() {
        // A stored parent wins; otherwise the chain is rebuilt from the uri.
        return parent == null ? getParentFileRestored() : parent;
    }

    /**
     * Walks from the root over every segment except the empty first and the last, which is this
     * entry's own name. Example: "/a/b/c.txt" gives root, then a, then b, and returns b. An empty
     * internal path means this is the root, so the result is null.
     */
    private IFile getParentFileRestored() {
        if(storage == null) {
            return null;
        }
        String uriPath = uri.getPath();
        // need to remove path which leads to primary storage, we need a path inside container
        String pathInContainer = Storages.getInternalPath(storage, uriPath);
        if(pathInContainer.isEmpty()) {
            return null;
        }
        String[] subdirs = pathInContainer.split(IFile.SEPARATOR);

        // start from the container root
        NativeFile start = storage.getRootNativeFile();
        for(int i = 1; i < subdirs.length - 1; ++i) {
            // if wfa is empty then we are not able to process a current path
            if(start.wfa == null) {
                return null;
            }
            start = new NativeFile(start, subdirs[i]);
        }

        return start;
    }

    @Override
    public boolean canRead() {
        // Reports true whenever a storage is attached; the entry itself is not checked.
        return storage != null;
    }

    @Override
    public boolean renameTo(IFile to) {
        // Only NativeFile targets can be renamed; a storage rename result of 0 means success. The
        // old name and parent are captured first because getName reads the uri, which is rewritten
        // on success.
        boolean result = false;
        String oldName = getName();
        IFile parent = getParentFile();
        if (to instanceof NativeFile) {
            String pathInStorageTo = ((NativeFile) to).getPathInStorage();
            result = storage == null || storage.isReadOnly()
                    ? false : storage.rename(pathInStorage, pathInStorageTo) == 0;
            if (result) {
                // On success this object takes the new path, fresh attributes and a uri rebuilt
                // from the root, and the target shares the same attributes.
                pathInStorage = pathInStorageTo;
                canonicalPath = to.getParentFile().getAbsolutePath() + IFile.SEPARATOR + to.getName();
                wfa = getWfa(pathInStorage);
                uri = FileFactory.getChildUri(storage.getRootNativeFile(), pathInStorage);
                ((NativeFile) to).wfa = wfa;
            }
        }
        // For files, attribute entries move from the old name and parent to the target; the map is
        // replaced only when the update returns one.
        if (result && !isDirectory()) {
            Map<String, Boolean> newMap = Utils.updateAttributesOnRename(oldName, parent, to, false);
            if (newMap != null) {
                this.attributeMap = newMap;
            }
        }
        return result;
    }

    @Override
    public boolean renameTo(IFile to, boolean forceShow) {
        // forceShow has no effect here.
        return renameTo(to);
    }


    @Override
    public long getUsableSpace() {
        // 0 when no storage is attached.
        return storage == null ? 0 : storage.getUsableSpace();
    }

    public void close() {
        // Releases the handle this instance holds without resetting the field; streams call it on
        // the object that storage.openFile returned.
        storage.closeFileByHandle(handle);
    }

    @Override
    public OutputStream getOutputStream(ContentResolver contentResolver) throws FileNotFoundException {
        // Each call opens a new storage handle through the stream's initializer; null without a
        // storage.
        return storage == null ? null : new NativeOutputStream();
    }

    @Override
    public InputStream getInputStream(ContentResolver contentResolver) throws FileNotFoundException {
        // Each call opens a new read handle through the stream's initializer; null without a
        // storage.
        return storage == null ? null : new NativeInputStream();
    }

    @Override
    public boolean isRead() {
        return isRead;
    }

    /**
     * Checks whether the storage is writable; nothing is changed.
     *
     * @param writable ignored
     */
    @Override
    public boolean setWritable(boolean writable) {
        return storage != null && !storage.isReadOnly();
    }

    /**
     * Deletes this file.
     */
    @Override
    public boolean delete() {
        // Requires an attached storage with a channel that is not read-only; a delete result of 0
        // or more is success.
        boolean isFile = isFile();
        boolean result = storage != null
                && storage.getChannel() != null
                && !storage.isReadOnly()
                && storage.delete(pathInStorage) >= 0;
        // For files that are not themselves entries of the attribute store, their attribute entry
        // is removed, and the local map is cleared only when that removal succeeds.
        if (result && isFile && !Utils.isAttribute(this)) {
            if (Utils.updateAttributesOnDelete(this, false))
                this.attributeMap = null;
        }
        return result;
    }

    /**
     * Deletes this file.
     */
    @Override
    public boolean delete(boolean deleteRestore) {
        // deleteRestore has no effect here.
        return delete();
    }


    /**
     * Write-only stream over one storage handle. Each write goes directly to storage.writeFile,
     * and a short write raises IOException. Example: count 4096 with 1000 written throws. A failed
     * open leaves file null, so every write then throws.
     */
    private class NativeOutputStream extends OutputStream {

        private NativeFile file;

        {
            // Privilege 1 is chosen for a read-only storage and 66 otherwise.
            final int privilege =
                    storage.isReadOnly()
                            ? 1
                            : 66;
            file = storage.openFile(NativeFile.this, privilege);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            if (file == null) {
                throw new IOException("Native file becomes null when reading from storage.");
            }
            int writen = storage.writeFile(file.getHandle(), buffer, offset, count);
            if (writen < count) {
                throw new IOException("Insufficient space for writing! " +
                        "Need to write " + count + ", written just " + writen);
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            // Wraps the single byte in an array so all writes go through the bulk method.
            byte[] b = new byte[1];
            b[0] = (byte) oneByte;
            write(b, 0, 1);
        }

        @Override
        public void close() {
            // Does nothing when the open failed, so closing twice after a failed open is harmless.
            if (file != null) {
                file.close();
            }
        }
    }

    @Override
    public SeekableByteChannel getChannel(ContentResolver contentResolver) {
        // Every call wraps this entry in a new NativeChannel.
        return new NativeChannel(this);
    }

    @Override
    public ParcelFileDescriptor openFile(String ph, ContentResolver contentResolver) throws FileNotFoundException {

        // The write end is wrapped in AutoCloseOutputStream, so closing it at the end of the
        // transfer closes the descriptor and the reader sees end of stream. A new
        // NativeInputStream feeds the transfer, which runs on this instance's single-thread
        // executor, so calls on the same object queue behind each other. Only the read end is
        // returned.
        ParcelFileDescriptor[] pipe = null;

        // Stream the file content into a pipe on a background thread
        try {
            pipe = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor.AutoCloseOutputStream outputStream =
                    new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            interruption = new Interruption();
            es.submit(new TransferThreadRunnable(
                    getInputStream(contentResolver), outputStream,1048576, interruption));

        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Exception opening pipe", e);
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }

        return pipe[0];
    }

    @Override
    public boolean canExecute() {
        return false;
    }

    /**
     * Read stream that tracks position in Java and bounds reads by the opened file's cached
     * length(). read does not seek, so it depends on the storage handle's own position matching
     * position; only reset and skip move both together.
     */
    public class NativeInputStream extends InputStream {

        {
            // Instance initializers run in textual order, so this assignment comes before the
            // field declaration below; giving that declaration an initializer would overwrite the
            // opened file.
            file = storage.openFile(NativeFile.this, 1);
        }

        private NativeFile file;

        private long position;

        private long bytesSkipped = 0;

        private NativeInputStream() {}

        @Override
        public boolean markSupported() {
            return true;
        }

        /**
         * -1 means no mark is set.
         */
        private long markedPosition = -1;

        @Override
        public int available() throws IOException {
            if(file == null) {
                throw new IOException("Native file becomes null when reading from storage.");
            }
            // The remaining byte count is cast to int, so the result is exact only while it fits
            // in an int.
            return (int) (file.length() - position);
        }

        @Override
        public void close() throws IOException {
            if(file == null) {
                throw new IOException("Native file becomes null when reading from storage.");
            }
            // Releases the read handle; a stream whose open failed throws here instead.
            file.close();
            System.out.println("File handle " + file.getHandle() + " closed.");
        }

        @Override
        public void mark(int readLimit) {
            if (file.getHandle() < 0) {
                System.out.println();
                System.out.println("File handle reading from closed file! 1");
            }
            // readLimit is ignored; the mark stays valid until one reset uses it.
            markedPosition = position;
        }

        @Override
        public int read() throws IOException {
            byte[] buffer = new byte[1];
            int bytesRead = read(buffer);
            // Masks the byte to 0–255 so that data bytes are never confused with the -1 end
            // marker; -1 or 0 from the bulk read passes through unchanged.
            return bytesRead == 1 ? buffer[0] & 0xFF : bytesRead;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, final int byteCount) throws IOException {
            if (file == null) {
                throw new IOException("Native file becomes null when reading from storage.");
            }
            int oldHandle = file.getHandle();
            System.out.println("Before read: File handle = " + oldHandle + ", File name "+ file.getName() + ", Buffer length = "+ buffer.length +", Current position = " + position + ", byteCount " + byteCount);
            if(position == file.length()) {
                return -1;
            }
            int bytesRead = 0;
            int byteCountTmp = 0;
            // The count is clamped to the bytes left. Example: length 10, position 8 and byteCount
            // 5 read only 2.
            if (position + byteCount > file.length()) byteCountTmp = (int) (file.length() - position);
            else byteCountTmp = byteCount;
            bytesRead = storage.readFile(file.getHandle(), buffer, offset, byteCountTmp);
            position += bytesRead;
            System.out.println("After read: File handle = " + oldHandle + ", File name "+ file.getName() + ", Buffer length = "+ buffer.length +", New position = " + position + ", bytesRead " + bytesRead);
            return bytesRead;
        }

        @Override
        public synchronized void reset() throws IOException {
            if (file == null) {
                throw new IOException("Native file becomes null when reading from storage.");
            }
            if (markedPosition >= 0) {
                if (file.getHandle() < 0) {
                    System.out.println();
                    System.out.println("File handle reading from closed file! 3");
                }
                // Seeks the storage handle with origin 0 and takes the position the storage
                // reports. The mark is then cleared, so a second reset does nothing.
                position = storage.setFilePosition(file.getHandle(), markedPosition, 0);
                markedPosition = -1;
            }
        }

        @Override
        public long skip(long byteCount) throws IOException {
            if (file == null) {
                throw new IOException("Native file becomes null when reading from storage.");
            }
            // A negative count skips nothing, as InputStream allows.
            if(byteCount < 0)
                return 0;
            long fileSize = file.length();
            long newPosition = position;
            if (file.getHandle() < 0) {
                System.out.println();
                System.out.println("File handle reading from closed file! 4");
            }
            // The target is clamped to the file length. Example: position 100, length 150 and a
            // skip of 80 seek to 150 and return 50.
            if (position + byteCount < fileSize) newPosition = storage.setFilePosition(file.getHandle(), byteCount + position, 0);
            else newPosition = storage.setFilePosition(file.getHandle(), fileSize, 0);
            bytesSkipped = newPosition - position;
            position = newPosition;
            System.out.println();
            System.out.println("File handle " + file.getHandle()+ ", skipped " + bytesSkipped);
            return bytesSkipped;
        }

    }

    /**
     * Gets windows file attributes for the file.
     *
     * @return metadata for windows file.
     */
    public WindowsFileAttributes getMetaData() {
        // May be null when the attributes could not be read.
        return wfa;
    }

    /**
     * Gets internal handle for directory.
     *
     * @return internal handle for directory
     */
    public int getHandle() {
        // Also holds file handles stored by mkdir and createNewFile, not only directory handles.
        return handle;
    }

    /**
     * Sets internal handle for directory.
     */
    public void setHandle(int handle) {
        this.handle = handle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. storage, attributeMap, the executor and the
        // interruption are not written.
        dest.writeParcelable(parent, flags);
        dest.writeParcelable(wfa, flags);
        dest.writeParcelable(uri, flags);
        dest.writeString(canonicalPath);
        dest.writeString(pathInStorage);
        dest.writeInt(handle);
        dest.writeInt(isRead ? 1 : 0);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing depend only on the uri, so two objects with the same uri are equal
        // even if their cached attributes differ.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NativeFile that = (NativeFile) o;
        return uri.equals(that.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public int compareTo(IFile other) {
        // Orders by uri against any IFile, not only NativeFile instances.
        return uri.compareTo(other.getUri());
    }

    @Override
    public String toString() {
        return uri.getPath();
    }

    public String getHashPath() {
        // Replaces each path segment with its String.hashCode in decimal and appends the result to
        // the container file's path. Example: "/a/b" gives the container path plus "/97/98".
        String[] subdirs = this.pathInStorage.split(IFile.SEPARATOR);

        String internalPath = "";
        for(int i = 1; i < subdirs.length; ++i) {
            internalPath += IFile.SEPARATOR + String.valueOf(subdirs[i].hashCode());
        }
        return this.storage.getStorageFile().getAbsolutePath() + internalPath;
    }

    @Override
    public String getVisiblePath() {
        Uri uri = getUri();
        // The display prefix depends on the "nature_parameter" query value of the uri.
        String natureParameter = uri.getQueryParameter("nature_parameter");
        switch (natureParameter) {
            case "com.selberen.bestcrypt.nature.JAVA_FILE":
                // A container in a sync folder shows its cloud mirror path; any other JAVA_FILE
                // shows the phone group label followed by the uri path after the primary storage
                // root.
                if(Storages.isFolderOpenStorageInSyncFolder(this)) {
                    return Clouds.getFileUriToCopyMirrorOnCloud(getAbsolutePath()).getPath();
                } else {
                    return IFile.SEPARATOR +
                            NavigationGroups.GROUP_PHONE.getDescription() +
                            getUri().getPath().substring(PrimaryStorage.getPrimaryStorageRoot().getAbsolutePath().length());
                }
            case "com.selberen.bestcrypt.nature.saf.SD_FILE":
                // SD and USB entries show the medium's label and the canonical path after that
                // medium's root, or "/Unreachable media" when the medium is absent.
                IFile firstSdFolder = SecondaryCards.getRemovableSd(AppContext.getContext());
                return firstSdFolder != null ? IFile.SEPARATOR +
                        NavigationGroups.GROUP_SD_CARD.getDescription() +
                        this.canonicalPath.substring(firstSdFolder.getAbsolutePath().length()) : IFile.SEPARATOR + "Unreachable media";
            case "com.selberen.bestcrypt.nature.saf.USB_FILE":
                IFile firstUsbFolder = SecondaryCards.getUsbFlash(AppContext.getContext());
                return firstUsbFolder != null ? IFile.SEPARATOR +
                        NavigationGroups.GROUP_USB_FLASH.getDescription() +
                        this.canonicalPath.substring(firstUsbFolder.getAbsolutePath().length()) : IFile.SEPARATOR + "Unreachable media";
            default:
                return this.canonicalPath;
        }
    }

    @Override
    public String getVisibleName() {
        return getName();
    }

    @Override
    public String getUnchangeableText() {
        // Returns the leading part of the path the user cannot edit, checking in order: cloud
        // root, SD card, USB flash, then phone storage. Each local case requires both a path
        // prefix and a matching nature; null when nothing matches.
        if (Clouds.hasCloudNature(uri)) {
            return Clouds.getCloudByUri(uri).getRootPath();
        }

        String currentFileNature = uri.getQueryParameter("nature_parameter");
        IFile firstSdFolder = SecondaryCards.getRemovableSd(AppContext.getContext());
        if (SecondaryCards.isRemovableSdExist()
                && canonicalPath.startsWith(firstSdFolder.getAbsolutePath())
                && ("com.selberen.bestcrypt.nature.saf.SD_FILE".equals(currentFileNature) ||
                "com.selberen.bestcrypt.nature.JAVA_FILE".equals(currentFileNature))) {
            return IFile.SEPARATOR + NavigationGroups.GROUP_SD_CARD.getDescription();
        }

        IFile firstUsbFolder = SecondaryCards.getUsbFlash(AppContext.getContext());
        if (SecondaryCards.isUsbFlashExist()
                && canonicalPath.startsWith(firstUsbFolder.getAbsolutePath())
                && ("com.selberen.bestcrypt.nature.saf.USB_FILE".equals(currentFileNature) ||
                "com.selberen.bestcrypt.nature.JAVA_FILE".equals(currentFileNature))) {
            return IFile.SEPARATOR + NavigationGroups.GROUP_USB_FLASH.getDescription();
        }

        if(canonicalPath.startsWith(PrimaryStorage.getPrimaryStorageRoot().getAbsolutePath()) &&
                "com.selberen.bestcrypt.nature.JAVA_FILE".equals(currentFileNature)) {
            return IFile.SEPARATOR + NavigationGroups.GROUP_PHONE.getDescription();
        }
        return null;
    }

    @Override
    public void setLastModified(long lastModifiedDate) {
        // Stored only in the field, and the next lastModified() call overwrites it from the
        // attributes.
        lastModified = lastModifiedDate;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only status here comes only from the attribute map, not from wfa or the storage; a
        // missing map or key gives false.
        return attributeMap != null
                        && attributeMap.containsKey("isReadOnly")
                        && attributeMap.get("isReadOnly");
    }

    @Override
    public Map<String, Boolean> getAttributesMap() {
        // Refreshes attributeMap from the parent folder's map by this name, so it becomes null
        // when there is no entry.
        Map<String, Map<String, Boolean>> attributeMapTotal = getFolderAttributesMap();
        attributeMap = attributeMapTotal.get(getName());
        return attributeMap;
    }

    @Override
    public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
        IFile parent = getParentFile();
        return Utils.getAttributeMap(parent);
    }

    @Override
    public void setAttributeMap(Map<String, Boolean> attributeMap) {
        this.attributeMap = attributeMap;
    }

    @Override
    public IFile getSyncBackup(Context context) {
        // Container entries have no sync backup, so this always returns null.
        return null;
    }

    /**
     * Does nothing, unlike setDirectory(boolean). Overload resolution sends a primitive argument
     * to the other method and a Boolean object here.
     */
    @Override
    public void setDirectory(Boolean directory) {}
}
