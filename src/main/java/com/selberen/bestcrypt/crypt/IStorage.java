package com.selberen.bestcrypt.crypt;

import android.content.Context;
import android.net.Uri;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.storagetask.StorageStatus;

import java.util.ArrayList;
import java.util.Set;

/**
 * Interface of storage.
 */
public interface IStorage {

    /**
     * Minimum storage size in bytes.
     */
    long MIN_STORAGE_SIZE = 5242880;
    /**
     * Maximum storage size in bytes.
     */
    long MAX_STORAGE_SIZE = 2147483648L;
    /**
     * Maximum storage size in megabytes used in sync with cloud folders.
     */
    long MAX_STORAGE_SIZE_SYNC_MB = 20;
    /**
     * Offset which is required to fit the full storage in allotted size.
     */
    long STORAGE_SIZE_OFFSET = 0x1000;
    /**
     * Maximum allowed password length in bytes.
     */
    long MAX_PASSWORD_LENGTH_IN_BYTES = 512;
    /**
     * Minimum allowed password length.
     */
    long MIN_PASSWORD_LENGTH = 8;

    /**
     * Maximum number of opened handles per single storage.
     */
    int MAX_OPEN_HANDLES_PER_STORAGE = 99;

    /**
     * Constants for using as a size unit.
     */
    long SIZE_IN_MB = 1 << 20;

    /**
     * Method for symmetric seek functions to set absolute position from start of file.
     */
    int SEEK_MODE_FROM_BEGINNING = 0;
    /**
     * Method for symmetric seek functions to set relative position from current point.
     */
    int SEEK_MODE_CURRENT_POSITION = 1;
    /**
     * Method for symmetric seek functions to set absolute position from end of file.
     */
    int SEEK_MODE_FROM_END = 2;
    /**
     * Constant to set read access to file.
     */
    int MODE_READ = 1;
    /**
     * Constant to set write access to file.
     */
    int MODE_WRITE = 2;
    /**
     * Constant to set execute access to file.
     */
    int MODE_EXECUTE = 4;
    /**
     * Creates new file or rewrites existing with specified access.
     */
    int MODE_CREATE_ALWAYS = 64;
    /**
     * Creates new file. If file already exists returns error.
     */
    int MODE_CREATE_NEW = 32;
    /**
     * Opens file if it exists or create new one.
     */
    int MODE_OPEN_ALWAYS = 16;
    /**
     * Opens existing file. If file doesn't exist returns error.
     */
    int MODE_OPEN_EXISTING = 8;
    /**
     * Code of failed operation caused by not enough space.
     */
    int NOT_ENOUGH_SPACE = -4;
    /**
     * Code of failed operation caused by wrong password.
     */
    int WRONG_PASSWORD = -2;
    /**
     * Code of failed operation caused by wrong container file system.
     */
    int WRONG_STORAGE_FILE_SYSTEM = -3;
    /**
     * Code of failed operation caused by other internal errors.
     */
    int INTERNAL_ERROR = -1;
    /**
     * Code of failed operation caused by user cancellation.
     */
    int IS_CANCELLED = -100;
    /**
     * Returns used space in bytes.
     */
    long getUsedSpace();

    /**
     * Returns container usable space.
     */
    long getUsableSpace();

    /**
     * Reads up to length bytes from the file with given handle into the buffer starting at offset.
     */
    int readFile(int handle, byte[] buffer, int offset, int length);

    /**
     * Writes length bytes from buffer starting at offset to the file with given handle.
     */
    int writeFile(int handle, byte[] buffer, int offset, int length);

    /**
     * Sets the new length of container and returns new size.
     */
    long truncate(long size);

    /**
     * Returns seek pointer position.
     */
    long getPosition();

    /**
     * Sets seek pointer position.
     */
    void setPosition(long position);

    /**
     * Returns open container file handle.
     */
    int getHandle();

    /**
     * Returns absolute path to open container file.
     */
    String getPath();

    /**
     * Returns name of open container file.
     */
    String getName();

    /**
     * Returns uri for open container file.
     */
    Uri getUri();

    /**
     * Returns true if open container file is located on cloud.
     */
    boolean isOnCloud();

    /**
     * Returns channel used to read, write and truncate data.
     */
    SeekableByteChannel getChannel();

    /**
     * Opens container and returns status code.
     */
    int open(String pathInContainer);

    /**
     * Creates new directory in opened container located with absolute path starting from root.
     */
    int createDirectory(String pathInContainer);

    /**
     * Deletes file or empty folder located with absolute path starting from root.
     */
    int delete(String pathInContainer);

    /**
     * Renames file or folder in containers file system.
     */
    int rename(String oldNameInContainer, String newNameInContainer);

    /**
     * Closes container.
     */
    boolean close();

    /**
     * Closes container streams.
     */
    void closeChannel();

    /**
     * Closes container only if can be closed safely
     * (there is no other processes waiting for operation with the container).
     */
    int closeStorageIfDisconnected();

    /**
     * Initializes directory re-reading from container and returns created handle of directory.
     */
    int openDirectory(String pathInContainer);

    /**
     * Reads next entry of existing open directory located by handle.
     */
    int readDirectory(byte[] entry, int handleDirectory);

    /**
     * Opens given embedded entry.
     */
    NativeFile openDirectory(NativeFile nativeFile);

    /**
     * Creates new empty storage container file at specified path with specified size.
     */
    int createNewStorage(String storageFile, long storageSize);

    /**
     * Open container file's resource for reading and writing.
     */
    NativeFile openFile(NativeFile container, int mode);

    /**
     * Sets seek pointer to container in specified position.
     */
    long setFilePosition(int nativeFile, long pos, int seekMode);

    /**
     * Both arguments are plain path strings, with the current path first and the target second.
     * Swapping them still compiles, so check the order at each call.
     */
    int change(String oldPath, String newPath);

    /**
     * Check file existence.
     */
    boolean fileExists(String path);

    /**
     * Unlike fileExists, this returns the attributes as raw bytes that the caller must parse.
     * parent_dir is also passed as bytes rather than as a path String.
     */
    byte[] fileAttributesIfExists(String path, byte[] parent_dir);

    /**
     * Counts given directory's subentries.
     */
    void countDirectory(NativeFile nativeFile);

    /**
     * Closes folder by its handle.
     */
    NativeFile closeFolderByHandle(int handle);

    /**
     * Closes embedded entry by his handle.
     */
    NativeFile closeFileByHandle(int handle);

    /**
     * Cleans up all resources by closed entries.
     */
    boolean closeOpenHandles(NativeFile rootNativeFile);

    /**
     * Closes directory which was initialized for reading its content.
     */
    int closeDirectory(int handleDirectory);

    /**
     * Because this is a Set, an entry equal to one already present is not held twice. Callers must
     * not rely on iteration order, which this interface does not fix.
     */
    Set<NativeFile> getOpenFiles();

    /**
     * This fits closeOpenHandles, which takes the root NativeFile as its argument.
     */
    NativeFile getRootNativeFile();

    /**
     * Turns on or turn off caching of NativeFile entries from container.
     */
    void setCacheEnabled(boolean enabled);

    /**
     * Returns mime type of container. May be used in file chooser as file type filter.
     */
    String getMimeType();

    /**
     * Tells whether storage is an archive.
     */
    boolean isArchive();

    /**
     * Returns status of specified container.
     */
    StorageStatus getStatus();

    /**
     * The result is a plain int and this interface declares no constants for it, so the
     * implementing class fixes what each value means.
     */
    int getStorageType();

    /**
     * Indicates whether root container is opened.
     */
    boolean isOpen();

    /**
     * Indicates whether container or embedded container is opened and can be used for working with container.
     */
    boolean isContainerOpen();

    boolean isArchiveOpen();

    /**
     * Returns currently cached file list on file selection.
     */
    ArrayList<IFile> getButtonFilesList();

    /**
     * Sets file list to allow file selection in the container.
     */
    void setButtonFilesList(ArrayList<IFile> files);

    /**
     * Returns path to opened folder including container itself.
     */
    IFile getLastOpenStorageFolder();

    /**
     * Returns file object of container which is opened.
     */
    IFile getStorageFile();

    /**
     * Returns origin of container.
     */
    IFile getStorageFileOrigin();

    /**
     * Returns container parent folder as file object.
     */
    IFile getStorageParentFolder();

    /**
     * Sets file object of container.
     */
    void setStorageFile(IFile storageFile);

    /**
     * Indicates whether container has read only set or not.
     */
    boolean isReadOnly();

    /**
     * Returns true if container header is encrypted.
     */
    boolean isHeaderEncrypted();

    /**
     * Unlike the other getters here, this needs an Android Context, so it can only be called where
     * a Context is at hand.
     */
    String getFileSystem(Context context);

    boolean isMirror();

    /**
     * MAX_STORAGE_SIZE_SYNC_MB is the size limit for storage used in sync with cloud folders, and
     * it is in megabytes. Multiply it by SIZE_IN_MB (1 << 20) before comparing it with byte sizes:
     * 20 * 1048576 = 20971520 bytes. That is far below MAX_STORAGE_SIZE of 2147483648 bytes, which
     * is 2^31, one past Integer.MAX_VALUE, so it must be a long. MIN_STORAGE_SIZE is 5242880 = 5 *
     * SIZE_IN_MB.
     */
    boolean isFromSyncFolder();

    /**
     * Returns caption of container progress bar for showing different storage operations.
     */
    String getProgressCaption();

    /**
     * Returns message for container progress showing different storage operations.
     */
    String getProgressMessage();

    /**
     * Returns progress value for showing progress on the container.
     */
    int getProgressPosition();

    /**
     * Sets caption for showing in the progress in the storage operation.
     */
    int progressCaption(String caption);

    /**
     * Sets status (call back) message for showing in the progress in the storage operation.
     */
    int progressMessage(String message);

    /**
     * Sets position of progress of the storage operation.
     */
    int progressPosition(int position);

    /**
     *  Sets callback string for showing message in the progress in the storage operation.
     */
    int progressCallBack(String callBack);

    /**
     * Restores file associated with given hashed uri.
     */
    IFile restoreFileByHashedUri(Uri uri);

    int getAlgoCounter();

    /**
     * Returns current progress value.
     */
    String getCurrentProgressValue();

    /**
     * Sets current progress value.
     */
    void setCurrentProgressValue(String currentProgressValue);

    /**
     * Unmounts the storage.
     */
    void unmount();
}
