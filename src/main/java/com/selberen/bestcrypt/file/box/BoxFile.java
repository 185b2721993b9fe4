/*
 * Represents one Box item, file or folder, as an IFile. It keeps the Box SDK metadata in item and
 * a path-based uri and canonicalPath. Each remote step runs inside a BoxCommandFile or
 * BoxCommandFolder that is handed, with a one-element errorMessage array, to Clouds.BOX.getBox().
 * Results come back through one-element arrays captured by those anonymous commands, and a method
 * reports success only when errorMessage stays null and the result slot is filled. Objects built
 * from a path or name alone have no Box id, so exists, getParentFile and upload call
 * getFileRestored, which walks the path by name from the root to fill item and parent. Successful
 * calls replace item with the metadata Box returns, so later calls use the fresh id.
 */
package com.selberen.bestcrypt.file.box;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxListItems;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.models.BoxVoid;
import com.gc.iotools.stream.is.InputStreamFromOutputStream;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.cloud.BoxCloud;
import com.selberen.bestcrypt.cloud.Clouds;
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

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BoxFile implements ICloudFile {

    /**
     * Nature tag passed to Utils.buildFromPath when this class builds a uri itself, for the root
     * and for a parent found by getParentFile.
     */
    public final static String NATURE = "com.selberen.bestcrypt.nature.cloud.BOX_FILE";

    /**
     * Current Box metadata. It can be null when a constructor got a null isDirectory, and it is
     * replaced after a successful upload, copy, rename, create, mkdir, exists or getFileRestored.
     */
    private BoxItem item;
    private Uri uri;
    /**
     * Lazily filled by getParentFile or as a side effect of getFileRestored; the root mock leaves
     * it null.
     */
    private IFile parent;
    private String canonicalPath;
    /**
     * Cached modification time in milliseconds, -1 when item has no modified_at; written to the
     * parcel.
     */
    private long lastModified = -1;
    /**
     * A new Interruption is created by each upload call; cancelUpload and openFile use whatever
     * instance is stored here at that moment.
     */
    private Interruption interruption;
    /**
     * Per-file flags such as "isReadOnly", taken from the parent folder's attribute map keyed by
     * this item's name.
     */
    private Map<String, Boolean> attributeMap;
    /**
     * When non-null this explicit flag wins over item's type in isDirectory(); null means derive
     * it from the type.
     */
    private Boolean isDirectory;

    /**
     * Field list sent with info, listing and update requests. isDeleted reads item_status and
     * getChildByName reads name and type, which are among these fields.
     */
    private static final String[] FIELDS = new String[] {"id", "type", "name", "size", "modified_at", "parent", "item_status"};


    /**
     * Constructor is used to create BoxFile mock for the root directory
     */
    public BoxFile() {
        // The root is modelled as a folder with id "0"; getName maps that id back to the cloud
        // type name.
        LinkedHashMap<String,Object> boxFolderMap = new LinkedHashMap<String,Object>();
        boxFolderMap.put("type", "folder");
        boxFolderMap.put("id", "0");
        boxFolderMap.put("name", BoxCloud.CLOUD_TYPE);
        item = new BoxFolder(boxFolderMap);
        parent = null; //mock
        // root
        canonicalPath = IFile.SEPARATOR + BoxCloud.CLOUD_TYPE;
        // canonicalPath is built as the separator plus CLOUD_TYPE, and the uri is derived from
        // that path.
        uri = Utils.buildFromPath(canonicalPath, NATURE);
        lastModified = item.getModifiedAt() != null ? item.getModifiedAt().getTime() : -1;
        isDirectory = true;
    }


    /**
     * Constructor is used to create BoxFile mock for uri
     * @param uri  is uri representing path of item
     * @param isDirectory  item is file is directory or file
     */
    public BoxFile(Uri uri, Boolean isDirectory) {
        // uri must be set before getParentFile runs below, because getParentFile can fall through
        // to getFileRestored, which splits uri.getPath().
        this.uri = uri;
        String fileName = uri.getLastPathSegment();
        LinkedHashMap<String,Object> itemMap = new LinkedHashMap<String,Object>();
        itemMap.put("name", fileName);
        // With a null isDirectory no item is built, so item stays null unless getFileRestored,
        // reached via getParentFile, finds the metadata.
        if (isDirectory != null) {
            if (isDirectory) {
                itemMap.put("type", "folder");
                this.item = new BoxFolder(itemMap);
            } else {
                itemMap.put("type", "file");
                this.item = new com.box.androidsdk.content.models.BoxFile(itemMap);
            }
        }
        // Skipped on the main thread because getParentFile can issue Box requests; the object then
        // keeps a null parent until getParentFile is called elsewhere.
        parent = isOperatingOnUIThread() ? null : getParentFile();
        // root
        canonicalPath = parent == null ? uri.getPath() : parent.getAbsolutePath() + IFile.SEPARATOR + fileName;
        lastModified = item != null && item.getModifiedAt() != null ? item.getModifiedAt().getTime() : -1;
        this.isDirectory = isDirectory;
    }


    /**
     * parcel only constructor
     * @param in
     */
    public BoxFile(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. isDirectory is not
        // parcelled, so the restored object derives it from item's type.
        item = ((BoxItemWrapper) in.readParcelable(BoxItemWrapper.class.getClassLoader())).getItem();
        uri = in.readParcelable(Uri.class.getClassLoader());
        canonicalPath = in.readString();
        parent = in.readParcelable(IFile.class.getClassLoader());
        lastModified = in.readLong();
        attributeMap = Utils.unParcelAttributeMap(in);
    }


    /**
     * Constructor is used to create BoxFile for box file
     * @param item is box item
     */
    private BoxFile(BoxItem item) {
        this.item = item;
        lastModified = item != null && item.getModifiedAt() != null ? item.getModifiedAt().getTime() : -1;
        // The field is still null here, so isDirectory() answers from item's type, and that answer
        // is then stored as the explicit flag.
        isDirectory = isDirectory();
    }

    /**
     * Constructor is used to create BoxFile for item
     * @param item is box item
     * @param parent is parent file
     */
    private BoxFile(BoxItem item, IFile parent) {
        this.item = item;
        this.parent = parent;
        // Used for children found by listing or lookup: uri and path are derived from the parent
        // plus the Box name.
        uri = FileFactory.getChildUri(parent, item.getName());
        canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + item.getName();
        lastModified = item != null && item.getModifiedAt() != null ? item.getModifiedAt().getTime() : -1;
        isDirectory = isDirectory();
    }


    /**
     * Constructor is used to create BoxFile
     * @param item is box item
     */
    private BoxFile(BoxItem item, IFile parent, Map<String, Boolean> attributeMap) {
        this.item = item;
        this.parent = parent;
        this.attributeMap = attributeMap;
        uri = FileFactory.getChildUri(parent, item.getName());
        canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + item.getName();
        lastModified = item != null && item.getModifiedAt() != null ? item.getModifiedAt().getTime() : -1;
        isDirectory = isDirectory();
    }


    /**
     * Constructor is used to create BoxFile for item
     * @param parent is parent file
     * @param name is name of item
     * @param isDirectory flag if box item is folder
     */
    public BoxFile(IFile parent, String name, Boolean isDirectory) {
        this.parent = parent;
        LinkedHashMap<String,Object> itemMap = new LinkedHashMap<String,Object>();
        itemMap.put("name", name);
        // parent must be an ICloudFile. Its id, when known, is stored under "parent", which lets
        // mkdirs and createNewFile find the target folder.
        String parentId = ((ICloudFile)parent).getId();
        if (parentId != null) {
            itemMap.put("parent", parentId);
        }
        if (isDirectory != null) {
            if (isDirectory) {
                itemMap.put("type", "folder");
                this.item = new BoxFolder(itemMap);
            } else {
                itemMap.put("type", "file");
                this.item = new com.box.androidsdk.content.models.BoxFile(itemMap);
            }
        }
        uri = FileFactory.getChildUri(parent, name);
        canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + name;
        lastModified = item != null && item.getModifiedAt() != null ? item.getModifiedAt().getTime() : -1;
        this.isDirectory = isDirectory;
    }


    /**
     * Check if method is running on UI thread
     *
     * @return flag if is operating on UI thread
     */
    private boolean isOperatingOnUIThread() {
        // True when the current thread's Looper is the main Looper; that thread must not block on
        // Box requests.
        return Looper.myLooper() == Looper.getMainLooper();
    }


    /**
     * Getter for Box item
     * @return Box item
     */
    public BoxItem getMetaData() {
        return item;
    }


    @Override
    public boolean upload(IFile pcFile, ContentResolver resolver) {
        return upload(pcFile, null, resolver);
    }


    @Override
    public boolean upload(final IFile oldFile, final IProgressListener progressListener, final ContentResolver resolver) {
        // One-element arrays let the anonymous command hand its result and any error message back
        // to this method.
        final com.box.androidsdk.content.models.BoxFile[] uploaded = new com.box.androidsdk.content.models.BoxFile[1];
        final String[] errorMessage = new String[1];

        // Replaces any earlier Interruption, so cancelUpload only reaches the upload started most
        // recently.
        interruption = new Interruption();

        Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
            @Override
            public void execute(BoxApiFile service) throws BoxException {
                BufferedInputStream bis = null;
                try {
                    // The source stream is read through a 262144-byte buffer and wrapped in an
                    // InterruptibleInputStream tied to interruption, so cancelUpload can act on a
                    // transfer already in progress.
                    bis = new BufferedInputStream(new InterruptibleInputStream(oldFile.getInputStream(resolver), interruption), 262144);
                    ProgressListener pl = new ProgressListener() {
                        public void onProgressChanged(long numBytes, long totalBytes) {
                            if (progressListener != null) {
                                progressListener.onProgress(numBytes, totalBytes);
                            }
                        }
                    };
                    // A known id means a new version of the existing Box file is uploaded. Without
                    // an id, getFileRestored looks the name up under the parent first.
                    if (item != null) {
                        if (item.getId() != null) {
                            uploaded[0] = service.getUploadNewVersionRequest(bis, item.getId()).setProgressListener(pl).send();
                        } else {
                            final String name = item.getName();
                            // getFileRestored may also set parent and item as side effects, and
                            // the create path below reads that parent.
                            final ICloudFile boxFile = (ICloudFile) getFileRestored();
                            if (boxFile != null) {
                                if (boxFile.getId() != null && boxFile.getName().equals(name) && !boxFile.isDeleted()) { //file "just" exists
                                    uploaded[0] = service.getUploadNewVersionRequest(bis, item.getId()).setProgressListener(pl).send();
                                } else { //file will be created
                                    // New files take this object's name and the id of parent,
                                    // which getFileRestored may just have set.
                                    uploaded[0] = service.getUploadRequest(bis, name, ((ICloudFile) parent).getId()).setProgressListener(pl).send();
                                }
                            } else { //file will be created
                                // Nothing was found by name, so a fresh file is created in the
                                // parent folder.
                                uploaded[0] = service.getUploadRequest(bis, name, ((ICloudFile) parent).getId()).setProgressListener(pl).send();
                            }
                        }
                    } else {
                        errorMessage[0] = "File metadata is absent!";
                    }
                    // check if the file came to cloud completely, if not, remove it
                    if (uploaded[0] != null) {
                        // The upload is kept only if Box reports the same byte count as the source
                        // length. For example, 1000 bytes local against 999 in the cloud deletes
                        // the uploaded copy and reports an error.
                        Long sizeCloud = uploaded[0].getSize();
                        if (sizeCloud != null && oldFile.length() == sizeCloud) {
                            item = uploaded[0];
                        } else {
                            errorMessage[0] =  "Incomplete file transfer";
                            service.getDeleteRequest(uploaded[0].getId()).send();
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A missing source is recorded as the error message instead of being thrown,
                    // so the method returns false.
                    e.printStackTrace();
                    errorMessage[0] = e.getMessage();
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, errorMessage);
        // True only when no error message was set and Box returned the uploaded file's metadata.
        return errorMessage[0] == null && uploaded[0] != null;
    }

    @Override
    public void cancelUpload() {
        // Only sets the flag on the stored Interruption; before any upload there is none and
        // nothing happens.
        if (interruption != null) interruption.setInterrupted(true);
    }


    @Override
    public boolean copy(final ICloudFile oldFile) {
        final com.box.androidsdk.content.models.BoxFile[] copied = new com.box.androidsdk.content.models.BoxFile[1];
        final String[] errorMessage = new String[1];

        Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
            @Override
            public void execute(BoxApiFile service) throws BoxException {
                // This object is the copy destination: its parent supplies the target folder id,
                // while oldFile supplies the source id. Both must be BoxFile instances for the
                // casts to hold.
                if (getParentFile() != null) {
                    BoxItem destinationFolder = ((BoxFile) getParentFile()).getMetaData();
                    String parentId = destinationFolder == null ? null : destinationFolder.getId();
                    BoxItem metadata = ((BoxFile) oldFile).getMetaData();
                    String id = (metadata == null ? null : metadata.getId());
                    if (id != null && parentId != null) {
                        // send for copy
                        copied[0] = service.getCopyRequest(id, parentId).send();
                        // check results for copy
                        if (copied[0] != null) {
                            // On success this object takes over the metadata of the new copy,
                            // including its new id.
                            item = copied[0];
                        }
                    } else {
                        errorMessage[0] = "File id is null!";
                    }
                } else {
                    errorMessage[0] = "Parent file is null!";
                }
            }
        }, errorMessage);

        return errorMessage[0] == null && copied[0] != null;
    }


    @Override
    public String getPathInCloud() {
        // Removes the cloud root path prefix only.
        return Clouds.BOX.getPathInCloud(canonicalPath);
    }


    @Override
    public IFile getFileRestored() {
        // If the internal path is "/a/b", the split gives ["", "a", "b"]. The loop starts at index
        // 1 because index 0 is the empty text before the leading separator.
        String[] pathParts = Clouds.BOX.getInternalPath(uri.getPath()).split(SEPARATOR);
        IFile child = Clouds.BOX.getInstance().getRoot();

        // walk down from the root, each found child becomes the folder searched next
        for (int i = 1; i < pathParts.length; i++) {
            if (child == null) {
                return null;
            }
            // Each step sends one listing request for the folder found in the previous step.
            child = ((BoxFile) child).getChildByName(pathParts[i]);
            // A single path segment means the item sits directly under the root, so the root
            // becomes the parent and the method returns at once.
            if (pathParts.length == 2) {
                parent = Clouds.BOX.getInstance().getRoot();
                if (child != null) {
                    item = ((BoxFile) child).getMetaData();
                    return child;
                }
                return null;
            }
            // The next-to-last segment is the folder holding the target. In the "/a/b" example
            // that is folder "a", found at index 1.
            if (i == pathParts.length -2) {
                parent = child;
            }
        }

        // The found metadata replaces item, so this object gains the Box id even though the
        // returned child is a separate object.
        if (child != null) {
            item = ((BoxFile) child).getMetaData();
            return child;
        }
        return null;
    }


    /**
     * Gets metadata of child if exists
     * @param name of child
     * @return child BoxFile or null
     */
    private IFile getChildByName(final String name) {
        final IFile[] child = new IFile[1];
        final String[] errorMessage = new String[1];

        Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
            @Override
            public void execute(BoxApiFolder service) throws BoxException {
                // Listing needs this folder's id; without it an error message is recorded and null
                // is returned.
                if (hasId()) {
                    child[0] = getChildByName(service, name);
                } else {
                    errorMessage[0] =  "File metadata is absent!";
                }
            }
        }, errorMessage);

        return (errorMessage[0] == null ? child[0] : null);
    }

    /**
     * Gets metadata of child from Box folder and create its BoxFile
     * @param service Box cloud service
     * @param name of child
     * @return child BoxFile or null
     * @throws BoxException when the request fails
     */
    private IFile getChildByName(BoxApiFolder service, String name) throws BoxException {
        IFile retBoxFile = null;

        BoxListItems itemsOfFolder = new BoxListItems();
        // Only the items returned by this single listing request are searched.
        itemsOfFolder.addAll((BoxListItems) service.getItemsRequest(item.getId()).setFields(FIELDS).send());
        if (!itemsOfFolder.isEmpty()) {
            for (BoxItem item1: itemsOfFolder) {
                // Only folders and files count. If several items share the name, the last one in
                // the listing wins.
                if (item1.getName().equals(name) && ("folder".equals(item1.getType()) || "file".equals(item1.getType()))) {
                    retBoxFile = new BoxFile(item1, this);
                }
            }
        }
        return retBoxFile;
    }


    @Override
    public void restoreBooked(String id, boolean isFolder) {
        // Completes the metadata with a given id and type without overwriting values already
        // present. item must be non-null here.
        Map<String, Object> mapValues = item.getPropertiesAsHashMap();
        if (mapValues == null) {
            mapValues = new LinkedHashMap<>();
        }
        if (!mapValues.containsKey("id")) {
            mapValues.put("id", id);
        }
        if (!mapValues.containsKey("type")) {
            mapValues.put("type", isFolder ? "folder" : "file");
        }
        // The type decides which SDK model is rebuilt, so isFile() and folder-based requests work
        // afterwards.
        item = "folder".equals(mapValues.get("type")) ? new BoxFolder(mapValues) : new com.box.androidsdk.content.models.BoxFile(mapValues);
    }


    public String getDownloadUrl() {
        // Only items carrying a shared link have a download URL; otherwise null is returned.
        if (item == null || item.getSharedLink() == null) {
            return null;
        }
        return item.getSharedLink().getDownloadURL();
    }


    /**
     * Getter for ID of Box item
     * @return ID of Box item
     */
    public String getId() {
        if (item == null) {
            return null;
        }
        return item.getId();
    }

    /**
     * Flag if item is deleted.
     * @return
     */
    public boolean isDeleted() {
        // Box marks trashed and deleted items through item_status.
        return item != null && ("trashed".equals(item.getItemStatus()) || "deleted".equals(item.getItemStatus()));
    }

    public void setCanonicalPath(String path) {
        canonicalPath =path;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String getName() {
        // The root mock's id "0" shows the cloud type name. After that comes item's name, and then
        // the last uri segment as the final fallback.
        if (hasId() && "0".equals(item.getId())) {
            return BoxCloud.CLOUD_TYPE;
        } else if (item != null && item.getName() != null) {
            return item.getName();
        }
        return Utils.getLastPathSegment(uri);
    }

    @Override
    public Boolean isDirectory() {
        // An explicit flag from a constructor or setDirectory wins. Otherwise only the type
        // "folder" counts, and a null item counts as not a directory.
        boolean dir = isDirectory != null ? isDirectory :
                item != null && "folder".equals(item.getType());
        return dir;
    }


    @Override
    public boolean isFile() {
        return item != null && "file".equals(item.getType());

    }

    @Override
    public boolean isRead() {
        return true;
    }

    @Override
    public long length() {
        // Folders, unknown items and items without a size all report 0.
        return item != null && isFile() && item.getSize() != null ? item.getSize() : 0;
    }

    @Override
    public long lastModified() {
        // Recomputed from item on every call and stored into the field, so a value set by
        // setLastModified lasts only until the next call.
        long ret = item != null && item.getModifiedAt() != null ? item.getModifiedAt().getTime() : -1;
        lastModified = ret;
        return ret;
    }


    @Override
    public IFile[] existsInLowerCase() {
        // Lists the parent with a filter built from the lower-cased name. Returns null when
        // parent, parent id, item or name is missing.
        if (parent != null && ((ICloudFile)parent).getId() != null && item != null && item.getName() != null) {
            return parent.listFiles(new SimpleFilter(item.getName().toLowerCase()));
        }
        return null;
    }


    public boolean exists() {
        final ICloudFile root = (ICloudFile)Clouds.BOX.getInstance().getRoot();
        // equals compares uris, so any object with the root's uri counts as existing without a
        // request.
        if (equals(root)) {
            return true;
        }

        final BoxItem[] metaData = new BoxItem[1];
        final String[] errorMessage = new String[1];

        boolean ret = false;
        if (hasId()) {
            // The info request has to match the item type, folder or file.
            if ("folder".equals(item.getType())) {
                Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
                    @Override
                    public void execute(BoxApiFolder service) throws BoxException {
                        metaData[0] = service.getInfoRequest(item.getId()).setFields(FIELDS).send();
                    }
                }, errorMessage);
                // A successful answer still counts as absent when Box reports a trashed time.
                ret = errorMessage[0] == null && metaData[0] != null && metaData[0].getTrashedAt() == null;
            } else {
                Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
                    @Override
                    public void execute(BoxApiFile service) throws BoxException {
                        metaData[0] = service.getInfoRequest(item.getId()).setFields(FIELDS).send();
                    }
                }, errorMessage);
                ret = errorMessage[0] == null && metaData[0] != null && metaData[0].getTrashedAt() == null;
            }
        } else {
            // Without an id the item is looked up by path; this is also how mkdirs learns the id
            // of a folder that already exists.
            IFile boxFile = getFileRestored();
            if (boxFile == null) {
                errorMessage[0] = "Item doesn't exist on Box" ;
            } else {
                BoxItem metaData2 = ((BoxFile) boxFile).getMetaData();
                if (metaData2 != null && metaData2.getTrashedAt() == null) {
                    metaData[0] = metaData2;
                } else {
                    errorMessage[0] = "Item doesn't exist on Box";
                }
            }
            ret = errorMessage[0] == null && metaData[0] != null && metaData[0].getTrashedAt() == null;
        }
        // Only confirmed metadata replaces item, so a failed check leaves the old metadata in
        // place.
        if (ret) { // update metadata
            item = metaData[0];
        }
        return ret;
    }


    @Override
    public IFile loadFileMetadataIfExists() {
        // Returns this object whether or not the item exists; the caller must check hasId or the
        // metadata afterwards.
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


    @Override
    public IFile[] listFiles() {
        final BoxListItems itemsOfFolder = new BoxListItems();
        final String[] errorMessage = new String[1];

        Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
            @Override
            public void execute(BoxApiFolder service) throws BoxException {
                if (hasId()) {
                    BoxListItems boxItems = service.getItemsRequest(item.getId()).setFields(FIELDS).send();
                    itemsOfFolder.addAll(boxItems);
                } else {
                    errorMessage[0] =  "File metadata is null or have not id!";
                }
            }
        }, errorMessage);

        // An empty folder and a failed request both yield null, not an empty array.
        if (errorMessage[0] != null || itemsOfFolder.isEmpty()) {
            return null;
        }

        int size = itemsOfFolder.size();
        if (size > 0) {
            BoxFile[] retBoxFiles = new BoxFile[size];
            for (int i = 0; i < size; i++) {
                // Children get this object as parent, so their paths and uris extend this one's.
                retBoxFiles[i] = new BoxFile(itemsOfFolder.get(i), this);
            }
            return retBoxFiles;
        }
        return null;
    }


    @Override
    public IFile[] listFilesWithAttributes() {
        final BoxListItems itemsOfFolder = new BoxListItems();
        final String[] errorMessage = new String[1];

        Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
            @Override
            public void execute(BoxApiFolder service) throws BoxException {
                if (hasId()) {
                    BoxListItems boxItems = service.getItemsRequest(item.getId()).setFields(FIELDS).send();
                    itemsOfFolder.addAll(boxItems);
                } else {
                    errorMessage[0] =  "File metadata is null or have not id!";
                }
            }
        }, errorMessage);

        if (errorMessage[0] != null || itemsOfFolder.isEmpty()) {
            return null;
        }

        int size = itemsOfFolder.size();
        if (size > 0) {
            BoxFile[] retBoxFiles = new BoxFile[size];
            Map<String, Map<String, Boolean>> attributeFolderMap = Utils.getAttributeMap(this);
            for (int i = 0; i < size; i++) {
                BoxItem boxItem = itemsOfFolder.get(i);
                // Folders get no attribute map; files take their entry from this folder's
                // attribute map by name, which can be null.
                if (boxItem != null && "folder".equals(boxItem.getType())) {
                    retBoxFiles[i] = new BoxFile(itemsOfFolder.get(i), this);
                } else {
                    retBoxFiles[i] = new BoxFile(itemsOfFolder.get(i), this, attributeFolderMap.get(itemsOfFolder.get(i).getName()));
                }
            }
            return retBoxFiles;
        }
        return null;
    }


    @Override
    public IFile[] listFiles(IFilenameFilter fileNameFilter) {
        // A null filter or a null listing is returned unchanged; otherwise the listing order is
        // kept.
        IFile[] list = listFiles();
        if (fileNameFilter == null || list == null) {
            return list;
        }
        List<IFile> ret = new ArrayList<IFile>();
        for (IFile friend : list) {
            if (fileNameFilter.accept(this, friend.getName())) {
                ret.add(friend);
            }
        }
        return ret.toArray(new IFile[ret.size()]);
    }


    @Override
    public boolean isHidden() {
        return getName().startsWith(".");
    }


    @Override
    public Uri getUri() {
        return uri;
    }


    @Override
    public String[] list() {
        IFile[] files = listFiles();
        // Names come from listFiles, so an empty folder or a failed request gives null.
        if(files!=null && files.length>0) {
            String[] names = new String[files.length];
            for(int i=0; i<files.length; i++) {
                names[i] = files[i].getName();
            }
            return names;
        }
        return null;
    }


    @Override
    public String[] list(IFilenameFilter fileNameFilter) {
        String[] list = list();
        if (fileNameFilter == null || list == null) {
            return list;
        }
        List<String> ret = new ArrayList<String>();
        for (String name : list) {
            if (fileNameFilter.accept(this, name)) {
                ret.add(name);
            }
        }
        return ret.toArray(new String[ret.size()]);
    }


    @Override
    public boolean renameTo(IFile dest) {
        return renameTo(dest, true);
    }


    @Override
    public boolean renameTo(IFile newFile, boolean updateMirror) {

        // Old name, old parent and the old mirror are captured before the request, because a
        // successful update replaces item and changes the name.
        final IFile newBoxFile = newFile;
        final String oldName = getName();
        final IFile oldParentFile = getParentFile();
        final IFile oldMirrorFile = updateMirror ? JavaFile.getFileForMirrorOnSDCard(this) : null;
        final BoxItem[] itemRenamed = new BoxItem[1];
        itemRenamed[0] = null;
        final String[] errorMessage = new String[1];
        final ICloudFile parentFile = (ICloudFile) newFile.getParentFile();

        // With no destination parent id, no request is sent, itemRenamed stays null and the method
        // returns false.
        if (parentFile != null && parentFile.getId() != null) {
            if ("folder".equals(item.getType())) {
                Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
                    @Override
                    public void execute(BoxApiFolder service) throws BoxException {
                        if (hasId()) {
                            // One update request both renames and moves, by setting the new name
                            // and the destination parent id together.
                            itemRenamed[0] = service.getUpdateRequest(item.getId()).setName(newBoxFile.getName()).setParentId(parentFile.getId()).setFields(FIELDS).send();
                            // check results for update
                            if (itemRenamed[0] != null) {
                                item = itemRenamed[0];
                            }
                        } else {
                            errorMessage[0] = "Folder metadata id is null" ;
                        }

                    }
                }, errorMessage);
            } else {
                Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
                    @Override
                    public void execute(BoxApiFile service) throws BoxException {
                        if (hasId()) {
                            itemRenamed[0] = service.getUpdateRequest(item.getId()).setName(newBoxFile.getName()).setParentId(parentFile.getId()).setFields(FIELDS).send();
                            // check results for update
                            if (itemRenamed[0] != null) {
                                item = itemRenamed[0];
                            }
                        } else {
                            errorMessage[0] =  "File metadata id is null" ;
                        }
                    }
                }, errorMessage);
            }
        }

        boolean isSucceeded = errorMessage[0] == null && itemRenamed[0] != null;
        // if file was renamed successfully, update its attributes
        if (isSucceeded  && !isDirectory()) {
            // Attribute entries are moved from the old name and parent to the new file. The stored
            // map is replaced only if a new one is returned.
            Map<String, Boolean> attributeMap = Utils.updateAttributesOnRename(oldName, oldParentFile, newBoxFile, true);
            if (attributeMap != null) {
                this.attributeMap = attributeMap;
            }
        }
        // if file was renamed successfully, update mirror info
        if (isSucceeded  && oldMirrorFile != null && Storages.isStorageFromSyncFolder(oldMirrorFile)) {
            // The local mirror is renamed only when it belongs to a storage in a sync folder.
            oldMirrorFile.renameTo(JavaFile.getFileForMirrorOnSDCard(newBoxFile));
        }
        return isSucceeded;
    }


    @Override
    public IFile createNewFile() {
        final com.box.androidsdk.content.models.BoxFile[] createdFile = new com.box.androidsdk.content.models.BoxFile[1];
        final String[] errorMessage = new String[1];
        // parent is cast before the null check; the cast itself accepts null, and the check below
        // stops the request.
        final ICloudFile parentCloud = (ICloudFile) parent;

        if (parent != null) {
            Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
                @Override
                public void execute(BoxApiFile service) throws BoxException {
                    if (item != null && item.getName() != null && parentCloud.getId() != null) {
                        // Creates an empty file by uploading a zero-length stream under item's
                        // name into the parent folder.
                        createdFile[0] = service.getUploadRequest(new ByteArrayInputStream(new byte[0]), item.getName(), parentCloud.getId()).send();
                    } else {
                        errorMessage[0] = "Items are null!";
                    }
                }
            }, errorMessage);
        } else {
            errorMessage[0] = "Parent folder is null!";
        }

        final boolean isSucceeded = errorMessage[0] == null && createdFile[0] != null;
        // check results for finish upload
        if (isSucceeded) {
            item = createdFile[0];
        }

        // Returns a new object for the created file. This object's item is also switched to the
        // created file's metadata.
        return isSucceeded ? new BoxFile(createdFile[0], parent) : null;
    }


    @Override
    public IFile mkdir() {
        final BoxFolder[] insertedFolder = new BoxFolder[1];
        final String[] errorMessage = new String[1];
        final ICloudFile parentCloud = (ICloudFile) parent;

        Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
            @Override
            public void execute(BoxApiFolder service) throws BoxException {
                // The BoxException is caught inside the command so its message lands in
                // errorMessage directly.
                try {
                    if (item != null && item.getName() != null && parentCloud.getId() != null) {
                        insertedFolder[0] = service.getCreateRequest(parentCloud.getId(), item.getName()).send();
                    } else {
                        errorMessage[0] = "Item metadata is null!";
                    }
                } catch (BoxException e) {
                    e.printStackTrace();
                    errorMessage[0] = e.getMessage();
                }

                // check results for finish mkdir
                if (errorMessage[0] == null && insertedFolder[0] != null) {
                    item = insertedFolder[0];
                }
            }
        }, errorMessage);

        boolean isSucceeded = errorMessage[0] == null && insertedFolder[0] != null;
        // As in createNewFile, a separate object is returned while this object's item is also
        // updated.
        return isSucceeded ? new BoxFile(insertedFolder[0], parent) : null;
    }


    @Override
    public boolean mkdirs() {
        // For internal path "/a/b" the tokens are ["", "a", "b"]. "a" is handled under the root,
        // then "b" under "a".
        String[] folderTokens = Clouds.BOX.getInternalPath(canonicalPath).split(IFile.SEPARATOR);
        boolean success = true;
        IFile currentFolder = Clouds.BOX.getInstance().getRoot();
        // the first token precedes the leading separator
        for (int i = 1; i < folderTokens.length; i++) {
            // Each level is built on the previous object. That object has an id either from
            // exists(), through getFileRestored, or from mkdir updating its item, and the
            // constructor reads that id as the parent id.
            currentFolder = new BoxFile(currentFolder, folderTokens[i], true);
            if (!currentFolder.exists()) {
                // A failed level marks the result false, but the loop goes on to the deeper
                // levels.
                success &= currentFolder.mkdir() != null;
            }
        }
        return success;
    }


    @Override
    public boolean delete() {
        return delete(true);
    }


    @Override
    public boolean delete(boolean deleteMirror) {
        final String id;
        final String[] errorMessage = new String[1];
        boolean wasDeleted = true;
        boolean isFile = isFile();

        // Folders are deleted with recursive set, so their contents go too; files use the file
        // delete request.
        if (hasId()) {
            id = item.getId();
            if ("folder".equals(item.getType())) {
                Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
                    @Override
                    public void execute(BoxApiFolder service) throws BoxException {
                        BoxVoid bv = service.getDeleteRequest(id).setRecursive(true).send();
                    }
                }, errorMessage);
            } else {
                Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
                    @Override
                    public void execute(BoxApiFile service) throws BoxException {
                        BoxVoid bv = service.getDeleteRequest(id).send();
                    }
                }, errorMessage);
            }
        } else {
            errorMessage[0] = "Item id is null!";
        }

        wasDeleted = errorMessage[0] == null;
        // Attribute entries are cleared only for ordinary files, not for items Utils.isAttribute
        // recognises.
        if (wasDeleted && isFile && !Utils.isAttribute(this)) {
            if (Utils.updateAttributesOnDelete(this, true)) {
                attributeMap = null;
            }
        }
        // if file was deleted successfully, delete its mirror.
        if (deleteMirror && wasDeleted) {
            IFile mirror = JavaFile.getFileForMirrorOnSDCard(this);
            // A mirror that does not exist counts as success. Otherwise the result depends on the
            // mirror delete, and synchronization info is dropped after it succeeds.
            wasDeleted = !mirror.exists() ? true : mirror.delete();
            if (wasDeleted) {
                CopyService.removeSynchronizationInfo(mirror);
            }
        }
        return wasDeleted;
    }


    @Override
    public IFile getParentFile() {
        // The parent is computed only once. Later calls return the cached object.
        if (parent == null) {
            if (item != null && item.getParent() != null) {
                final BoxFolder[] parentFileMetadata = new BoxFolder[1];
                final String[] errorMessage = new String[1];
                parentFileMetadata[0] = null;
                errorMessage[0] = null;

                Clouds.BOX.getBox().requestToBoxFolder(new BoxCommandFolder() {
                    @Override
                    public void execute(BoxApiFolder service) throws BoxException {
                        parentFileMetadata[0] = service.getInfoRequest(item.getParent().getId()).setFields(FIELDS).send();
                    }
                }, errorMessage);
                if (errorMessage[0] == null && parentFileMetadata[0] != null) {
                    // The parent comes from a Box info request on the parent id. Its path is
                    // rebuilt from this object's canonicalPath, because that metadata alone
                    // carries no path.
                    parent = new BoxFile(parentFileMetadata[0]);
                    // Root path plus the internal form of this path's parent gives the parent's
                    // canonical path, from which its uri is built.
                    String rootForContentUri = Clouds.BOX.getRootPath();
                    String parentInternalPath = Clouds.BOX.getInternalPath(Utils.getParentPath(canonicalPath));
                    ((ICloudFile)parent).setCanonicalPath(rootForContentUri + parentInternalPath);
                    ((ICloudFile)parent).setUri(Utils.buildFromPath(parent.getAbsolutePath(), NATURE));
                }
            } else {
                // Without parent metadata, getFileRestored sets parent as a side effect of walking
                // the path.
                getFileRestored();
            }
        }

        return parent;
    }

    @Override
    public long getUsableSpace() {
        final BoxUser[] user = new BoxUser[1];
        final String[] errorMessage = new String[1];

        if (hasId()) {
            Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
                @Override
                public void execute(BoxApiFile service) throws BoxException {
                    // The user is read from the session attached to the info request; the request
                    // itself is not sent here.
                    BoxUser userInfo = service.getInfoRequest(item.getId()).getSession().getUser();
                    if (userInfo != null) {
                        user[0] = userInfo;
                    }
                }
            }, errorMessage);
        } else {
            errorMessage[0] = "Item metadata is null!";
        }

        if (errorMessage[0] == null && user[0] != null) {
            // Free space is the quota minus the amount used. When no user data is available, -1 is
            // returned.
            return user[0].getSpaceAmount() - user[0].getSpaceUsed();
        }
        return -1;
    }

    @Override
    public OutputStream getOutputStream(ContentResolver resolver) throws FileNotFoundException {
        return null;
    }


    @Override
    public InputStream getInputStream(ContentResolver resolver) throws FileNotFoundException {
        final String[] errorMessage = new String[1];
        final InputStream[] inputStream = new InputStream[1];
        inputStream[0] = null;

        Clouds.BOX.getBox().requestToBoxFile(new BoxCommandFile() {
            @Override
            public void execute(final BoxApiFile service) throws BoxException {
                if (!hasId()) {
                    loadFileMetadataIfExists();
                }
                if (hasId()) {
                    // Items of Integer.MAX_VALUE bytes or more are refused, because the returned
                    // InputStreamWithSize gets the size through intValue().
                    if (item.getSize() >= Integer.MAX_VALUE){
                        errorMessage[0] =  "File is too big to be downloaded!";
                        return;
                    }
                    // The download writes into dataSink inside produce, and the returned stream
                    // reads what is written there.
                    inputStream[0] = new InputStreamFromOutputStream<BoxDownload>() {
                        @Override
                        public BoxDownload produce(final OutputStream dataSink) throws Exception {
                            long sourceSize = length();
                            // The requested range runs from 0 to length(), which is 0 for items
                            // that are not files.
                            return service.getDownloadRequest(dataSink, item.getId()).setRange(0, sourceSize).send();
                        }
                    };
                } else {
                    errorMessage[0] =  "File has no download URL!";
                }
            }
        }, errorMessage);

        // The stream is wrapped with its size. Null is returned when an error was recorded or item
        // is still null.
        return (errorMessage[0] == null && item != null) ? new InputStreamWithSize(inputStream[0], item.getSize().intValue()) : null;
    }


    @Override
    public SeekableByteChannel getChannel(ContentResolver resolver) {
        return Clouds.BOX.getBox().getChannel(this);
    }


    @Override
    public ParcelFileDescriptor openFile(String mode, ContentResolver resolver) throws FileNotFoundException {
        // Attempt to open a stream to the selected file.
        try {
            ParcelFileDescriptor[] pipe;
            // pipe[0] is the read end handed to the caller; pipe[1] is the write end wrapped so it
            // closes automatically.
            pipe = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor.AutoCloseOutputStream b = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            // A background TransferThreadMod copies this file into the write end with 1048576 as
            // its size argument and shares the interruption field.
            new TransferThreadMod(this, resolver, b, 1048576, interruption).start();
            return pipe[0];
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Exception opening pipe", e);
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public int compareTo(IFile another) {
        // Ordering is by uri, which is consistent with equals.
        return getUri().compareTo(another.getUri());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in BoxFile(Parcel).
        BoxItemWrapper wrapper = new BoxItemWrapper(item);
        dest.writeParcelable(wrapper, flags);
        dest.writeParcelable(uri, flags);
        dest.writeString(canonicalPath);
        dest.writeParcelable(parent, flags);
        dest.writeLong(lastModified);
        Utils.parcelAttributeMap(attributeMap, dest);
    }


    /**
     * Lets Android rebuild a BoxFile from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        @Override
        public IFile createFromParcel(Parcel source) {
            return new BoxFile(source);
        }

        @Override
        public IFile[] newArray(int size) {
            return new BoxFile[size];
        }
    };


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only objects of exactly this class can be equal.
        if (o == null || getClass() != o.getClass()) return false;

        BoxFile other = (BoxFile)o;

        // Equality uses the uri alone, so two objects for the same path are equal even when only
        // one has metadata.
        return uri.equals(other.uri);
    }


    @Override
    public String toString() {
        return uri.getPath();
    }


    @Override
    public int hashCode() {
        // Based on the uri, matching equals.
        return uri.hashCode();
    }


    @Override
    public IFile getSyncBackup(Context context) {
        String suffix = context.getString(R.string.protection_suffix_sync);
        // The backup is a sibling file named after this one with the protection suffix added.
        // Building it may fetch the parent first.
        return new BoxFile(getParentFile(), getName() + suffix, false);
    }


    @Override
    public boolean isReadOnly() {
        // True only when the map holds "isReadOnly" with the value true; with no map the result is
        // false.
        return attributeMap != null ? attributeMap.containsKey("isReadOnly")&& attributeMap.get("isReadOnly") : false;
    }

    @Override
    public boolean isFromSameCloud(ICloudFile file) {
        // Two files count as the same cloud when their Clouds values are equal.
        return file.getCloud().equals(getCloud());
    }

    @Override
    public void setLastModified(long time) {
        // This value is overwritten by the next lastModified() call, which reads item again.
        lastModified = time;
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
        // The separator followed by the cloud type, the root prefix of every visible path.
        return SEPARATOR + Clouds.BOX.getInstance().getCloudType();
    }

    @Override
    public Clouds getCloud() {
        return Clouds.BOX;
    }


    @Override
    public boolean canRead() {
        return true;
    }


    @Override
    public boolean setWritable(boolean writable) {
        return true;
    }


    @Override
    public boolean canWrite() {
        return true;
    }


    @Override
    public boolean canExecute() {
        return false;
    }


    @Override
    public Map<String, Boolean> getAttributesMap() {
        // Refreshes the cached map from the parent folder's attributes by name; the result can be
        // null.
        attributeMap = getFolderAttributesMap().get(getName());
        return attributeMap;
    }
    @Override
    public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
        // Needs the parent, so this can trigger the Box requests in getParentFile.
        return Utils.getAttributeMap(getParentFile());
    }


    @Override
    public void setDirectory(Boolean isDirectory) {
        // Overrides the item type in isDirectory(); passing null restores derivation from the
        // type.
        this.isDirectory = isDirectory;
    }

    @Override
    public void setAttributeMap(Map<String, Boolean> attrMap) {
        attributeMap = attrMap;
    }


    private boolean hasId() {
        // Most remote operations need this, since Box requests address items by id.
        return item != null && item.getId() != null;
    }
}
