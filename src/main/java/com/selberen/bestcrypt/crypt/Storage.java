package com.selberen.bestcrypt.crypt;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.provider.BookmarkProvider;
import com.selberen.bestcrypt.storagetask.StorageStatus;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Storage implements IStorage {

    public static final String INTERRUPTED_BY_USER = "stop";
    public static final String COMPLETED_SUCCESSFULLY = "Successfully completed";
    public static final String PASSWORD_ACCEPTED = "Password accepted";

    private int algoCounter;
    private boolean isHeaderEncrypted;
    private boolean isArchive;
    private String currentProgressValue = "";
    private volatile String progressMessage;
    private volatile String progressCaption;
    private volatile int progressPosition;
    private IFile originFile;
    /**
     * Size in bytes of the busy-name field, used both for reading it and for clearing it on close.
     */
    public static final int BUSIER_NAME_MAX_LENGTH = 28 ;                                           /** number of character allowed to store **/
    private long usedSpace = -1;

    protected IFile storageFile;                                                                    /*** Where is is located ***/
    private  String pathToStorage;

    private ArrayList<IFile> buttonFilesList;                                                       /** Helps restor a previously accessed folder **/
    /**
     * -100 marks a storage that is not open. Native handles are >= 0.
     */
    protected int handle = -100;                                                                    /** This is the storage handle **/
    private final Map<Integer, NativeFile> openFiles = new ConcurrentHashMap<>();
    private final Map<Integer, NativeFile> openFolders = new ConcurrentHashMap<>();
    private NativeFile rootNativeFile;
    protected  SeekableByteChannel channel;

//****************** Constructor **********************************************
    public Storage() {

    }

    /**
     * Creates
     * @param channel channel
     */
    public Storage(SeekableByteChannel channel) {
        this.channel = channel;
        // With a null channel, or a channel without a file, storageFile and pathToStorage stay
        // null.
        if(channel != null){
            storageFile = channel.getChannelFile();
            if(storageFile != null){
                pathToStorage = storageFile.getUri().getPath();
            }
        }
    }


    /** constructor
     * @param storageFile   the storage from which to build a channel
     */

    public Storage(IFile storageFile) {
        this.storageFile = storageFile;
        pathToStorage = this.storageFile.getUri().getPath();
        this.channel = this.storageFile.getChannel(AppContext.getContext().getContentResolver());
    }

    /** constructor
     * @param storageFile   the storage from which to build a channel
     * @param context
     */

    public Storage(IFile storageFile, Context context) {
        this.storageFile = storageFile;
        pathToStorage = this.storageFile.getUri().getPath();
        // A null context is passed through as a null ContentResolver.
        this.channel = this.storageFile
                .getChannel(context == null ? null : context.getApplicationContext().getContentResolver());
    }

    /**
     * Create Storage that has an origin
     * @param  storageFile container/archive to attach
     * @param originFile origin file
     */
    public Storage(IFile storageFile, IFile originFile) {
        this.storageFile = storageFile;
        pathToStorage = this.storageFile.getUri().getPath();
        this.channel = this.storageFile.getChannel(AppContext.getContext().getContentResolver());
        this.originFile = originFile;
    }

    public Storage(IFile storageFile, IFile originFile, Context context) {
        this.storageFile = storageFile;
        this.pathToStorage = this.storageFile.getUri().getPath();
        // The context must be non-null here, unlike the two-argument constructor.
        this.channel = this.storageFile.getChannel(context.getApplicationContext().getContentResolver());
        this.originFile = originFile;
    }

    @Override
    public boolean isMirror(){
        return originFile != null;
    }

    @Override
    public IFile getStorageFileOrigin(){
       return isMirror() ? originFile : null;
    }

    @Override
    public IFile getStorageParentFolder(){

        // For a mirror with a connection, the cloud origin's parent is used. Offline or non-mirror
        // storages use the local file's parent.
        if(isMirror() && Connectivity.isConnectionPresent(AppContext.getContext())){
            return originFile.getParentFile();
        }
        return storageFile.getParentFile();
    }

    @Override
    public void unmount(){
        // Only removes this storage from the open-storages registry. The native handle and the
        // channel stay open.
        Storages.removeFromOpenStorages(this);
    }

    @Override
    public int open(String password) {
        // The storage type is read before openStorage, so isHeaderEncrypted and isArchive are set
        // even when the password is rejected. 65536 is the same value isArchiveOpen tests as
        // 0x10000.
        int storageType = getStorageType();
        isHeaderEncrypted = storageType == 65535;
        isArchive = storageType == 65536;
        // Resets the per-operation callback count, so getAlgoCounter reflects only this open.
        algoCounter = 0;
        /** open the storage
         */
        handle = openStorage(channel.isReadOnly(), password, true);
         // A handle >= 0 means success. Only then is the busy name written and the storage
         // registered as open. Negative handles are returned to the caller unchanged.
         if (handle >= 0) {

            if(!channel.isReadOnly()) {
                setBusiedName(getBusyIdentifier().getBytes());
            }
            Storages.addToOpenStorages(this);
        }
       // Origin resolution for sync-folder storages runs whether or not the open succeeded.
       if (originFile == null  && Storages.isStorageFromSyncFolder(storageFile)) {
            originFile = Clouds.getFileToCopyMirrorOnCloud(storageFile);
            if (originFile instanceof ICloudFile && Connectivity.isConnectionPresent(AppContext.getContext())){
                IFile file =  ((ICloudFile)originFile).getFileRestored();
                if(file != null) {
                    file.getParentFile();
                }
            }
        }

        // used space is not calculated for archives larger than 1 MB on cloud
        if (!Clouds.hasCloudNature(storageFile.getUri()) || storageFile.length() <= 1048576L || !Storages.isArchiveBySignature(this)){
            // For cloud archives over 1 MiB (1048576 bytes), usedSpace stays at its previous
            // value, -1 if never set. getUsedSpace() then returns that cached value.
            usedSpace = getUsedSpace(handle);
        }

        return handle;
    }

    /**
     * creates a new storage with a random file encryption key
     * @param password
     * @param size
     */
    @Override
    public int createNewStorage(String password, long size) {
        // 2147479552 is 2^31 - 4096. Unless unlimited size is enabled, a request in the range
        // (maxSize, 2^31] is clamped down. For example, 2147483648 becomes 2147479552, which is
        // 4096 bytes less. Sizes above 2^31 pass through unchanged.
        long maxSize = 2147479552L;
        if (!OptionsFragment.isUnlimitedStorageSize(AppContext.getContext())
                && size > maxSize && size <= MAX_STORAGE_SIZE) {
            size = maxSize;
        }
        SecureRandom random = new SecureRandom();
        // The new storage gets a fresh 128-byte random key from SecureRandom, as the native
        // createNewStorage expects.
        byte fileEncryptionKey[] = new byte[128];
        random.nextBytes(fileEncryptionKey);
        handle = createNewStorage(password, fileEncryptionKey, size);
        if (handle >= 0) {
            if(!channel.isReadOnly()) {
                setBusiedName(getBusyIdentifier().getBytes());
            }
            Storages.addToOpenStorages(this);
            if ((storageFile instanceof JavaFile && !isMirror()) || storageFile instanceof SafFile) {    // if we have a valid bookmark uri from the container we update the container bookmarks
                BookmarkProvider.getDbStorage().updateExistingStorages(storageFile);
            }
        }

        // Runs even when creation failed, in which case the native call gets the negative handle.
        usedSpace = getUsedSpace(handle);
        return handle;
    }

    /**
     * write a readme file to the root of the storage
     *
     * @param resolver
     */
    private void writeReadMeToNewStorage(ContentResolver resolver, String text) {
        // If the readme file cannot be created, nothing is written. A FileNotFoundException from
        // the output stream is only logged.
        IFile readmeFile = new NativeFile(getRootNativeFile(), "readme.txt").createNewFile();
        if (readmeFile != null) {
            try {

                FileUtils.writeStringToFile(text, readmeFile.getOutputStream(resolver));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * keep track of the amount of encryption done
     * @param s
     * @return -1 if the operation was interrupted by the user, 0 otherwise.
     */
    @Override
    public int progressCallBack(String s) {
        System.out.println("************* progressCallBack: " + s);
        // Once currentProgressValue is "stop", every later call returns -1 and never overwrites
        // it. The native operation therefore keeps seeing the interruption.
        if (this.INTERRUPTED_BY_USER.equals(currentProgressValue)) {
            return -1;

        } else {
            // algoCounter is shared with progressMessage, so it counts calls to both.
            algoCounter++;
            this.currentProgressValue = s;
           return 0;
        }

    }

    @Override
    public int progressMessage(String s) {
        System.out.println("************* progressMessage: " + s);
        // progressMessage, progressCaption and progressPosition test progressMessage, while
        // progressCallBack tests currentProgressValue. setCurrentProgressValue writes both, so
        // passing "stop" there interrupts all four.
        if (this.INTERRUPTED_BY_USER.equals(progressMessage)) {
            return -1;

        } else {
            algoCounter++;
            this.progressMessage = s;
            return 0;
        }

    }

    /**
     * keep track of the progress caption
     *
     * @param s caption
     * @return -1 if the operation was interrupted by the user, 0 otherwise
     */
    @Override
    public int progressCaption(String s) {
        System.out.println("************* progressCaption: " + s);
        if (this.INTERRUPTED_BY_USER.equals(progressMessage)) {
            return -1;

        } else {
            this.progressCaption = s;
            return 0;
        }


    }

    @Override
    public int progressPosition(int i) {
        System.out.println("************* progressPosition: " + i);
        if (this.INTERRUPTED_BY_USER.equals(progressMessage)) {
            return -1;

        } else {
            this.progressPosition = i;
            return 0;
        }


    }

    @Override
    public String getProgressMessage() {

        return progressMessage;
    }

    @Override
    public String getProgressCaption() {
        return progressCaption;
    }

    @Override
    public int getProgressPosition() {
        return progressPosition;
    }

    /** close the storage
     * @return
     */
    @Override
    public boolean close() {

        boolean result = false;


        if(!channel.isReadOnly()){
            try {
                // Clears the busy name by writing 28 zero bytes while the storage handle is still
                // valid, so it must come before closeStorage. It is skipped for read-only
                // channels, which never wrote one. A failure here is logged and does not stop the
                // close.
                setBusiedName(new byte[Storage.BUSIER_NAME_MAX_LENGTH]);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
         // Open files and folders must all be closed before the native storage close. If any entry
         // stays open, neither the storage nor the channel is closed and false is returned.
         if (closeAllOpenEntries()) {
            if (closeStorage(handle) >= 0) {
                result = true;
            }
            // The channel is closed only after the native close succeeded. After a failed close
            // the storage can still be used.
            if(result){
                closeChannel();
            }
        }
        if (result) {
            // The handle is reset only on success, so after a failed close isOpen() still reports
            // true.
            handle = -100;                                                                          /** that is the uninitialized value **/

        }
        return result;
    }


    /** returns the last open fodler name
     * @return
     */
    @Override
    public IFile getLastOpenStorageFolder(){
        IFile folder = null;
        // The last entry of the traversed-folders list is the most recent folder. Null is returned
        // when the list is null or empty.
        if (buttonFilesList != null && buttonFilesList.size() > 0) {
            folder = buttonFilesList.get(buttonFilesList.size() - 1);
        }
        return folder;
    }

    /**
     * retun the file system of the container
     */

    @Override
    public String getFileSystem(Context c) {
        String[] systems = c.getResources().getStringArray(R.array.file_systems);
        String fileSystem = "N/A";
        int fileSystemType = getFileSystemType(handle);
        // A negative type gives "N/A". Any non-negative type must be a valid index into
        // R.array.file_systems.
        if(fileSystemType >= 0){
            fileSystem = systems[fileSystemType];
        }
     return fileSystem;

    }

    /** ask the core to close the storage (for inactive or disconnected external sd card
     * @return
     */

    @Override
    public int closeStorageIfDisconnected(){
         // The handle is not reset and the channel is not closed here, unlike close().
         return closeStorage(handle);
    }

    /**
     * Returns the open files that are not locked by a running thumbnail
     *
     */
    @Override
    public Set<NativeFile> getOpenFiles(){
         // Returns a new set. Files in use by a running thumbnail load are left out, and changes
         // to the set do not touch openFiles.
         Set<NativeFile> filesLockedByThumbnail = ((AppContext)AppContext.getContext()).getThumbnailLoader().getRunningThumbnails(this);
         Set<NativeFile> openFilesWithoutThumbnailRunning = new HashSet<>(openFiles.values());
         openFilesWithoutThumbnailRunning.removeAll(filesLockedByThumbnail);
        return  openFilesWithoutThumbnailRunning;
    }

    /** Returns true if the storage is from the sync folder
     * @return
     */
    public boolean isFromSyncFolder(){
        return this.pathToStorage.startsWith(PrimaryStorage.getDefaultSyncDir().getAbsolutePath());
    }

    /**
     * File that refer to the container root
     */
    @Override
    public NativeFile getRootNativeFile(){
        // Resolves the cloud origin lazily, as open() does, for storages in the sync folder. The
        // root NativeFile is created once and reused.
        if(originFile == null && Storages.isStorageFromSyncFolder(storageFile)){
            originFile = Clouds.getFileToCopyMirrorOnCloud(storageFile);
        }
        if(rootNativeFile == null){
            this.rootNativeFile = new NativeFile(this);
        }
        return rootNativeFile;
    }


    public StorageStatus getStatus(){
        StorageStatus storageStatus = null;
        byte [] busyName = new byte[Storage.BUSIER_NAME_MAX_LENGTH];
        int  response = -1;
        try {
            response  = getBusiedName(busyName);
        } catch (IOException e) {
            e.printStackTrace();
            response = -1;
        }

       // A result of 0 means the busy name is empty. Positive means another user's name was read
       // into busyName. -1, an IOException or any other negative value all map to the generic
       // error status.
       if (response == 0) {                                                                         /** no one is using it **/
             storageStatus = new StorageStatus(handle);
        } else if(response == -1) {                                                                  /** return a default error: we don't know **/
           storageStatus = new StorageStatus(handle, response);
        }  else if (response > 0) {                                                                  /** return an app successfully using it**/
           try {
               // The whole 28-byte buffer is decoded, so a shorter name keeps its trailing zero
               // bytes as NUL characters.
               String whoIsUsingIt = new String(busyName, "UTF-8");
               storageStatus = new StorageStatus(handle, response, whoIsUsingIt );
           } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
               storageStatus = new StorageStatus(handle, -1);
           }
        } else {                                                                                    /** any other error **/
           storageStatus = new StorageStatus(handle, -1 );

       }
        return storageStatus;

    }

    /**
     * Closes the channel
     */
    public void closeChannel(){
        try {
            channel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


 //    ################################ getters and setter ##################################################

    /**
     * sets the current progress value and the progress message
     */
    public void setCurrentProgressValue(String s) {
        System.out.println("************* setCurrentProgressValue: " + s);
        // Sets both fields so every progress callback sees the same value, including the "stop"
        // interruption marker.
        this.currentProgressValue = s;
        this.progressMessage = s;
    }


    /**
     * return the operation name
     * @return
     */
    public String getCurrentProgressValue() {
        return currentProgressValue;
    }


    /**
     * return the  operation counter of the current operation
     * @return the number of progress callbacks received in the current operation
     */
    public int getAlgoCounter() {
        return algoCounter;
    }

    /**
     * changes the storage password
     */
    public int change(String oldPassword, String newPassword){
        return changePassword(oldPassword, newPassword);
    }

    /**
     * toString
     */
    public String toString()    {
        return storageFile.getAbsolutePath();
    }


    /**
     * set a list with the folders traversed (used  to ease navigation to a fodler
     *
     * @param buttonFilesList
     */

    @Override
    public void setButtonFilesList(ArrayList<IFile> buttonFilesList) {
        this.buttonFilesList = buttonFilesList;
    }


    /**
     * return the list with the folders traversed (used  to ease navigation to a fodler
     * @return
     */
    @Override
    public ArrayList<IFile> getButtonFilesList(){
        return buttonFilesList;
    }


    /**
     * return  the IFile corresponding to the uri received with unsecured notation
     *
     * @param uri uri
     * @return IFile
     */

    @Override
    public IFile restoreFileByHashedUri(Uri uri) {
        // Every occurrence of the storage root path is removed from the uri path, not only the
        // leading one. The rest is split into segments, each the decimal String.hashCode of one
        // name.
        String rootOfCOntainerToRemove = getUri().getPath();
        String pathString = uri.getPath();
        String fileHashedString = pathString.replace(rootOfCOntainerToRemove, "");
        String [] fileHashedHierarchy = fileHashedString.split(IFile.SEPARATOR);
        NativeFile rootNativeFile = getRootNativeFile();
        // Starts at index 1, skipping the element before the first separator. For example,
        // "/123/-456" splits to "", "123", "-456".
        return getFileByHash(fileHashedHierarchy, 1, rootNativeFile);
    }

    /** auxiliary method to retrieve a file by hash value
     * @param fileHashedHierarchy
     * @param startingIndex
     * @param currentIFile
     * @return
     */

    private static IFile getFileByHash(String[] fileHashedHierarchy, int startingIndex, IFile currentIFile){
        // Walks the tree one hashed segment per level. Integer.parseInt throws
        // NumberFormatException on a non-numeric segment. When names share a hash, the first entry
        // returned by listFiles wins.
        IFile[] currentFilesAndFiles= null;
        IFile fileFound = null;
       if(startingIndex < fileHashedHierarchy.length) {
            currentFilesAndFiles = currentIFile.listFiles();

            if (currentFilesAndFiles != null) {
                for (IFile iFile : currentFilesAndFiles) {
                    if (iFile.getName().hashCode() == Integer.parseInt(fileHashedHierarchy[startingIndex])) {
                        startingIndex++;
                        // A directory match recurses into the next segment. A file match is
                        // returned only when it is the last segment; a file in the middle of the
                        // path gives null.
                        if (iFile.isDirectory()) {
                            fileFound = getFileByHash(fileHashedHierarchy, startingIndex, iFile);

                        } else if (startingIndex == fileHashedHierarchy.length) {
                            fileFound = iFile;
                        }
                        break;
                    }
                }
            }
        } else{
           // When all segments are consumed, the current directory itself is the result.
           fileFound  = currentIFile;
       }
        return fileFound;
    }

    //********************* IByteChannel implementation  ***************************************

    public SeekableByteChannel getChannel(){
        return channel;
    }

    @Override
    public void setCacheEnabled(boolean b) {
        this.channel.setCacheEnabled(b);
    }

    public boolean isReadOnly(){
        return channel.isReadOnly();
    }

    public long getPosition(){
        return channel.position();
    }

    public void setPosition(long newPosition){
        // position(long) returns the channel, which is stored back into the field.
        this.channel = channel.position(newPosition);
    }

    /**
     * Reads a sequence of bytes from this channel into the given buffer.
     * Returns 0 if there is no channel.
     */
    protected int read(ByteBuffer dst){
        // Returns 0 without a channel, meaning nothing read. write returns -1 instead.
        if(channel == null){
            return 0;
        }
        return this.channel.read(dst);
    }

    /**
     * Writes a sequence of bytes to this channel from the given buffer.
     * Returns -1 if there is no channel.
     */
    protected int write(ByteBuffer src) throws IOException {
        if(channel == null){
                return -1;
        }
        return channel.write(src);
    }

    /**
     * Returns the current size of this channel's file.
     *
     * @return The current size of this channel's file,
     * measured in bytes
     */
    protected long storageSize(){
        return this.channel.size();
    }

    /**
     * Forces any updates to this channel's file to be written to the storage
     * device that contains it.
     *
     * @param metaData If {@code true} then this method is required to
     *                 force changes to both the file's content and metadata
     *                 to be written to storage; otherwise, it need only
     *                 force content changes to be written
     * @throws IOException            If an I/O error occurs
     */
    protected void force(boolean metaData) throws IOException{
        this.channel.force(metaData);
    }

    protected boolean isOperatingOnUIThread(){
        boolean isUIthread = false;
        // True only on the thread that owns the main looper.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            isUIthread = true;
        }
        return   isUIthread;
    }

    /**
     * Closes all open files and folders.
     *
     * @return true: all open files and folders were closed
     */
    private boolean closeAllOpenEntries() {
        boolean result = false;

        Iterator<Map.Entry<Integer, NativeFile>> it = openFolders.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, NativeFile> pair =  it.next();
            NativeFile f = closeFolderByHandle(pair.getKey());
            if (f != null) {

                it.remove(); // avoids a ConcurrentModificationException
            }
        }

        it = openFiles.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, NativeFile> pair =  it.next();
            NativeFile f = closeFileByHandle(pair.getKey());
            if (f != null) {

                it.remove(); // avoids a ConcurrentModificationException
            }

        }

        if (openFiles.isEmpty() && openFolders.isEmpty()) {
            result = true;

        }

        return result;
    }

    /**
     * @param file
     */
    public boolean closeOpenHandles(NativeFile file) {
        // Closes every handle mapped to a file equal to the given one. Returns true only if none
        // remain, so a failed native close shows up as false.
        Iterator<Map.Entry<Integer, NativeFile>> it = openFiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, NativeFile> pair = it.next();
            if (pair.getValue().equals(file)) {
                NativeFile f = closeFileByHandle(pair.getValue().getHandle());
                if (f != null) {
                    it.remove(); // avoids a ConcurrentModificationException
                }
            }
        }
        return !openFiles.values().contains(file);
    }

    @Override
    public NativeFile openFile(NativeFile file, int writeFlags) {
        // Holding the openFiles lock makes the limit checks, eviction and insertion one step for
        // callers of openFile. openFolders has its own lock in openDirectory and countDirectory.
        synchronized (openFiles) {

            //Per file handles checking
            List<Integer> fileHandles = new ArrayList<>();
            for (Map.Entry<Integer, NativeFile> fileToSearch : openFiles.entrySet()) {
                if (fileToSearch.getValue().equals(file)) {
                    fileHandles.add(fileToSearch.getKey());
                }
            }
            // More than 10 handles for the same file triggers closing of that file's
            // lowest-numbered handle. At most one handle is closed per call.
            boolean fileHandlesPerFileLimitReached = fileHandles.size() > NativeFile.MAX_OPEN_HANDLES_PER_FILE;

            if (fileHandlesPerFileLimitReached) {

                Collections.sort(fileHandles);
                Integer keyToRemove = fileHandles.get(0);
                NativeFile f = closeFileByHandle(keyToRemove);
                if (f != null && openFiles.remove(keyToRemove) != null) {
                    fileHandlesPerFileLimitReached = false;
                }
            }

            // Per storage handles checking
            boolean fileHandlesPerStorageLimitReached = openFiles.size() > MAX_OPEN_HANDLES_PER_STORAGE;

            System.out.println("File handles per storage " +  this.getName()  +  ", "  + openFiles.size());

            if (fileHandlesPerStorageLimitReached) {

                List<Integer> sortedHandles = new ArrayList<>(openFiles.keySet());
                Collections.sort(sortedHandles);
                Integer keyToRemove = sortedHandles.get(0);
                NativeFile f = closeFileByHandle(keyToRemove);
                System.out.println("File handles closed per storage " +  this.getName()  +  ", "  + keyToRemove);
                if (f != null && openFiles.remove(keyToRemove) != null) {
                    fileHandlesPerStorageLimitReached = false;
                }
            }


            if (fileHandlesPerFileLimitReached ||  fileHandlesPerStorageLimitReached) { // if either the per file or the per storage limit is still reached we block the opening of a new file
                return null;
            }


            // An already open file reuses its existing handle instead of opening another native
            // one. This keeps one handle per file in the usual case.
            if (openFiles.containsValue(file)) // Verify if this File is already open
            {
                for (Map.Entry<Integer, NativeFile> fileToSearch : openFiles.entrySet()) {
                    if (file.equals(fileToSearch.getValue())) {
                        file.setHandle(fileToSearch.getKey());
                        return file;
                    }
                }

            } else {
                // Only a native handle >= 0 is recorded. Any other result returns null with the
                // map unchanged.
                int openFileHandle = openFile(file.getPathInStorage(), handle, writeFlags); // open native file
                System.out.println("After open File handle = " + openFileHandle + ", storage handle = " + handle);
                if (openFileHandle >= 0) {
                    file.setHandle(openFileHandle);
                    openFiles.put(openFileHandle, file);
                    return file;
                }
            }

            return null;
        }
    }

    @Override
    public NativeFile openDirectory(final NativeFile directory) {

        synchronized (openFolders) {

            List<Integer> folderHandles = new ArrayList<>();
            for (Map.Entry<Integer, NativeFile> folderToSearch : openFolders.entrySet()) {
                if (folderToSearch.getValue().equals(directory)) {
                    folderHandles.add(folderToSearch.getKey());
                }
            }
            // Same limits as openFile: more than 10 handles per folder or more than 99 per
            // storage. Each limit closes the lowest-numbered matching handle.
            boolean folderHandlesPerFolderLimitReached = folderHandles.size() > NativeFile.MAX_OPEN_HANDLES_PER_FOLDER;

            if (folderHandlesPerFolderLimitReached) {

                Collections.sort(folderHandles);
                Integer keyToRemove = folderHandles.get(0);
                NativeFile f = closeFolderByHandle(keyToRemove);
                if (f != null && openFolders.remove(keyToRemove) != null) {
                    folderHandlesPerFolderLimitReached = false;
                }
            }

            // Per storage handles checking
            boolean folderHandlesPerStorageLimitReached = openFolders.size() > MAX_OPEN_HANDLES_PER_STORAGE;

            System.out.println("Folder handles per storage " +  this.getName()  +  ", "  + openFolders.size());

            if (folderHandlesPerStorageLimitReached) {

                List<Integer> sortedHandles = new ArrayList<>(openFolders.keySet());
                Collections.sort(sortedHandles);
                Integer keyToRemove = sortedHandles.get(0);
                NativeFile f = closeFolderByHandle(keyToRemove);
                System.out.println("Folder handles closed per storage " +  this.getName()  +  ", "  + keyToRemove);
                if (f != null && openFolders.remove(keyToRemove) != null) {
                    folderHandlesPerStorageLimitReached = false;
                }
            }

            if (folderHandlesPerFolderLimitReached ||  folderHandlesPerStorageLimitReached) { // if either the per folder or the per storage limit is still reached we block the opening of a new folder
                return null;
            }

            // Unlike openFile, an already open directory is opened again, producing one handle per
            // call.
            int files = openDirectory(directory.getPathInStorage(), handle); // open native directory
            System.out.println("After open File handle = " + files + ", storage handle = " + handle);
            if (files >= 0) {
                directory.setHandle(files);
                openFolders.put(directory.getHandle(), directory);
                return directory;
            }

            return null;
        }
    }

    @Override
    public int openDirectory(String path) {
        String dr = path + "/" + "*";
        int result = openDirectory(dr, handle);
        if(result == -1){
            System.out.println("opening: Directory does not exists!");
        }
        return result;
    }



    /**
     * Registers an already open directory by its handle, applying the same
     * per folder and per storage handle limits as when opening a directory
     * @param directory
     */
    @Override
    public void countDirectory(NativeFile directory){
        // Registers a directory opened elsewhere under its current handle, so that handle must
        // already be set. If a limit is still reached, nothing is registered.
        synchronized (openFolders) {

            List<Integer> folderHandles = new ArrayList<>();
            for (Map.Entry<Integer, NativeFile> folderToSearch : openFolders.entrySet()) {
                if (folderToSearch.getValue().equals(directory)) {
                    folderHandles.add(folderToSearch.getKey());
                }
            }
            boolean folderHandlesPerFolderLimitReached = folderHandles.size() > NativeFile.MAX_OPEN_HANDLES_PER_FOLDER;

            if (folderHandlesPerFolderLimitReached) {

                Collections.sort(folderHandles);
                Integer keyToRemove = folderHandles.get(0);
                NativeFile f = closeFolderByHandle(keyToRemove);
                if (f != null && openFolders.remove(keyToRemove) != null) {
                    folderHandlesPerFolderLimitReached = false;
                }
            }

            // Per storage handles checking
            boolean folderHandlesPerStorageLimitReached = openFolders.size() > MAX_OPEN_HANDLES_PER_STORAGE;

            System.out.println("Folder handles per storage " +  this.getName()  +  ", "  + openFolders.size());

            if (folderHandlesPerStorageLimitReached) {

                List<Integer> sortedHandles = new ArrayList<>(openFolders.keySet());
                Collections.sort(sortedHandles);
                Integer keyToRemove = sortedHandles.get(0);
                NativeFile f = closeFolderByHandle(keyToRemove);
                System.out.println("Folder handles closed per storage " +  this.getName()  +  ", "  + keyToRemove);
                if (f != null && openFolders.remove(keyToRemove) != null) {
                    folderHandlesPerStorageLimitReached = false;
                }
            }

            if (folderHandlesPerFolderLimitReached ||  folderHandlesPerStorageLimitReached) { // if either the per folder or the per storage limit is still reached the folder is not registered
                return;
            }
            openFolders.put(directory.getHandle(), directory);
        }
    }



    /**
     * This method closes a file of the storage by its handle.
     *
     * @param fileHandle
     * @return the closed file, or null if it could not be closed
     */
    public NativeFile closeFileByHandle(final int fileHandle) {
        // Negative handles are never passed to the native call. After a successful close (0), the
        // file's handle is set to -100, the same "not open" value the storage uses, and its entry
        // is removed.
        if(fileHandle >= 0){
            if (closeFile(fileHandle) == 0) {
                NativeFile result = openFiles.get(fileHandle);
                result.setHandle(-100);
                openFiles.remove(fileHandle);
                return result;
            }
        }
        return null;
    }

    /**
     * This method closes a folder of the storage by its handle.
     *
     * @param folderHandle
     * @return the closed folder, or null if it could not be closed
     */
    public NativeFile closeFolderByHandle(final int folderHandle) {
        // Same rules as closeFileByHandle, applied to openFolders.
        if(folderHandle >= 0){
            if (closeDirectory(folderHandle) == 0) {
                NativeFile result = openFolders.get(folderHandle);
                result.setHandle(-100);
                openFolders.remove(folderHandle);
                return result;
            }
        }
        return null;
    }


    /**
     * to get the amount of space left on this storage
     */

    public long getUsableSpace() {
        long usableSpace;
         // Archives report the free space of the host file. Open containers ask the native layer.
         // Otherwise, including when nothing is open, -1 is returned.
         if(isArchiveOpen()){
            usableSpace = storageFile.getUsableSpace();
        } else if (isContainerOpen()) {
            usableSpace = getUsableSpace(handle);
         }else {
             usableSpace = -1;
         }

        return usableSpace;
    }

    /**
     * to get the amount of encrypted data in the container
     */
    public long getUsedSpace() {
        long usedSpace;
        // Cloud storages return the value cached at open or creation instead of querying the
        // native layer each time.
        if(Clouds.hasCloudNature(storageFile.getUri())){
          usedSpace = this.usedSpace;
        } else {
            usedSpace = getUsedSpace(handle);
        }
        return usedSpace;
    }

    /** deletes the file represented by path
     * @param path
     */
    public int delete(String path){
        return deleteFile(path, handle);
    }

    /**
     * @param path
     * @return
     */
    public int createDirectory(String path){

        return createDirectory(path, handle);
    }

    /**
     *
     * @param oldName
     * @param newName
     * @return
     */



    public int rename(String oldName, String newName){
        return rename(oldName, newName, handle);
    }


    /** invoke native FileExists
     * @param path
     * @return
     */
    public boolean fileExists(String path){
        // An empty array is passed when attributes are not needed. 0 means the file exists.
        int res = fileExists(path, handle, new byte[0]);
        return res == 0;
    }

    /** returns the array param if a file with path exists, null if not
     * @param path
     * @param array
     * @return
     */
    public byte [] fileAttributesIfExists(String path, byte [] array){
        byte fileAttributesIfExists [] = null;
        // On success, the same array is returned, filled by the native call. Otherwise null is
        // returned.
        int res = fileExists(path, handle, array);
        if (res == 0){
            fileAttributesIfExists = array;
        }
        return fileAttributesIfExists;
    }

    @Override
    public boolean isOpen()
    {
        // -100 is the "never opened or closed" value. Any negative native result also counts as
        // not open.
        return handle >= 0;                                                                         /** storage open result is fine **/
    }

    protected synchronized native  int changePassword(String password, String newPassword);
    /**
     * contrapose to open: it create a crypted storage.
     *
     * @param password password of the new storage
     * @param fileEncryptionKey a 128 long array
     * @param size, a long representing the new size of the file
     * @return
     */
    protected synchronized native int createNewStorage(String password, byte[] fileEncryptionKey, long size);


    /** with the intervention of password, it opens the storage
     * @param readOnly
     * @param password
     * @return
     */
    protected synchronized native int openStorage(boolean readOnly, String password, boolean cachingEnabled);


    /** invoke native method to create a directory
     * @param path
     * @param handle
     * @return
     */
    protected synchronized native int createDirectory(String path, int handle);




    /**
     * @return
     */
    public Uri getUri() {
        return storageFile.getUri();
    }


    /**
     * returns the storage file
     *
     * @return the storage file
     */

    @Override
    public IFile getStorageFile() {
        return  storageFile;
    }

    @Override
    public void setStorageFile(IFile file){
        storageFile = file;
    }



    /**
     * true if the open storage is an archive
     */
    public boolean isArchiveOpen(){
        // 0x10000 is the same archive type value that open() compares as 65536.
        return getOpenStorageType(handle) == 0x10000;
    }

    public boolean isContainerOpen(){
        return getOpenStorageType(handle) == 0;
    }

    /** returns the container name (without path)
     * @return
     */
    public String getName(){
        return getUri().getLastPathSegment();
    }

    /** returns the full path to the storage
     * @return
     */
    public String getPath(){
        return pathToStorage;
    }

    /**
     * Two storages are equal if they are of the same class and have the same path.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise.
     * @see #hashCode()
     */

    public boolean equals(Object obj){

        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Storage storage = (Storage) obj;

        // Equality and hash depend only on pathToStorage, so two Storage objects for the same path
        // are equal whatever their handle or open state.
        return pathToStorage.equals(storage.pathToStorage);
    }
    @Override
    public int hashCode() {
        return  pathToStorage.hashCode();
    }


    @Override
    public boolean isOnCloud(){
       return Clouds.hasCloudNature(storageFile.getUri());
    }

    public long truncate(long newSize){
        try {
            // Exceptions from the channel are logged and reported as -1.
            return channel.truncate(newSize);
        } catch(Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    public int getHandle(){
        return handle;
    }

    @Override
    public boolean isHeaderEncrypted() {
        return this.isHeaderEncrypted;
    }
    @Override
    public boolean isArchive(){
        return  this.isArchive;
    }

    public String getMimeType(){
        // Based on isArchive, which is only set by open(), so this returns ".jbc" before an open.
        return isArchive == true ? ".bca" : ".jbc";
    }

    /**
     * @param oldName
     * @param newName
     * @return
     */
    protected synchronized native int rename(String oldName, String newName, int handle);

    /** invoke native impl to delete the file
     * @param file the file to be deleted
     */
    protected synchronized native int deleteFile(String file, int handle);

    /** invoke native impl to check whether the file exists
     * @param file the file to be checked
     * @param array receives the file attributes
     */
    protected synchronized native int fileExists(String file, int handle, byte [] array);



    /**
     * Reads the directory directly under the current directory
     *
     * @param data a byte array that will receive the name and type of the encountered file or directory
     * @return 1 if a file or directory is fetched, 0 if no more elements in the directory, and <0 if error
     */
    public synchronized native int readDirectory(byte[] data, int handle);

    /**
     * Close current directory
     *
     * @return 0 if ok
     */
    public synchronized native int closeDirectory(int handle);

    /**
     * Opens native physical file by path
     *
     * @param path  path
     * @param writeFlags flags used to open the file
     * @return handler of opened native physical file
     */
    protected synchronized native int openFile(String path, int handle, int writeFlags);


    /**
     * Closes native physical file
     *
     * @return 0 if ok
     */
    protected synchronized native int closeFile(int handle);

    /**
     * Moves current position of the file with the given handle.
     *
     * @param position The position to which the file position is to be set
     */
    public synchronized native long setFilePosition(int handle, long position, int mode);

    public synchronized native int writeFile(int handle, byte[] data, int offset, int length );
    public synchronized native int readFile( int handle, byte[] data, int offset, int length);

    /** access the container to read the busied name
     * @param busyName
     * @return
     */
    protected synchronized native int  getBusiedName(byte []busyName) throws IOException;
    protected synchronized native int  setBusiedName(byte [] busyName);

    /**
     * Closes the storage
     *
     * @return >= 0 if ok
     */
    protected synchronized native int closeStorage(int handle);

    /**
     * Get storage capacity in bytes for writing
     *
     * @return storage capacity
     */
    protected synchronized native long getUsableSpace(int handle);

    /**
     * Get used space in bytes
     *
     * @return used space
     */

    protected synchronized native long getUsedSpace(int handle);

    /**
     *
     * @return file system type
     */
    protected synchronized native int getFileSystemType(int handle);
    public synchronized native int getStorageType();
    protected synchronized native int getOpenStorageType(int handle);

    /**
     * Opens native directory physical native by path
     *
     * @param path the full path of the item to be opened
     * @return handler of opened native directory
     */
    protected synchronized native int openDirectory(String path, int handle);

    /**
     * Opens native directory physical native by path with a pattern of files to be included
     *
     * @param path the full path of the item to be opened
     * @return handler of opened native directory
     */
    protected synchronized native int openDirectoryByPattern(String path, String pattern, int handle);

    /**
     * Builds the busy name as model, a colon, then the app identifier, kept within
     * BUSIER_NAME_MAX_LENGTH bytes. With an 8-byte identifier and a 30-character ASCII model, 30 +
     * 8 + 1 = 39 exceeds 28, so the model is cut to 28 - 1 - 8 = 19 characters, giving 19 + 1 + 8
     * = 28 bytes. The identifier must be at most 27 bytes, or the substring end index goes
     * negative and substring throws.
     */
    public static String getBusyIdentifier(){
        String identifier = AppContext.getContext().getString(R.string.app_identifier);
        int quotedIdentifierLength = identifier.getBytes().length;
        int modelLength = Build.MODEL.getBytes().length;
        String quotedModel;
        if(modelLength + quotedIdentifierLength + 1 <= BUSIER_NAME_MAX_LENGTH){
            quotedModel = Build.MODEL;
        }else{
            // The cut counts characters while the limit counts bytes. This matches only for
            // single-byte model characters.
            quotedModel = Build.MODEL.substring(0, BUSIER_NAME_MAX_LENGTH - 1 - quotedIdentifierLength);
        }
        return quotedModel + ":" + identifier;
    }

}
