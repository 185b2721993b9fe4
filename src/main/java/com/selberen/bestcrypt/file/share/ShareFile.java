/*
 * Presents an item on an SMB network share as an IFile, backed by an SmbItem (SmbFile or
 * SmbDirectory) bound to an SmbConnection that the Shares singleton looks up by share title.
 * canonicalPath holds the full path including the share root, and getPathInShare strips that root
 * to get the path sent to the server. Size, modification time and the parent are loaded lazily,
 * and server calls are skipped on the main thread. getFileRestored rebuilds a missing parent by
 * walking down from the share root. writeToParcel and the Parcel constructor must read and write
 * fields in the same order.
 */
package com.selberen.bestcrypt.file.share;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.smbj.share.File;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.InputStreamWithSize;
import com.selberen.bestcrypt.file.Interruption;
import com.selberen.bestcrypt.file.TransferThreadMod;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.share.wrapper.SmbConnection;
import com.selberen.bestcrypt.file.share.wrapper.SmbDirectory;
import com.selberen.bestcrypt.file.share.wrapper.SmbFile;
import com.selberen.bestcrypt.file.share.wrapper.SmbInputStream;
import com.selberen.bestcrypt.file.share.wrapper.SmbItem;
import com.selberen.bestcrypt.filter.IFilenameFilter;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identity rests on uri alone: equals, hashCode and compareTo ignore smbItem and the cached
 * metadata, so a resolved and an unresolved instance for the same path are equal.
 */
public class ShareFile implements IFile {

    private final static int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;
    /**
     * One MiB, passed as an int chunk size to the transfer worker in openFile; 1024 * 1024 =
     * 1048576 fits in an int.
     */
    private final static long CHUNKED_UPLOAD_CHUNK_SIZE = 1024 * 1024;

    private static final Date DEFAULT_DATE = new Date(0L);
    /**
     * Shared sentinel for size and lastModified meaning not yet loaded; length() and
     * lastModified() query the server only while the field still holds it.
     */
    private static final long DEFAULT_SIZE = -1L;
    private static final String DEFAULT_REV = "123456789";
    private static final String DEFAULT_ID = "templateId";

    /**
     * Rebuilds instances through the Parcel constructor, which must mirror writeToParcel.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

        public IFile createFromParcel(Parcel source) {
            return new ShareFile(source);
        }

        public IFile[] newArray(int size) {
            return new ShareFile[size];
        }
    };

    private Uri uri;
    private IFile parent;

    private long size = DEFAULT_SIZE;
    private long lastModified = DEFAULT_SIZE;
    private String canonicalPath;
    private Interruption interruption;
    /**
     * Three states: null means unknown, and isDirectory() then falls back to smbItem; TRUE or
     * FALSE overrides whatever smbItem reports.
     */
    private Boolean isDirectory;

    private SmbConnection smbConnection;
    /**
     * Stays null when the type is unknown at construction; every method guarded by
     * smbItemHasPathDisplay then reports failure instead of calling the server.
     */
    private SmbItem smbItem;
    /**
     * Per-file flags such as "isReadOnly"; null means no attributes are known.
     */
    protected Map<String, Boolean> attributeMap;

    /**
     * With isDirectory null no smbItem is created, so the item stays unresolved until
     * getFileRestored or restoreBooked fills it in.
     */
    public ShareFile(Uri uri, Boolean isDirectory) {
        this.uri = uri;

        String name = uri.getLastPathSegment();
        String shareTitle = Shares.getInstance().getShareTitle(uri);
        smbConnection = Shares.getInstance().getService(shareTitle);
        if (isDirectory != null) {
            if (isDirectory)
                smbItem = new SmbDirectory(smbConnection, getPathInShare(uri.getPath()));
            else
                smbItem = new SmbFile(smbConnection, getPathInShare(uri.getPath()));
        }

        // the parent is only resolved off the UI thread and on a live connection
        String rootPath = getShareTitle();
        // getParentFile may call getFileRestored, which can set smbItem and isDirectory as a side
        // effect; the assignment at the end of the constructor then replaces isDirectory with the
        // caller's argument.
        parent = isOperatingOnUIThread() || Shares.getInstance().isOnDisconnectedService(rootPath) || !Shares.getInstance().getService(rootPath).isConnectionAlive()
                ? null : getParentFile();
        // With a known parent the path is the parent's absolute path joined to the last uri
        // segment by SEPARATOR; otherwise the raw uri path is used as is.
        canonicalPath = parent == null ? uri.getPath() : parent.getAbsolutePath() + SEPARATOR + name;

        size = DEFAULT_SIZE;
        lastModified = DEFAULT_SIZE;
        this.isDirectory = isDirectory;
    }

    public ShareFile(Parcel source) {
        // The share title is written first so the connection can be found before smbItem is
        // rebuilt from the restored canonicalPath.
        String shareTitle = source.readString();
        uri = source.readParcelable(Uri.class.getClassLoader());
        canonicalPath = source.readString();
        parent = source.readParcelable(IFile.class.getClassLoader());
        size = source.readLong();
        lastModified = source.readLong();
        int isDir = source.readInt();
        // -1 means the directory flag was unknown; in that case smbItem is not rebuilt.
        smbConnection = Shares.getInstance().getService(shareTitle);
        if (isDir == -1) {
            isDirectory = null;
        } else {
            isDirectory = isDir == 1;
            if (isDirectory) {
                smbItem = new SmbDirectory(smbConnection, getPathInShare());
            } else {
                smbItem = new SmbFile(smbConnection, getPathInShare());
            }
        }
        // The attribute map comes last, matching the final write in writeToParcel.
        attributeMap = Utils.unParcelAttributeMap(source);
    }

    /**
     * Precondition: parent must be a ShareFile whose smbItem is not null, because the connection
     * is taken from that item.
     */
    public ShareFile(IFile parent, String name, Boolean isDirectory) {
        this.parent = parent;
        uri = FileFactory.getChildUri(parent, name);

        smbConnection = ((ShareFile) parent).getSmbItem().getSmbConnection();

        // Falls back to a lookup by the share title derived from the new child uri.
        if (smbConnection == null) {
            String shareTitle = getShareTitle();
            smbConnection = Shares.getInstance().getService(shareTitle);
        }
        if (isDirectory != null) {
            if (isDirectory) {
                smbItem = new SmbDirectory(smbConnection, getPathInShare(parent.getPath() + SEPARATOR + name));
            } else {
                smbItem = new SmbFile(smbConnection, getPathInShare(parent.getPath() + SEPARATOR + name));
            }
        }

        canonicalPath = parent.getAbsolutePath() + SEPARATOR + name;
        size = DEFAULT_SIZE;
        lastModified = DEFAULT_SIZE;
        this.isDirectory = isDirectory;
    }

    /**
     * Wraps an item already returned by a directory listing; the name is the last path element of
     * the item's name.
     */
    private ShareFile(SmbItem item, IFile parent, Map<String, Boolean> attributeMap) {
        this.smbConnection = ((ShareFile) parent).getSmbItem().getSmbConnection();
        smbItem = item;
        this.parent = parent;
        this.attributeMap = attributeMap;
        String name = Utils.getLastPathElement(item.getName());

        canonicalPath = parent.getAbsolutePath() + SEPARATOR + name;
        uri = FileFactory.getChildUri(parent, name);
        // On the main thread the size becomes 0 instead of a server query; because 0 is not
        // negative, length() will not reload it later.
        size = item instanceof SmbDirectory ? DEFAULT_SIZE : isOperatingOnUIThread() ? 0 : ((SmbFile) item).getFileSize();
        if (item instanceof SmbFile) {
            FileTime lastModifiedFileTime = ((SmbFile) item).getChangeTime();
            // Uses the change time here, while lastModified() uses the last write time when it
            // loads the value itself.
            lastModified = lastModifiedFileTime == null ? DEFAULT_SIZE : lastModifiedFileTime.toEpochMillis();
        } else
            lastModified = DEFAULT_SIZE;
        // The field is still null at this point, so isDirectory() derives the flag from the
        // wrapped item.
        isDirectory = isDirectory();
    }

    /**
     * Builds the root of a share: a directory with no parent whose canonical path is SEPARATOR
     * followed by the share's root path.
     */
    public ShareFile (String rootPath) {
        smbConnection = Shares.getInstance().getService(rootPath);
        smbItem = new SmbDirectory(smbConnection);
        parent = null;
        canonicalPath = SEPARATOR + rootPath;
        uri = Utils.buildFromPath(canonicalPath, Shares.getShareNature(rootPath));
        size = DEFAULT_SIZE;
        lastModified = DEFAULT_SIZE;
        isDirectory = true;
    }

    private boolean isOperatingOnUIThread() {
        // True on the main thread; callers use it to avoid blocking network calls there.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns null rather than throwing when the item is not a resolved file or is too large; the
     * single-element arrays only carry the error text and stream to the end.
     */
    @Override
    public InputStream getInputStream(ContentResolver resolver) throws FileNotFoundException {
        final String[] errorMessage = {null};
        final InputStream[] is = {null};
        String shareTitle = getShareTitle();
        SmbConnection service = Shares.getInstance().getService(shareTitle);

        String path = getPathInShare();
        // Loads metadata for the log of size only; the download below still requires a non-null
        // path.
        if (path == null) {
            loadFileMetadataIfExists();
        }

        if (smbItem instanceof SmbFile && path != null) {

            SmbFile file = new SmbFile(service, path);
            long fileSize = ((SmbFile) smbItem).getFileSize();
            // InputStreamWithSize takes an int length, so a file of Integer.MAX_VALUE bytes or
            // more is refused; a 5000-byte file yields a wrapper reporting 5000.
            if (fileSize >= Integer.MAX_VALUE) {
                errorMessage[0] = "File is too big to be downloaded!";
            } else {
                size = fileSize;
                is[0] = file.getInputStream();
            }
        } else {
            errorMessage[0] = "File can't be downloaded!";
        }
        if (is[0] != null) {
            // Registers the underlying SMB file handle with Shares under this uri; the cast
            // assumes SmbFile.getInputStream returns an SmbInputStream.
            File smbFile = ((SmbInputStream) is[0]).getFile();
            Shares.getInstance().addOpenFile(getUri(), smbFile);
        }
        return errorMessage[0] == null ? new InputStreamWithSize(is[0], (int) size) : null;
    }

    @Override
    public OutputStream getOutputStream(ContentResolver resolver) throws FileNotFoundException {
        // Requires smbItem to be an SmbFile; otherwise the cast throws ClassCastException.
        return ((SmbFile) smbItem).getOutputStream();
    }

    public void cancelUpload() {
        // interruption is only created by openFile; before openFile there is nothing to stop.
        if (interruption != null) interruption.setInterrupted(true);
    }

    /**
     * Copies file onto this item with a server-side copy over this item's connection; this is the
     * destination and the argument is the source.
     */
    public boolean copy(ShareFile file) {
        final String[] errorMessage = {null};
        final SmbItem[] smbFile = {null};

        if (smbItemHasPathDisplay())  {
            try {
                SmbFile sameDestination = new SmbFile(smbConnection, smbItem.getPath());
                SmbFile sourceFile = new SmbFile(smbConnection, file.getPathInShare());
                sourceFile.copyFileViaServerSideCopy(sameDestination);
                // Success is judged by whether the destination exists afterwards; only then does
                // this instance adopt the new item.
                if (sameDestination.isExisting()) smbFile[0] = sameDestination;

                if (smbFile[0] != null)
                    smbItem = smbFile[0];

            } catch (Exception e){
                e.printStackTrace();
                errorMessage[0] = e.getMessage();
            }
        } else  {
            errorMessage[0]= "File metadata is null";
        }
        return errorMessage[0] == null && smbFile[0] != null;
    }

    public String getPathInShare() {
        return getPathInShare(canonicalPath);
    }

    /**
     * Removes every occurrence of the share's root path from the given path with String.replace,
     * turning an absolute path into a path inside the share.
     */
    private String getPathInShare(String oldPath) {
        String shareTitle = getShareTitle();
        String rootPath = Shares.getInstance().getRootPath(shareTitle);
        return oldPath.replace(rootPath, "");
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    @Override
    public Boolean isDirectory() {
        // An explicit flag wins; without one, a missing smbItem counts as not a directory.
        return isDirectory == null ? smbItem != null &&
                smbItem.isDirectory() : isDirectory;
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
    public boolean isFile() {
        return smbItem != null && smbItem instanceof SmbFile;
    }

    @Override
    public long length() {
        // A directory, a missing item or a call on the main thread stores 0, which stops any later
        // reload for this instance.
        if (size < 0) {
            size = smbItem != null && !(smbItem instanceof SmbDirectory)
                    && !isOperatingOnUIThread() ? ((SmbFile) smbItem).getFileSize() : 0;
        }
        return size;
    }

    @Override
    public long lastModified() {
        // Anything that is not a resolved file always reports the sentinel -1.
        if (smbItem == null || !(smbItem instanceof SmbFile)) {
            lastModified = DEFAULT_SIZE;
        } else if (lastModified == DEFAULT_SIZE && !isOperatingOnUIThread()) {
            FileTime lastModifiedTime = ((SmbFile) smbItem).getLastWriteTime();
            lastModified = (lastModifiedTime == null ? DEFAULT_SIZE : lastModifiedTime.toEpochMillis());
        }
        return lastModified;
    }

    @Override
    public boolean exists() {
        String shareTitle = getShareTitle();

        // A disconnected share reports false without any server call, and the share root is always
        // treated as existing.
        if (Shares.getInstance().isConnected(shareTitle)) {
            if (equals(Shares.getInstance().getRoot(shareTitle))) {
                return true;
            }

            if (smbItem == null) {
                // Without a resolved item only file existence is checked, so an unresolved folder
                // reports false here.
                return smbConnection.getDiskShare().fileExists(getPathInShare(uri.getPath()));
            }
            return smbItem.isExisting();
        }
        return false;
    }

    @Override
    public ShareFile loadFileMetadataIfExists() {
        // Refreshes only the size of a file, and returns this so calls can be chained.
        if (exists()) {
            if (smbItem instanceof SmbFile) {
                size = ((SmbFile) smbItem).getFileSize();
            }
        }
        return this;
    }

    @Override
    public IFile[] listFiles() {
        // Requires a directory item; an SmbFile here throws ClassCastException.
        List<SmbItem> items = ((SmbDirectory) smbItem).listItems();
        int count = items.size();

        if (count > 0) {
            ShareFile[] childs = new ShareFile[count];
            for (int i = 0; i < count; i++) {
                SmbItem item = items.get(i);
                String name = item.getName();

                // Folders are rebuilt through the child constructor with the flag set, while files
                // wrap the listed item so their size and time come along; an item of neither type
                // leaves a null slot.
                if (item instanceof SmbDirectory) {
                    childs[i] = new ShareFile(this, name, true);
                } else if (item instanceof SmbFile)
                    childs[i] = new ShareFile(item, this, null);
            }
            return childs;
        }

        // An empty folder gives null, not an empty array; list() and listFiles(filter) pass that
        // null on.
        return null;
    }

    @Override
    public IFile[] listFilesWithAttributes() {
        if (smbItem instanceof SmbFile)
            return null;

        List<SmbItem> items = ((SmbDirectory) smbItem).listItems();
        int count = items.size();
        if (count > 0) {
            ShareFile[] childs = new ShareFile[count];
            // The attribute map for the whole folder is loaded once per listing and looked up by
            // child name; folders get no attribute map.
            Map<String, Map<String, Boolean>> attrMap = Utils.getAttributeMap(this);

            for (int i = 0; i < count; i++) {
                SmbItem item = items.get(i);
                String name = item.getName();
                if (item instanceof SmbDirectory) {
                    childs[i] = new ShareFile(this, name, true);
                } else if (item instanceof SmbFile) {
                    Map<String, Boolean> currentAttrMap = attrMap.get(name);
                    childs[i] = new ShareFile(item, this, currentAttrMap);
                }
            }
            return childs;
        }

        return null;
    }

    @Override
    public IFile[] listFiles(IFilenameFilter filter) {
        IFile[] childs = listFiles();

        // A null filter returns the listing unchanged; otherwise the filter receives this folder
        // and each child's name.
        if (filter == null || childs == null)
            return childs;
        else {
            List<IFile> list = new ArrayList<IFile>();
            for (IFile f : childs) {
                if (filter.accept(this, f.getName()))
                    list.add(f);
            }
            IFile[] chs = new IFile[list.size()];
            return list.toArray(chs);
        }
    }

    @Override
    public String[] list(IFilenameFilter filter) {
        // Builds full child objects through list() just to obtain their names.
        String[] childNames = list();

        if (filter == null || childNames == null)
            return childNames;
        else {
            List<String> list = new ArrayList<String>();
            for (String name : childNames) {
                if (filter.accept(this, name))
                    list.add(name);
            }
            String[] chs = new String[list.size()];
            return list.toArray(chs);
        }
    }

    @Override
    public boolean isHidden() {
        // Unix-style hiding: a name starting with a dot.
        return getName().startsWith(".");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String[] list() {
        IFile[] childs = listFiles();

        if (childs != null && childs.length > 0) {
            String[] names = new String[childs.length];

            for (int i = 0; i < childs.length; i++)
                names[i] = childs[i].getName();

            return names;
        }

        return null;
    }

    @Override
    public boolean delete() {
        return delete(false);
    }

    @Override
    public boolean delete(boolean deleteMirror) {
        // Captured before the server call so the attribute bookkeeping below knows what kind of
        // item was removed.
        boolean wasFile = isFile();
        final String[] errorMessage = {null};
        if (smbItemHasPathDisplay()) {
            // Folders are removed together with their contents.
            if (smbItem instanceof SmbFile) {
                ((SmbFile) smbItem).deleteFile();
            } else if (smbItem instanceof SmbDirectory){
                ((SmbDirectory) smbItem).deleteDirectoryRecursively();
            }
        } else {
            errorMessage[0] = "File metadata is null";
        }
        // ok depends only on whether smbItem had a path, not on the result of the server call.
        boolean ok = errorMessage[0] == null;

        // Attribute files themselves are skipped; for other files the entry in the folder's
        // attribute data is updated and the local map dropped on success.
        if (ok && wasFile && !Utils.isAttribute(this) &&  Utils.updateAttributesOnDelete(this, false))
            attributeMap = null;

        if (deleteMirror && ok) {
            IFile mirror = JavaFile.getFileForMirrorOnSDCard(this);

            // The assignment inside the condition makes the result depend on the mirror as well:
            // it must be absent or deleted, and only then is its synchronization info removed.
            if(ok = !mirror.exists() || mirror.delete())
                CopyService.removeSynchronizationInfo(mirror);

            return ok;
        }

        return ok;
    }

    private IFile getCloudStorageMirror() {
        IFile mirror = JavaFile.getFileForMirrorOnSDCard(this);
        // The SD card mirror counts only when its storage belongs to a sync folder; otherwise
        // null.
        return Storages.isStorageFromSyncFolder(mirror) ? mirror : null;
    }

    /**
     * Requires a directory item; returns a new wrapper with the same parent when the folder exists
     * after the create call, else null.
     */
    @Override
    public IFile mkdir() {
        final String[] errorMessage = {null};
        final SmbDirectory[] newDir = {null};

        if (smbItemHasPathDisplay()) {
            ((SmbDirectory) smbItem).createDirectory();
            if (smbItem.isExisting()) {
                newDir[0] = (SmbDirectory) smbItem;
            }
        } else {
            errorMessage[0] = "File metadata is null";
        }
        return errorMessage[0] == null && newDir[0] != null ? new ShareFile(newDir[0], parent, null) : null;
    }

    @Override
    public boolean mkdirs() {
        String shareTitle = getShareTitle();
        String intPath = Shares.getInstance().getInternalPath(getPathInShare() ,shareTitle);
        // Walks the internal path from the share root, skipping the first element, creating each
        // component that does not exist yet.
        String[] parts = intPath.split(SEPARATOR);
        IFile nextFile = Shares.getInstance().getRoot(shareTitle);
        boolean success = true;
        for (int j = 1; j < parts.length; j++) {
            nextFile = new ShareFile(nextFile, parts[j], true);
            if (!nextFile.exists())
                success &= nextFile.mkdir() != null;
        }
        return success;
    }

    @Override
    public IFile getParentFile() {
        // Resolves the parent lazily; getFileRestored may also replace smbItem and isDirectory.
        if (parent == null)
            getFileRestored();

        return parent;
    }

    /**
     * Rebuilds the chain from the share root down to this item, one ShareFile per path element, to
     * recover the parent and this item's smbItem; returns the last element built, or null if the
     * root cannot be found.
     */
    public IFile getFileRestored() {
        String shareTitle = getShareTitle();
        String intPath = Shares.getInstance().getInternalPath(uri.getPath(), shareTitle);
        String[] parts = intPath.split(SEPARATOR);
        IFile nextFile = Shares.getInstance().getRoot(shareTitle);
        for (int j = 1; j < parts.length; j++) {
            if (nextFile == null)
                return null;

            String path = getPathInShare(uri.getPath());
            // Each pass asks the server whether this item's own path is a folder or a file and
            // sets smbItem and isDirectory from the answer.
            if (smbConnection.getDiskShare().folderExists(getPathInShare(path))) {
                isDirectory = true;
                smbItem = new SmbDirectory(smbConnection, path);
                isDirectory = isDirectory();
            } else if (smbConnection.getDiskShare().fileExists(getPathInShare(getPathInShare(uri.getPath())))) {
                isDirectory = false;
                smbItem = new SmbFile(smbConnection, path);
                isDirectory = isDirectory();
            }

            // every element but the last one is a directory
            nextFile = new ShareFile(nextFile, parts[j], j < parts.length - 1 ? Boolean.TRUE : isDirectory);
            // With exactly two parts the item sits directly under the share root, so the root is
            // the parent and the loop ends early.
            if (parts.length == 2) {
                parent = Shares.getInstance().getRoot(shareTitle);
                smbItem = ( (ShareFile) nextFile).getSmbItem();
                return nextFile;
            }

            // The element before the last becomes the parent.
            if (j == parts.length - 2) {
                parent = nextFile;
            }
        }

        if (nextFile != null) {
            // Adopts the item resolved for the last path element.
            smbItem = ((ShareFile) nextFile).getSmbItem();

            return nextFile;
        }

        return null;
    }

    @Override
    public boolean renameTo(IFile file) {
        // Within one folder this is a rename on the server; across folders it copies into the
        // target and deletes the source only after the copy succeeds.
        if (getParentFile().equals(file.getParentFile()))
            return renameTo(file, true);
        else {
            return ((ShareFile) file).copy(this) && delete();
        }
    }

    /**
     * The target must be a ShareFile with a resolved smbItem, whose name becomes the new name on
     * the server.
     */
    @Override
    public boolean renameTo(IFile file, boolean canWriteMirror) {
        // Name and parent are taken before the rename because they feed the attribute update
        // afterwards.
        String oldName = getName();
        IFile oldParent = getParentFile();
        IFile fileMirror = canWriteMirror ? JavaFile.getFileForMirrorOnSDCard(this) : null;

        final String[] errorMessage = {null};
        final SmbItem[] smbFile = {null};

        if (smbConnection == null) {
            String shareTitle = getShareTitle();
            smbConnection = Shares.getInstance().getService(shareTitle);
        }

        if (smbItemHasPathDisplay()) {
            SmbItem newSmbItem = ((ShareFile) file).getSmbItem();
            if (isDirectory()) {
                ((SmbDirectory) smbItem).renameTo(newSmbItem.getName(), true);
            } else {
                ((SmbFile) smbItem).renameTo(newSmbItem.getName(), true);
            }
            // Success means the target item exists after the rename; this instance then adopts
            // that item.
            if (newSmbItem.isExisting()) smbFile[0] = newSmbItem;

            if (smbFile[0] != null) {
                smbItem = smbFile[0];
            }
        } else {
            errorMessage[0] = "File metadata isnull!";
        }
        boolean ok = errorMessage[0] == null && smbFile[0] != null;
        // Attribute data moves with renamed files, not folders.
        if (ok && !isDirectory()) {
            Map<String, Boolean> newAttrMap = Utils.updateAttributesOnRename(oldName, oldParent, file, true);
            if (newAttrMap != null)
                attributeMap = newAttrMap;
        }

        // The local mirror is renamed only when it belongs to sync-folder storage.
        if (ok && fileMirror != null && Storages.isStorageFromSyncFolder(fileMirror)) {
            fileMirror.renameTo(JavaFile.getFileForMirrorOnSDCard(file));
        }

        return ok;
    }

    @Override
    public long getUsableSpace() {
        AtomicLong size = new AtomicLong(-1);
        String shareTitle = getShareTitle();
        // Reads the free space available to the caller from the share information of this share's
        // connection.
        size.set(Shares.getInstance().getService(shareTitle).getDiskShare().getShareInformation().getCallerFreeSpace());
        return size.longValue();
    }

    /**
     * Creates an empty file at this path, adopts the new item, and returns a fresh wrapper with
     * the same parent; any exception or a file that is absent afterwards gives null.
     */
    @Override
    public IFile createNewFile() {
        final String[] errorMessage = {null};
        final SmbFile[] smbFile = {null};

        String shareTitle = getShareTitle();
        SmbConnection service = Shares.getInstance().getService(shareTitle);

        if (smbItemHasPathDisplay()) {
            try {
                SmbFile sameDestination = new SmbFile(service, getPathInShare());
                sameDestination.createFile();
                if (sameDestination.isExisting()) smbFile[0] = sameDestination;

                if (smbFile[0] != null) {
                    smbItem = smbFile[0];
                }
            } catch (Exception e) {
                errorMessage[0] = e.getMessage();
                e.printStackTrace();
            }
        } else {
            errorMessage[0] = "File metadata is null!";
        }
        return errorMessage[0] == null && smbFile[0] != null ?
                new ShareFile(smbFile[0], parent, null) : null;
    }

    @Override
    public SeekableByteChannel getChannel(ContentResolver contentResolver) {
        // Channel creation is handled entirely by Shares for this item.
        return Shares.getInstance().getChannel(this);
    }

    @Override
    public ParcelFileDescriptor openFile(String mode, ContentResolver resolver) throws FileNotFoundException {
        ParcelFileDescriptor[] pipe = null;
        try {
            // The caller gets the read end of the pipe while a TransferThreadMod worker writes the
            // content into the write end in one-MiB chunks.
            pipe = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor.AutoCloseOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            // Stored so cancelUpload can stop the worker started here.
            interruption = new Interruption();
            TransferThreadMod transWorker = new TransferThreadMod(this, resolver, out, (int) CHUNKED_UPLOAD_CHUNK_SIZE, interruption);
            transWorker.start();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
            // Pipe failures are logged and turned into FileNotFoundException, the only checked
            // exception this method declares.
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }
        return pipe[0];
    }

    @Override
    public boolean setWritable(boolean writable) {
        return true;
    }

    @Override
    public boolean isRead() {
        return true;
    }

    public SmbItem getSmbItem() {
        return smbItem;
    }

    @Override
    public IFile getSyncBackup(Context context) {
        // Names a sibling file by adding the sync suffix to this name, for example "a.txt" plus
        // the suffix, in the same folder.
        String suffix = context.getString(R.string.protection_suffix_sync);
        return new ShareFile(getParentFile(), getName() + suffix, false);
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
        String shareTitle = getShareTitle();
        // The share part of the visible path that the user cannot edit.
        return SEPARATOR + shareTitle;
    }

    @Override
    public void setLastModified(long lastModified) {
        // Changes only the cached value; nothing is written to the server.
        this.lastModified = lastModified;
    }

    @Override
    public boolean isReadOnly() {
        // True only when the map exists and holds the key with value true.
        return attributeMap != null
                && attributeMap.containsKey("isReadOnly")
                && attributeMap.get("isReadOnly");
    }

    @Override
    public Map<String, Boolean> getAttributesMap() {
        // Reloads this file's entry from the parent folder's attribute data and caches it; the
        // cached map is null when there is no entry.
        attributeMap =  getFolderAttributesMap().get(getName());
        return attributeMap;
    }

    @Override
    public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
        return Utils.getAttributeMap(getParentFile());
    }

    @Override
    public void setAttributeMap(Map<String, Boolean> attributeMap) {
        this.attributeMap = attributeMap;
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
    public boolean canExecute() {
        return false;
    }

    private boolean smbItemHasPathDisplay() {
        // Guard used by copy, delete, mkdir, renameTo and createNewFile before any server call.
        return smbItem != null && smbItem.getPath() != null;
    }

    /**
     *
     * @param path - cannonical path of booked item in share
     * @param isDirectory - is item a directory or file
     */
    public void restoreBooked(String path, boolean isDirectory) {
        // Leaves an already resolved item untouched.
        if (smbItem != null && smbItem.getPath() != null) return;
        if (isDirectory) {
            smbItem = new SmbDirectory(smbConnection, getPathInShare(path));
        } else {
            smbItem = new SmbFile(smbConnection, getPathInShare(path));
        }
    }

    public String getShareTitle() {
        return Shares.getInstance().getShareTitle(uri);
    }

    public boolean isFromSameShare(ShareFile newFile) {
        // Compares share titles derived from each uri.
        String thisShare = getShareTitle();
        String newFileShare = newFile.getShareTitle();
        return thisShare.equals(newFileShare);
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; the share title comes first.
        dest.writeString(getShareTitle());
        dest.writeParcelable(uri, flags);
        dest.writeString(canonicalPath);
        dest.writeParcelable(parent, flags);
        dest.writeLong(size);
        dest.writeLong(lastModified);
        // isDirectory is written as -1 for unknown, 1 for a directory, 0 for a file.
        if (isDirectory == null)
            dest.writeInt(-1);
        else
            dest.writeInt(isDirectory ? 1 : 0);
        Utils.parcelAttributeMap(attributeMap, dest);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShareFile)) return false;

        ShareFile file = (ShareFile) o;

        return uri.equals(file.getUri());
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    public int compareTo(IFile o) {
        // Orders by Uri comparison, consistent with equals.
        return getUri().compareTo(o.getUri());
    }

    public String toString() {
        return uri.getPath();
    }

    @Override
    public void setDirectory(Boolean isDir) {
        // Passing null makes isDirectory() fall back to the wrapped item again.
        isDirectory = isDir;
    }
}
