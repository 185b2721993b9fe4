/*
 * Presents one OneDrive item to the app's file layer as an IFile, holding the SDK's Item metadata
 * together with an app-side URI, canonical path and parent. Most remote operations hand a
 * OneDriveCommand to requestToOneDrive and read back one-element arrays for the result and an
 * error message, where a non-null message marks failure. Successful calls usually replace the
 * cached item with what the server returned. Objects built only from a path carry no id, so
 * exists, getFileRestored and getParentFile walk from the cloud root by child name to resolve one
 * before id-based calls such as listFiles, delete or renameTo can work. Local mirror files,
 * per-file attribute maps and parcelling connect each object to the rest of the app.
 */
package com.selberen.bestcrypt.file.onedrive;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.cloud.OneDriveCloud;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.IProgressListener;
import com.selberen.bestcrypt.file.InputStreamWithSize;
import com.selberen.bestcrypt.file.InterruptibleInputStream;
import com.selberen.bestcrypt.file.Interruption;
import com.selberen.bestcrypt.file.TransferThreadMod;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.filter.IFilenameFilter;
import com.selberen.bestcrypt.filter.SimpleFilter;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.util.Utils;
import com.onedrive.sdk.concurrency.AsyncMonitor;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.concurrency.SimpleWaiter;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.File;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemCollectionPage;
import com.onedrive.sdk.extensions.ItemReference;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class OneDriveFile implements ICloudFile {

    /**
     * Nature tag passed to Utils.buildFromPath, so the URIs this class builds are marked as
     * OneDrive ones.
     */
    public static final String NATURE = "com.selberen.bestcrypt.nature.cloud.ONE_DRIVE_FILE";
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS = "children(expand=thumbnails),thumbnails";
    /**
     * Expansion that makes the item reply carry its children collection and thumbnails; listFiles
     * and getChildByName read children from the current page of that collection.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED = "children,thumbnails";
    /**
     * App-side identity of the file; equals, hashCode, compareTo and toString all depend on it
     * alone.
     */
    private Uri uri;
    /**
     * Explicit override of the directory flag; while it is null, isDirectory() derives the answer
     * from the item's file and folder facets.
     */
    private Boolean isDirectory;
    /**
     * Cached SDK metadata; its id stays null until the item has been resolved against the server.
     */
    private Item item;
    /**
     * Resolved lazily by getParentFile and left null on the main thread by the path constructor.
     */
    private IFile parent;
    /**
     * Cached values where -1 means not yet known; length() and lastModified() re-derive them from
     * item on each call.
     */
    private long size = -1;
    /**
     * Full app path from the separator and cloud type downwards, read by getPath, getAbsolutePath,
     * getPathInCloud and mkdirs.
     */
    private String canonicalPath;
    private long lastModified = -1;
    /**
     * Per-file boolean attributes, keyed by attribute name and read by isReadOnly.
     */
    private Map<String, Boolean> attributeMap;
    /**
     * Set afresh by each upload and flagged by cancelUpload; it stays null until an upload has
     * started, and openFile passes it on as it is.
     */
    private Interruption interruption;

    // this is needed for Parcelable object creation
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public IFile createFromParcel(Parcel in) {
            return new OneDriveFile(in);
        }

        public IFile[] newArray(int size) {
            return new OneDriveFile[size];
        }
    };

    /* Root file, backed by a placeholder root item */
    public OneDriveFile() {
        item = new Item();
        // The id "root" lets getName recognise this item and show the cloud type instead of its
        // name.
        item.id = "root";
        item.name = OneDriveCloud.CLOUD_TYPE;
        item.folder = new Folder();
        item.folder.childCount = 0;
        parent = null;
        // Every path built from this root extends this prefix through the child constructors.
        canonicalPath = IFile.SEPARATOR + OneDriveCloud.CLOUD_TYPE;
        uri = Utils.buildFromPath(canonicalPath, NATURE);

        // A new Item has neither a timestamp nor a size, so these resolve to -1 and 0.
        lastModified = (item.lastModifiedDateTime != null) ? item.lastModifiedDateTime.getTimeInMillis() : -1;
        size = (item.size == null) ? 0 : item.size;
        isDirectory = true;
    }

    // Builds a file from its path only; the item carries just the name
    public OneDriveFile(Uri uriFromPath, Boolean isDirectory) {
        uri = uriFromPath;
        // The last path segment is taken as the item's name.
        String absolutePath = uri.getLastPathSegment();

        item = new Item();
        item.name = absolutePath;
        // Only Boolean.TRUE adds a folder facet; null or false leave both facets empty, so
        // isFile() reports false for such an object.
        if (isDirectory != null && isDirectory) {
            item.folder = new Folder();
        }
        // getParentFile may issue a network request, so on the main looper the parent is left
        // unresolved and the path comes from the URI instead.
        parent = isOperatingOnUIThread() ? null : getParentFile();

        // Example: a parent path of /P and the name x give /P followed by the separator and x.
        canonicalPath = (parent == null) ? uri.getPath() : parent.getAbsolutePath() + IFile.SEPARATOR + absolutePath;

        lastModified = (item.lastModifiedDateTime != null) ? item.lastModifiedDateTime.getTimeInMillis() : -1;
        size = (item.size == null) ? 0 : item.size;
        this.isDirectory = isDirectory;
    }

    // Parcelable constructor
    public OneDriveFile(Parcel in) {
        // The read order has to match writeToParcel exactly: item, uri, path, parent, size,
        // lastModified, attributes. isDirectory is not parcelled, so after unparcelling it comes
        // from the item's facets.
        item = ((ItemWrapper) in.readParcelable(ItemWrapper.class.getClassLoader())).getItem();
        uri = in.readParcelable(Uri.class.getClassLoader());
        canonicalPath = in.readString();
        parent = in.readParcelable(IFile.class.getClassLoader());
        size = in.readLong();
        lastModified = in.readLong();
        attributeMap = Utils.unParcelAttributeMap(in);
    }

    // Constructor for a child of the given parent, used by mkdirs and getSyncBackup
    public OneDriveFile(final IFile parentFile, final String childName, Boolean isDirectory) {
        this.parent = parentFile;

        item = new Item();
        item.name = childName;
        if (isDirectory != null && isDirectory) {
            item.folder = new Folder();
        }
        // The parent must be an ICloudFile; its id is copied into parentReference only when it is
        // non-empty, so the child can later reach its parent by id.
        String id = ((ICloudFile) parentFile).getId();
        if (id != null && id.length() > 0) {
            item.parentReference = new ItemReference();
            item.parentReference.id = id;
        }
        // URI and path both extend the parent's, which keeps equals consistent with siblings built
        // from a listing.
        uri = FileFactory.getChildUri(parentFile, childName);
        canonicalPath = parentFile.getAbsolutePath() + IFile.SEPARATOR + childName;

        lastModified = (item.lastModifiedDateTime != null) ? item.lastModifiedDateTime.getTimeInMillis() : -1;
        size = (item.size == null) ? 0 : item.size;
        this.isDirectory = isDirectory;
    }

    /**
     * Leaves uri, canonicalPath and parent unset; getParentFile fills path and URI right after
     * using this constructor.
     */
    private OneDriveFile(Item item) {
        super();
        this.item = item;
        this.lastModified = (item.lastModifiedDateTime != null) ? item.lastModifiedDateTime.getTimeInMillis() : -1;
        this.size = (item.size == null) ? 0 : item.size;
        // The field is still null at this point, so isDirectory() derives the value from the
        // item's facets and stores it.
        isDirectory = isDirectory();

    }

    /**
     * Used for children returned by a listing, so their URI and path derive from the listed
     * folder.
     */
    private OneDriveFile(Item item, IFile parent) {
        super();
        this.item = item;
        this.parent = parent;
        uri = FileFactory.getChildUri(parent, item.name);
        this.canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + item.name;

        this.lastModified = (item.lastModifiedDateTime != null) ? item.lastModifiedDateTime.getTimeInMillis() : -1;
        this.size = (item.size == null) ? 0 : item.size;
        isDirectory = isDirectory();

    }

    /**
     * Same as the two-argument form, but also stores the file's attribute map taken from the
     * parent's attribute data.
     */
    private OneDriveFile(Item item, IFile parent, Map<String, Boolean> attributeMap) {
        super();
        this.item = item;
        this.parent = parent;
        this.attributeMap = attributeMap;
        uri = FileFactory.getChildUri(parent, item.name);
        this.canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + item.name;

        this.lastModified = (item.lastModifiedDateTime != null) ? item.lastModifiedDateTime.getTimeInMillis() : -1;
        this.size = (item.size == null) ? 0 : item.size;
        isDirectory = isDirectory();

    }

    private boolean isOperatingOnUIThread() {
        // True when running on the Android main thread, where blocking network calls are avoided.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public String getName() {
        // The root is recognised either by the id "root" or the name "root", but only when the
        // item has an id; it is then shown as the cloud type.
        if (hasId() && ("root".equals(item.id) || "root".equals(item.name))) {
            return OneDriveCloud.CLOUD_TYPE;
        } else if (item != null && item.name != null) {
            return item.name;
        } else {
            // Falls back to the URI's last segment when the item carries no name.
            return Utils.getLastPathSegment(uri);
        }
    }

    @Override
    public Boolean isDirectory() {
        if (isDirectory == null) {
            // A folder facet without a file facet counts as a directory; an item with neither
            // facet is not one.
            return item != null && (item.file == null && item.folder != null);
        } else {
            return isDirectory;
        }
    }

    @Override
    public boolean isFile() {
        // The stricter mirror of the directory test, so an item with no facets is neither file nor
        // directory.
        return item != null && (item.file != null && item.folder == null);
    }

    @Override
    public long length() {
        // Recomputed from item on each call because exists, listFiles and uploads may replace the
        // item.
        size = (item.size == null) ? 0 : item.size;
        return size;
    }

    @Override
    public long lastModified() {
        lastModified = item.lastModifiedDateTime != null ? item.lastModifiedDateTime.getTimeInMillis() : -1;
        return lastModified;
    }

    @Override
    public IFile[] existsInLowerCase() {
        // Lists the parent with a filter built from the lowercased name; returns null when the
        // parent, its id or this item's name is unknown.
        if (parent != null && ((ICloudFile) parent).getId() != null && item != null && item.name != null) {
            return parent.listFiles(new SimpleFilter(item.name.toLowerCase()));
        }
        return null;
    }

    @Override
    public boolean exists() {
        // The cloud root is reported as existing without any request.
        if (equals(Clouds.ONE_DRIVE.getInstance().getRoot())) {
            return true;
        }
        final Item[] items = new Item[1];
        final String[] errorMsg = new String[1];
        // With an id the item is fetched directly and replaces the cache; without one the path is
        // walked from the root by name.
        if (hasId()) {

            Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
                public void execute(IOneDriveClient oneDrive) throws ClientException {
                    // Checked again inside the command because the item may have been replaced
                    // between scheduling and execution.
                    if (hasId()) {
                        items[0] = oneDrive.getDrive().getItems(item.id).buildRequest().get();
                        if (items[0] != null) {
                            item = items[0];
                        }
                    } else {
                        errorMsg[0] = "File metadata is null!";
                    }
                }
            }, errorMsg);
        } else {
            // getFileRestored also sets item and parent on this object as a side effect of the
            // walk.
            IFile fileFromRoot = getFileRestored();
            if (fileFromRoot == null) {
                errorMsg[0] = "File doesn't exist on OneDrive";
            } else {
                items[0] = ((OneDriveFile) fileFromRoot).getMetaData();
                if (items[0] == null) {
                    errorMsg[0] = "File doesn't exist on OneDrive";
                } else {
                    item = items[0];
                }
            }
        }
        // True only when no error was recorded and metadata was found, so a missing item gives
        // false rather than an exception.
        return errorMsg[0] == null && items[0] != null;
    }

    @Override
    public OneDriveFile loadFileMetadataIfExists() {
        // Called for its side effect of refreshing item, and with it the id and size, from the
        // server.
        exists();
        return this;
    }

    @Override
    public String getPath() {
        return canonicalPath;
    }

    @Override
    public String getAbsolutePath() {
        return canonicalPath;
    }

    private String getExpansionOptions(final IOneDriveClient oneDrive) {
        // every account type gets the limited expansion
        switch (oneDrive.getAuthenticator().getAccountInfo().getAccountType()) {
            default:
                return EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED;
        }
    }

    @Override
    public IFile[] listFiles() {
        // Only the current page of the children collection is turned into files.
        final Item[] items = new Item[1];
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                if (hasId()) {
                    items[0] = oneDrive.getDrive().getItems(item.id).buildRequest().expand(getExpansionOptions(oneDrive)).get();
                } else {
                    errorMsg[0] = "File metadata is null!";
                }
            }
        }, errorMsg);
        // On success this object's item is replaced by the expanded one, whose children are the
        // listing. Returns null both on failure and for an empty folder.
        if (errorMsg[0] == null && items[0].children != null) {
            item = items[0];
            int size = items[0].children.getCurrentPage().size();
            if (size > 0) {
                IFile[] files = new IFile[size];
                for (int i = 0; i < size; i++) {
                    // Each child gets this object as parent, so its path is this path plus the
                    // child's name.
                    files[i] = new OneDriveFile(items[0].children.getCurrentPage().get(i), this);
                }
                return files;
            }
        }
        return null;
    }

    @Override
    public IFile[] listFilesWithAttributes() {
        IFile[] files = null;
        final Item[] items = new Item[1];
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                if (hasId()) {
                    items[0] = oneDrive.getDrive().getItems(item.id).buildRequest().expand(getExpansionOptions(oneDrive)).get();
                } else {
                    errorMsg[0] = "File metadata is null!";
                }
            }
        }, errorMsg);
        // Same request and result rules as listFiles, with null again standing for both failure
        // and an empty folder.
        if (errorMsg[0] == null && items[0].children != null) {
            item = items[0];
            int size = items[0].children.getCurrentPage().size();
            if (size > 0) {
                files = new IFile[size];

                // Attribute data for the whole folder, keyed by child name; folders are built
                // without an entry, files with their own.
                Map<String, Map<String, Boolean>> attributesMap = Utils.getAttributeMap(this);
                for (int i = 0; i < size; i++) {
                    Item child = items[0].children.getCurrentPage().get(i);
                    if (child != null && (child.file == null && child.folder != null)) {
                        files[i] = new OneDriveFile(child, this);
                    } else {
                        files[i] = new OneDriveFile(child, this, attributesMap.get(child.name));
                    }
                }
            }
        }
        return files;
    }

    @Override
    public boolean upload(IFile file, ContentResolver cr) {
        // Uploads without progress reporting.
        return upload(file, null, cr);
    }

    @Override
    public boolean upload(final IFile file, final IProgressListener progressListener, final ContentResolver cr) {
        // An array so the anonymous callback can record a failure the method reads afterwards.
        final boolean[] failed = {false};
        IProgressCallback<Item> callback =  new IProgressCallback<Item>() {

            @Override
            public void progress(long current, long max) {
                if (progressListener != null) {
                    progressListener.onProgress(current, max);
                }
            }

            @Override
            public void success(Item result) {
                // The returned metadata replaces the cache, which is what gives item an id when
                // the upload succeeds.
                item = result;
            }

            @Override
            public void failure(ClientException error) {
                failed[0] = true;
                error.printStackTrace();
            }
        };
        InputStream inputStream = null;
        try {
            // The upload provider takes the size as an int, so files of Integer.MAX_VALUE bytes or
            // more are refused, as the downloads refuse them.
            if (file.length() >= Integer.MAX_VALUE) {
                return false;
            }
            // A fresh Interruption per upload so cancelUpload stops only the current transfer's
            // stream.
            interruption = new Interruption();
            // The source is read through a 256 KB buffer (262144 bytes) on top of the
            // interruptible stream.
            inputStream = new BufferedInputStream(
                    new InterruptibleInputStream(file.getInputStream(cr), interruption),
                    256 * 1024);
            // This request expects an input stream and a target size
            IOneDriveClient service = Clouds.ONE_DRIVE.getOneDrive().getService();
            // Chunked upload to the path relative to the cloud root, sent in 320 KB (327680 byte)
            // chunks. The file length fits the int. On success the callback replaces item,
            // and the result is judged by no failure being reported and item having an id after the
            // call returns.
            service.getDrive().getRoot()
                    .getItemWithPath(getPathInCloud())
                    .getCreateSession(new ChunkedUploadSessionDescriptor())
                    .buildRequest().post()
                    .createUploadProvider( service, inputStream, (int) file.length(), Item.class)
                    .upload(null, callback, 320 * 1024); // uploaded in 320 KB chunks
        } catch (Exception e) {
            // Any exception, including one from the SDK request chain, makes the upload report
            // false.
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed whether the upload succeeded, failed or threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return !failed[0] && item.id != null;
    }

    @Override
    public boolean copy(ICloudFile src) {
        // The copy runs in two stages: an asynchronous create request that yields a monitor, then
        // polling that monitor until the copied item is ready. Both stages block on a
        // SimpleWaiter.
        final AtomicReference<AsyncMonitor<Item>> moveMonitorResult = new AtomicReference<AsyncMonitor<Item>>();
        final SimpleWaiter moveWaiter = new SimpleWaiter();
        ICallback<AsyncMonitor<Item>> callback = new ICallback<AsyncMonitor<Item>>() {

            @Override
            public void success(AsyncMonitor<Item> result) {
                moveMonitorResult.set(result);
                moveWaiter.signal();
            }

            @Override
            public void failure(ClientException ex) {
                moveWaiter.signal();
            }
        };
        // The copy goes into this file's parent folder, whose id becomes the target reference.
        ICloudFile parent = (ICloudFile) getParentFile();
        if (item.parentReference == null) {
            item.parentReference = new ItemReference();
        }
        item.parentReference.id = parent.getId();
        Clouds.ONE_DRIVE.getOneDrive()
                .getService()
                .getDrive()
                .getItems(src.getId())
                .getCopy(item.name, item.parentReference)
                .buildRequest()
                .create(callback);
        // Blocks until the create request reports success or failure.
        moveWaiter.waitForSignal();
        final AtomicReference<Item> taskResult = new AtomicReference<Item>();
        AsyncMonitor<Item> monitor = moveMonitorResult.get();
        // A null monitor means the create request failed, so no polling happens and the method
        // returns false.
        if (monitor != null) {
            final SimpleWaiter waiter = new SimpleWaiter();
            // Polls every 1000 ms; on success the copied item replaces this object's metadata.
            monitor.pollForResult(1000, new IProgressCallback<Item>() {

                @Override
                public void progress(long current, long max) {
                }

                @Override
                public void success(Item result) {
                    item = result;
                    taskResult.set(result);
                    waiter.signal();
                }

                @Override
                public void failure(ClientException ex) {
                    waiter.signal();
                }
            });
            waiter.waitForSignal();
        }
        return taskResult.get() != null;
    }

    private Item getMetaData() {
        // Gives other instances access to this object's cached item during path walks.
        return item;
    }

    @Override
    public IFile getFileRestored() {
        // Walks from the cloud root one segment at a time, each step listing a folder from the
        // server. The internal path's leading separator leaves an empty first entry, so the loop
        // starts at 1. For segments a and b the split gives three entries: step 1 finds a under
        // the root and records it as parent, since 1 equals length minus 2, and step 2 finds b.
        // Returns null as soon as a segment is missing.
        String cloudPath = Clouds.ONE_DRIVE.getInternalPath(uri.getPath());
        String pathSegments[] = cloudPath.split(IFile.SEPARATOR);
        IFile cloudFile = Clouds.ONE_DRIVE.getInstance().getRoot();
        for (int i = 1; i < pathSegments.length; i++) {
            if (cloudFile == null) {
                return null;
            } else {
                cloudFile = ((OneDriveFile) cloudFile).getChildByName(pathSegments[i]);
                // A path with one segment has the root as parent and returns right after the first
                // lookup.
                if (pathSegments.length == 2) {
                    parent = Clouds.ONE_DRIVE.getInstance().getRoot();
                    if (cloudFile != null) {
                        item = ((OneDriveFile) cloudFile).getMetaData();
                        return cloudFile;
                    } else {
                        return null;
                    }
                } else if (i == pathSegments.length - 2) {
                    parent = cloudFile;
                }
            }
        }
        if (cloudFile != null) {
            // The found item's metadata is copied into this object, so it gains an id.
            item = ((OneDriveFile) cloudFile).getMetaData();
            return cloudFile;
        }
        return null;
    }

    @Override
    public void restoreBooked(String id, boolean isFolder) {
        if (item.id == null) {
            item.id = id;
        }
        if (item.folder == null && item.file == null) {
            if (isFolder) {
                item.folder = new Folder();
                item.file = null;
            } else {
                item.folder = null;
                item.file = new File();
            }
        }
    }

    @Override
    public String getId() {
        if (item == null) {
            return null;
        } else {
            return item.id;
        }
    }

    @Override
    public boolean isDeleted() {
        // An item counts as deleted only when its deleted facet carries a state.
        return item.deleted != null && item.deleted.state != null;
    }

    /**
     * Runs the lookup inside a request; returns null on error or when no child has that name.
     */
    private IFile getChildByName(final String name) {
        final IFile[] result = new IFile[1];
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                if (hasId()) {
                    result[0] = getChildByName(oneDrive, name);
                } else {
                    errorMsg[0] = "File metadata is null!";
                }
            }
        }, errorMsg);
        if (errorMsg[0] == null) {
            return result[0];
        } else {
            return null;
        }
    }

    private IFile getChildByName(final IOneDriveClient oneDrive, final String childName) {
        final IFile[] result = new IFile[1];
        final Item[] items = new Item[1];

        // Also refreshes this object's item with the expanded one when the reply has children.
        items[0] = oneDrive.getDrive().getItems(item.id).buildRequest().expand(getExpansionOptions(oneDrive)).get();

        ItemCollectionPage children = items[0].children;
        if (children != null) {
            item = items[0];
            // Only the current page is searched, and the loop does not stop at a match, so with
            // duplicate names the last one wins.
            for (Item child : items[0].children.getCurrentPage()) {
                if (child.name.equals(childName)) {
                    result[0] = new OneDriveFile(child, this);
                }
            }
        }
        return result[0];
    }

    @Override
    public IFile[] listFiles(IFilenameFilter filter) {
        // Returns null when the listing is null, and an empty array when no entry passes the
        // filter.
        IFile[] fileList = listFiles();
        if (filter == null || fileList == null) {
            return fileList;
        }
        List<IFile> files = new ArrayList<>();
        for (IFile file : fileList) {
            if (filter.accept(this, file.getName())) {
                files.add(file);
            }
        }
        return files.toArray(new IFile[files.size()]);
    }

    @Override
    public boolean isHidden() {
        // Names starting with a dot count as hidden.
        return getName().startsWith(".");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setUri(Uri newUri) {
        // Only the URI changes; canonicalPath and item are left as they were.
        uri = newUri;
    }

    @Override
    public String[] list() {
        // Returns null for both a failed listing and an empty folder.
        IFile[] files = listFiles();
        String[] stringList = null;
        if (files != null && files.length > 0) {
            stringList = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                stringList[i] = files[i].getName();
            }
        }
        return stringList;
    }

    @Override
    public String[] list(IFilenameFilter filter) {
        // The filter sees only names, with this folder as directory argument.
        String[] entries = list();
        if (filter == null || entries == null) {
            return entries;
        }
        List<String> matches = new ArrayList<>();
        for (String entry : entries) {
            if (filter.accept(this, entry)) {
                matches.add(entry);
            }
        }
        return matches.toArray(new String[matches.size()]);
    }

    @Override
    public boolean delete() {
        // Deleting by default also removes the local mirror.
        return delete(true);
    }

    @Override
    public boolean delete(boolean withMirrorOnLocalStorage) {
        // Taken before the request, while the cached item still describes the remote file.
        boolean isFileForDelete = isFile();
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                if (hasId()) {
                    oneDrive.getDrive().getItems(item.id).buildRequest().delete();
                } else {
                    errorMsg[0] = "File metadata is null!";
                }
            }
        }, errorMsg);
        // Success of the remote delete is judged only by no error being recorded.
        boolean requestResult = errorMsg[0] == null;
        // When the mirror is included, the result becomes whether the local mirror is gone, either
        // already absent or deleted now.
        if (withMirrorOnLocalStorage && requestResult) {
            IFile mirrorFile = JavaFile.getFileForMirrorOnSDCard(this);
            boolean deleteMirrorReslt = !mirrorFile.exists() || mirrorFile.delete();
            // Attribute records are updated only for plain files that are not themselves attribute
            // files, and the cached map is dropped when that update succeeds.
            if (deleteMirrorReslt && isFileForDelete && !Utils.isAttribute(this)
                    && Utils.updateAttributesOnDelete(this, true)) {
                attributeMap = null;// attributes for this has been deleted.
            }

            if (deleteMirrorReslt) {
                // Synchronization info is removed only once the mirror file no longer exists.
                CopyService.removeSynchronizationInfo(mirrorFile);
            }
            return deleteMirrorReslt;
        }

        return requestResult;
    }

    @Override
    public IFile mkdir() {

        // Needs a parent with an id; the created folder replaces this object's item and is also
        // returned as a new object.
        final Item[] items = new Item[1];
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                if (parent == null || ((ICloudFile) parent).getId() == null) {
                    errorMsg[0] = "Parent metadata is null!";
                } else {

                    Item folder = new Item();
                    folder.name = getName();
                    // Declare the item as a folder
                    folder.folder = new Folder();
                    items[0] = oneDrive.getDrive().getItems(((ICloudFile) parent).getId()).getChildren().buildRequest().create(folder);
                    if (items[0] != null) {
                        item = items[0];
                    }
                }
            }
        }, errorMsg);
        if (errorMsg[0] == null && items[0] != null) {
            return new OneDriveFile(items[0], parent);
        }
        return null;
    }

    @Override
    public boolean mkdirs() {
        // Each missing segment from the root downwards is created. mkdir replaces the new object's
        // item, so the next child built from it has a parent id.
        String cloudPath = Clouds.ONE_DRIVE.getInternalPath(canonicalPath);
        String pathSegments[] = cloudPath.split(IFile.SEPARATOR);
        IFile cloudFile = Clouds.ONE_DRIVE.getInstance().getRoot();
        boolean result = true;
        for (int i = 1; i < pathSegments.length; i++) {
            cloudFile = new OneDriveFile(cloudFile, pathSegments[i], true);
            if (!cloudFile.exists()) {
                // The non-short-circuit & runs mkdir for the remaining segments even after one has
                // failed, while the result stays false.
                result = result & cloudFile.mkdir() != null;
            }
        }
        return result;
    }

    @Override
    public IFile getParentFile() {
        // The parent is cached once found. With a parent reference the parent item is fetched by
        // id; without one, getFileRestored sets it as a side effect. Returns null when neither way
        // finds it.
        if (parent == null) {
            if (item.parentReference != null) {
                Item[] resultFile = {null};
                String[] errorMsg = {null};
                Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
                    @Override
                    public void execute(IOneDriveClient oneDrive) throws ClientException {
                        if (item == null || item.parentReference == null || item.parentReference.id == null) {
                            errorMsg[0] = "Parent metadata is null!";
                        } else {
                            resultFile[0] = oneDrive.getDrive().getItems(item.parentReference.id)
                                    .buildRequest().get();
                        }
                    }
                }, errorMsg);
                if (errorMsg[0] == null && resultFile[0] != null) {
                    parent = new OneDriveFile(resultFile[0]);
                    // The parent's path is rebuilt as the cloud root path plus this file's
                    // internal parent path, and its URI is derived from that path.
                    String rootPath = Clouds.ONE_DRIVE.getRootPath();
                    String internalPath = Clouds.ONE_DRIVE.getInternalPath(Utils.getParentPath(canonicalPath));
                    ((ICloudFile) parent).setCanonicalPath(rootPath + internalPath);
                    ((ICloudFile) parent).setUri(Utils.buildFromPath(parent.getAbsolutePath(), NATURE));
                }
            } else {
                getFileRestored();
            }
        }
        return parent;
    }

    @Override
    public void setCanonicalPath(String absolutePath) {
        canonicalPath = absolutePath;
    }

    @Override
    public boolean renameTo(IFile dst) {
        // Renaming by default also renames the local mirror.
        return renameTo(dst, true);
    }

    @Override
    public long getUsableSpace() {
        // Returns the drive quota's remaining bytes, or -1 when the request fails or the drive
        // reports no quota.
        final Drive[] drive = new Drive[1];
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                Item folder = new Item();
                folder.name = getName();
                // Declare the item as a folder
                folder.folder = new Folder();
                drive[0] = oneDrive.getDrive().buildRequest().get();
            }
        }, errorMsg);
        if (errorMsg[0] == null && drive[0].quota != null) {
            return drive[0].quota.remaining;
        }
        return -1;
    }

    @Override
    public IFile createNewFile() {
        // Needs a parent with an id; writes an empty byte array as the content of the child named
        // getName(), which creates an empty file, then caches and returns its metadata.
        final Item[] items = new Item[1];
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                if (parent == null || ((ICloudFile) parent).getId() == null) {
                    errorMsg[0] = "Parent metadata is null!";
                } else {
                    Item file = new Item();
                    file.name = getName();
                    file.file = new File();
                    items[0] = oneDrive.getDrive().getItems(((ICloudFile) parent).getId())
                            .getChildren().byId(file.name).getContent().buildRequest().put(new byte[0]);
                    if (items[0] != null) {
                        item = items[0];
                    }
                }
            }
        }, errorMsg);
        if (errorMsg[0] == null && items[0] != null) {
            return new OneDriveFile(items[0], parent);
        }
        return null;
    }

    @Override
    public InputStream getInputStream(ContentResolver cr) throws FileNotFoundException {
        // Errors are turned into a null return rather than an exception.
        final String[] errorMsg = new String[1];
        final InputStream[] inputStream = new InputStream[1];
        inputStream[0] = null;
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                // A file known only by path, or by a bookmark's id, gets its metadata loaded first,
                // so that it has an id to download by and a size.
                if (!hasId() || item.size == null) {
                    loadFileMetadataIfExists();
                }
                if (!hasId() || item.size == null) {
                    errorMsg[0] = "File has no metadata!";
                } else if (item.size >= Integer.MAX_VALUE) {
                    errorMsg[0] = "File is too big to be downloaded!";
                } else {
                    inputStream[0] = oneDrive.getDrive().getItems(item.id).getContent().buildRequest().get();
                }
            }
        }, errorMsg);
        if (errorMsg[0] == null) {
            // The size is below Integer.MAX_VALUE, so it fits the int of the stream wrapper.
            return new InputStreamWithSize(inputStream[0], item.size.intValue());
        }
        return null;
    }

    @Override
    public String getPathInCloud() {
        // Translates the app path into the path the service uses relative to the cloud root, which
        // upload addresses.
        return Clouds.ONE_DRIVE.getPathInCloud(canonicalPath);
    }

    @Override
    public void cancelUpload() {
        // Only affects a running upload; without one nothing happens.
        if (interruption != null) interruption.setInterrupted(true);
    }


    @Override
    public boolean renameTo(IFile dst, boolean withMirrorOnLocalStorage) {
        // The update sends the destination's name and its parent's id, so one call both renames
        // and moves. The destination's parent must be an ICloudFile with an id.
        boolean result = true;
        final Item[] items = {null};
        // Name and parent are read before the request, since a successful update replaces item
        // with the new name.
        String currentName = getName();
        IFile parent = getParentFile();
        IFile localFile = null;
        if(withMirrorOnLocalStorage) {
            localFile = JavaFile.getFileForMirrorOnSDCard(this);
        }
        final IFile requestedFile = dst;
        final String[] errorMsg = new String[1];
        Clouds.ONE_DRIVE.getOneDrive().requestToOneDrive(new OneDriveCommand() {
            public void execute(IOneDriveClient oneDrive) throws ClientException {
                Item item = new Item();
                item.name = requestedFile.getName();
                item.parentReference = new ItemReference();
                item.parentReference.id = ((ICloudFile) requestedFile.getParentFile()).getId();
                if (hasId()) {
                    items[0] = oneDrive.getDrive().getItems(OneDriveFile.this.item.id).buildRequest().update(item);
                    if (items[0] != null) {
                        OneDriveFile.this.item = items[0];
                    }
                } else {
                    errorMsg[0] = "File metadata is null!";
                }
            }
        }, errorMsg);
        if (errorMsg[0] != null || items[0] == null) {
            result = false;
        }
        // Attribute records follow the rename only for files.
        if (result && !isDirectory()) {
            Map<String, Boolean> attributes = Utils.updateAttributesOnRename(currentName, parent, dst, true);
            if (attributes != null) {
                attributeMap = attributes;
            }
        }
        // The local mirror is renamed only when it lies in storage from the sync folder.
        if (result && localFile != null && Storages.isStorageFromSyncFolder(localFile)) {
            IFile dstLocal = JavaFile.getFileForMirrorOnSDCard(dst);
            localFile.renameTo(dstLocal);
        }
        return result;
    }

    @Override
    public SeekableByteChannel getChannel(ContentResolver cr) {
        // Reads go through a channel provided by the OneDrive helper for this file.
        return Clouds.ONE_DRIVE.getOneDrive().getChannel(this);
    }

    @Override
    public OutputStream getOutputStream(ContentResolver cr) throws FileNotFoundException {
        // Writing through a stream is not offered; callers receive null.
        return null;
    }

    @Override
    public boolean isRead() {
        return true;
    }

    @Override
    public boolean setWritable(boolean writable) {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(String mode, ContentResolver cr) throws FileNotFoundException {
        // The caller reads from one end of a pipe while a transfer thread writes this file's
        // content into the other end, which closes automatically when the thread finishes.
        ParcelFileDescriptor[] pipe = null;

        try {
            pipe = ParcelFileDescriptor.createPipe();
            android.os.ParcelFileDescriptor.AutoCloseOutputStream output =
                    new android.os.ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            // Transfer interval of 1 MB (1048576 bytes) handed to the transfer thread.
            int trInterval = 1024 * 1024;
            TransferThreadMod trTrhead = new TransferThreadMod(this, cr, output, trInterval, interruption);

            trTrhead.start();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
            // A pipe that cannot be created is reported as FileNotFoundException, the checked
            // exception this method declares.
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }

        return (pipe[0]);
    }

    @Override
    public int compareTo(IFile another) {
        // Ordering follows the URIs, consistent with equals.
        return getUri().compareTo(another.getUri());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads; the SDK item travels inside an
        // ItemWrapper.
        dest.writeParcelable(new ItemWrapper(item), flags);
        dest.writeParcelable(uri, flags);
        dest.writeString(canonicalPath);
        dest.writeParcelable(parent, flags);
        dest.writeLong(size);
        dest.writeLong(lastModified);
        Utils.parcelAttributeMap(attributeMap, dest);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OneDriveFile another = (OneDriveFile) o;

        // Two objects are equal when their URIs match, whatever their cached metadata.
        return uri.equals(another.uri);
    }

    @Override
    public String toString() {
        return uri.getPath();
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public IFile getSyncBackup(Context cx) {
        // The backup is a sibling in the same parent, named after this file plus the sync
        // protection suffix and marked not to be a directory.
        String ext = cx.getString(R.string.protection_suffix_sync);
        return new OneDriveFile(getParentFile(), getName() + ext, false);
    }

    @Override
    public boolean canExecute() {
        return false;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public String getVisiblePath() {
        return canonicalPath;
    }

    @Override
    public String getVisibleName() {
        return getName();
    }

    @Override
    public String getUnchangeableText() {
        // The fixed prefix of visible paths: the separator followed by the cloud type.
        return IFile.SEPARATOR + Clouds.ONE_DRIVE.getInstance().getCloudType();
    }

    @Override
    public Clouds getCloud() {
        return Clouds.ONE_DRIVE;
    }

    @Override
    public boolean isFromSameCloud(ICloudFile another) {
        // Same cloud when both return the same Clouds constant.
        return another.getCloud().equals(getCloud());
    }

    @Override
    public void setLastModified(long lastModifiedTime) {
        // Only the cached field changes; lastModified() recomputes from item, so the next read
        // replaces this value.
        this.lastModified = lastModifiedTime;
    }

    @Override
    public boolean isReadOnly() {
        // True only when the map holds isReadOnly set to true.
        return attributeMap != null && attributeMap.containsKey("isReadOnly")
                && attributeMap.get("isReadOnly");
    }

    @Override
    public String getDownloadUrl() {
        return null;
    }

    @Override
    public Map<String, Boolean> getAttributesMap() {
        // Looks this file's name up in the parent folder's attribute data, so the result can be
        // null.
        attributeMap = getFolderAttributesMap().get(getName());
        return attributeMap;
    }

    @Override
    public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
        return Utils.getAttributeMap(getParentFile());
    }

    @Override
    public void setAttributeMap(Map<String, Boolean> map) {
        attributeMap = map;
    }

    private boolean hasId() {
        // Id-based requests need both an item and its id.
        return item != null && item.id != null;
    }

    @Override
    public void setDirectory(Boolean isDirectory) {
        // A null value makes isDirectory() fall back to the item's facets again.
        this.isDirectory = isDirectory;
    }
}
