/*
 * Static helpers the rest of the app calls, with no state of their own beyond one
 * shared-preference flag. They build and read file and document URIs that carry a nature query
 * parameter. They keep each folder's attribute file, a JSON map from entry name to flag map that
 * is written with true flags only and deleted when empty. Other helpers run depth-limited searches
 * for files and container storages, pick themed icons with read-only and sync marks, share files,
 * pin shortcuts, and probe removable storage.
 */
package com.selberen.bestcrypt.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.OptionsActivity;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.filter.IFilenameFilter;
import com.selberen.bestcrypt.filter.StorageFilterExcludingInternalMemoryPaths;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.mimetype.MimeTypes;
import com.selberen.bestcrypt.misc.ReadOnly;
import com.selberen.bestcrypt.misc.ScrollPosition;
import com.selberen.bestcrypt.misc.Themer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by the whole app: file URIs and names, the per-folder attribute file,
 * searches, icons and overlays, sharing and small UI helpers.
 */
public final class Utils {
    private static final String SCHEME_FILE = "file";
    /**
     * Preference key for the SD card probe result; when the key is absent, no answer is known,
     * which is not the same as false.
     */
    private static final String PREFS_SAMSUNG_ENCRYPTION_BUG = "samsungencryptionbug";
    /**
     * Name and text of the file createProbeFileOnSdCard writes through the document provider and
     * compares after reading it back by file path.
     */
    private static final String PROBE_FILE_NAME = ".best_crypt.probe";
    private static final String PROBE_CONTENT = "BestCrypt probe";
    /**
     * Number of sub-folder levels each storage scan descends below its root; 0 would check only
     * the root's own files.
     */
    private static final int STORAGE_SCAN_DEPTH = 10;

    private Utils() {
    }

    //region URIs, paths and names

    /** A file URI "file:///path?nature_parameter=nature"; no parameter when nature is null. */
    public static Uri buildFromPath(String path, String nature) {
        return buildUri(SCHEME_FILE, "", path, nature);
    }

    public static Uri buildFromFile(File file, String nature) {
        return buildFromPath(file.getAbsolutePath(), nature);
    }

    /** The same scheme, authority and path with the given nature. */
    public static Uri buildFromUri(Uri uri, String nature) {
        // Only scheme, authority and path are carried over, so any other query parameters and the
        // fragment of uri are dropped.
        return buildUri(uri.getScheme(), uri.getAuthority(), uri.getPath(), nature);
    }

    public static Uri buildUri(String scheme, String authority, String path, String nature) {
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority == null ? "" : authority).path(path);
        if (nature != null) {
            builder.appendQueryParameter(IFile.NATURE_PARAMETER, nature);
        }
        return builder.build();
    }

    /** The URI, with the last opened folder's nature added when it carries none. */
    public static Uri withLastFolderNature(Uri uri, Context context) {
        // A URI that already names a nature is kept as is; otherwise the saved last-folder nature
        // is appended and the other parameters stay.
        if (uri.getQueryParameter(IFile.NATURE_PARAMETER) != null) return uri;
        return uri.buildUpon()
                .appendQueryParameter(IFile.NATURE_PARAMETER, OptionsFragment.getLastFolderNature(context)).build();
    }

    /** Collapses repeated slashes: "/a//b" gives "/a/b". */
    public static String fixSlashes(String path) {
        return path == null ? null : path.replaceAll("/{2,}", "/");
    }

    /** The name after the last slash, a trailing slash ignored: "/a/b/" gives "b". */
    public static String getLastPathElement(String path) {
        if (path == null) {
            return null;
        }
        // The length check keeps "/" whole, so "/" gives "". A path with no slash comes back
        // unchanged, because lastIndexOf gives -1 and the substring starts at 0.
        String trimmed = path.endsWith(IFile.SEPARATOR) && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf(IFile.SEPARATOR_CHAR) + 1);
    }

    /** The last decoded segment of the URI's path, "" for the root. */
    public static String getLastPathSegment(Uri uri) {
        String segment = uri == null ? null : uri.getLastPathSegment();
        return segment == null ? "" : segment;
    }

    /** The path without its last element: "/a/b" gives "/a", "/a" gives "/". */
    public static String getParentPath(String path) {
        // index <= 0 covers both a path with no slash (-1) and one whose only slash is the leading
        // one (0); both give the root. "/a/b/" gives "/a/b", because the trailing slash is the
        // last one.
        int index = path.lastIndexOf(IFile.SEPARATOR_CHAR);
        return index <= 0 ? IFile.SEPARATOR : path.substring(0, index);
    }

    /** 1 when going into a sub-folder of the current one, -1 when going up to a parent, else 0. */
    public static int getNavigationDirection(IFile from, IFile to) {
        if (from == null || to == null) {
            return 0;
        }
        // Only paths are compared, so two files with the same path under different schemes or
        // natures count as the same place and give 0.
        String fromPath = from.getUri().getPath();
        String toPath = to.getUri().getPath();
        if (fromPath == null || toPath == null || fromPath.equals(toPath)) {
            return 0;
        }
        if (Storages.isInsideOf(fromPath, toPath)) {
            return 1;
        }
        // Neither path lies inside the other, as with siblings /a/b and /a/c, so the result is 0.
        return Storages.isInsideOf(toPath, fromPath) ? -1 : 0;
    }

    /**
     * The file system path of an external storage document or tree URI, or null when it has none
     * or the path cannot be read directly.
     */
    public static String convertToPath(Uri uri, Context context) {
        // Only the external storage provider's URIs map to real paths; any other authority returns
        // null at once.
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return null;
        }
        String documentId;
        try {
            // A document URI carries its own id, while a tree URI carries only its root id. A
            // malformed URI makes these calls throw IllegalArgumentException, which is treated as
            // no path.
            documentId = DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri)
                    : DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The id is split at its first colon into volume and relative path; "primary:DCIM/x.jpg"
        // gives volume "primary" and relative "DCIM/x.jpg".
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volume = documentId.substring(0, colon);
        String relative = documentId.substring(colon + 1);
        // The primary volume maps to the external storage directory. Any other volume is assumed
        // to sit at /storage/<volume>, so "1234-ABCD:x" gives /storage/1234-ABCD/x.
        String root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        File file = relative.isEmpty() ? new File(root) : new File(root, relative);
        // The path is returned only when the file exists and can be read, so a card that hides its
        // files from direct access gives null.
        return file.exists() && file.canRead() ? file.getAbsolutePath() : null;
    }

    public static ProviderInfo getProviderInfo(Context context, String authority) {
        return context.getPackageManager().resolveContentProvider(authority, 0);
    }

    public static String getMimeType(Context context, IFile file) {
        return getMimeType(context, file.getName());
    }

    public static String getMimeType(Context context, String name) {
        MimeTypes mimeTypes = ((AppContext) context.getApplicationContext()).getMimeTypes();
        // While the app has no MIME table, every name gets the generic type.
        return mimeTypes == null ? MimeTypes.MIME_GENERIC : mimeTypes.getMimeType(name);
    }

    public static String getFormattedSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    //endregion

    //region Attribute file: per folder, a JSON map from file name to its attribute map

    public static String getAttributeFileName() {
        return IFile.ATTRIBUTE_FILE_NAME;
    }

    public static boolean isAttribute(IFile file) {
        // Matching is by name alone, so any entry named like the attribute file counts, in any
        // folder.
        return file != null && IFile.ATTRIBUTE_FILE_NAME.equals(file.getName());
    }

    /** The attribute file of the folder (it need not exist), created first when create is set. */
    public static IFile getFolderAttribute(IFile folder, boolean create) {
        if (folder == null) {
            return null;
        }
        IFile attribute = FileFactory.getFile(folder, IFile.ATTRIBUTE_FILE_NAME);
        if (create && attribute != null && !attribute.exists()) {
            // createNewFile may hand back a new handle for the created file. When it returns null,
            // the original handle is returned whether or not creation succeeded.
            IFile created = attribute.createNewFile();
            return created != null ? created : attribute;
        }
        return attribute;
    }

    /** The attributes of the folder's entries by name; empty, never null, when there are none. */
    public static Map<String, Map<String, Boolean>> getAttributeMap(IFile folder) {
        // Any failure, from a read error to malformed JSON, is printed and turned into an empty
        // map, so callers can't tell a broken file from a missing one.
        try {
            return readAttributeMap(folder);
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<String, Map<String, Boolean>>();
        }
    }

    /** Like getAttributeMap, but an unreadable attribute file throws instead of giving an empty map. */
    private static Map<String, Map<String, Boolean>> readAttributeMap(IFile folder) throws Exception {
        Map<String, Map<String, Boolean>> result = null;
        IFile attribute = getFolderAttribute(folder, false);
        if (attribute != null && attribute.exists()) {
            try (Reader reader = new InputStreamReader(attribute.getInputStream(AppContext.getContext().getContentResolver()), "UTF-8")) {
                // An empty file makes Gson return null, and that null becomes an empty map below.
                result = new Gson().fromJson(reader, new TypeToken<HashMap<String, HashMap<String, Boolean>>>() {
                }.getType());
            }
        }
        return result == null ? new HashMap<String, Map<String, Boolean>>() : result;
    }

    /** The text of the attribute file, keeping only true attributes; null when none is left. */
    public static String getContent(Map<String, Map<String, Boolean>> map) {
        // Entries are copied into a new map, so the caller's map is left unchanged.
        Map<String, Map<String, Boolean>> kept = new HashMap<>();
        for (Map.Entry<String, Map<String, Boolean>> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            Map<String, Boolean> attributes = new HashMap<>();
            for (Map.Entry<String, Boolean> attribute : entry.getValue().entrySet()) {
                // Only true flags survive: {"a":{"x":true,"y":false},"b":{"x":false}} gives
                // {"a":{"x":true}}. An all-false map gives null, so writeAttributeMap deletes the
                // file.
                if (Boolean.TRUE.equals(attribute.getValue())) {
                    attributes.put(attribute.getKey(), true);
                }
            }
            if (!attributes.isEmpty()) {
                kept.put(entry.getKey(), attributes);
            }
        }
        return kept.isEmpty() ? null : new Gson().toJson(kept);
    }

    public static Boolean saveFolderAttributeContent(IFile attribute, String content) {
        try {
            IFile target = attribute;
            // A missing file is created first, and the handle createNewFile returns, when there is
            // one, is the one written to.
            if (!target.exists()) {
                IFile created = target.createNewFile();
                if (created != null) {
                    target = created;
                }
            }
            OutputStream out = target.getOutputStream(AppContext.getContext().getContentResolver());
            try {
                // The stream is closed even when the write throws. Any exception, including one
                // from creation or opening, leads to false instead of propagating.
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes the folder's attributes back: deletes the file when none is left, uploads on clouds. */
    private static boolean writeAttributeMap(IFile folder, Map<String, Map<String, Boolean>> map, boolean isCloud) {
        // The file is looked up without being created, because an empty map means it must be
        // removed rather than written.
        IFile attribute = getFolderAttribute(folder, false);
        if (attribute == null) {
            return false;
        }
        String content = getContent(map);
        if (content == null) {
            // True when there was no file to begin with or when deleting it succeeded.
            return !attribute.exists() || attribute.delete();
        }
        // Cloud attribute files aren't written in place. The JSON goes to a temporary file in the
        // local working folder, which is uploaded and then deleted whether or not the upload
        // succeeded. When the local save fails, no upload is tried.
        if (isCloud && attribute instanceof ICloudFile) {
            IFile tempFile = new JavaFile(PrimaryStorage.getDefaultWorkingDir(), IFile.ATTRIBUTE_FILE_NAME);
            boolean success = saveFolderAttributeContent(tempFile, content)
                    && ((ICloudFile) attribute).upload(tempFile, AppContext.getContext().getContentResolver());
            tempFile.delete();
            return success;
        }
        return saveFolderAttributeContent(attribute, content);
    }

    /** Drops a deleted file's entry from its folder's attributes; true when nothing is left to do. */
    public static boolean updateAttributesOnDelete(IFile file, boolean isCloud) {
        IFile folder = file.getParentFile();
        Map<String, Map<String, Boolean>> map = getAttributeMap(folder);
        // If there is no entry under the deleted name, the attribute file needn't change, and that
        // counts as success.
        if (map.remove(file.getName()) == null) {
            return true;
        }
        return writeAttributeMap(folder, map, isCloud);
    }

    /** Moves a renamed file's entry to its new name and folder; returns the entry, or null. */
    public static Map<String, Boolean> updateAttributesOnRename(String oldName, IFile oldParent, IFile dest, boolean isCloud) {
        Map<String, Map<String, Boolean>> oldMap = getAttributeMap(oldParent);
        // Removing the entry here means oldMap already lacks it when it is written back below.
        Map<String, Boolean> attributes = oldMap.remove(oldName);
        if (attributes == null) {
            return null;
        }
        IFile newParent = dest.getParentFile();
        // Folders are compared by URI path. A rename within one folder reuses oldMap and writes a
        // single file that both drops the old name and adds the new one.
        boolean sameFolder = newParent != null && newParent.getUri().getPath().equals(oldParent.getUri().getPath());
        Map<String, Map<String, Boolean>> newMap;
        try {
            // The destination folder is read strictly, so an unreadable attribute file there gives
            // null instead of an empty map that writing would then replace.
            newMap = sameFolder ? oldMap : readAttributeMap(newParent);
        } catch (Exception e) {
            e.printStackTrace();
            newMap = null;
        }
        if (newMap != null) {
            newMap.put(dest.getName(), attributes);
        }
        // The old folder is written even when the new one can't be; any failed write makes the
        // method return null.
        boolean success = writeAttributeMap(oldParent, oldMap, isCloud);
        if (!sameFolder && newParent != null) {
            // &= keeps a failure from the first write. A null newMap counts as failure without
            // writing anything.
            success &= newMap != null && writeAttributeMap(newParent, newMap, isCloud);
        }
        return success ? attributes : null;
    }

    public static void parcelAttributeMap(Map<String, Boolean> map, Parcel dest) {
        if (map == null) {
            // -1 marks a null map, so unParcelAttributeMap gives null back rather than an empty
            // map.
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            // Flags travel as 1 or 0, so a null value is written as 0 and comes back as false.
            dest.writeInt(Boolean.TRUE.equals(entry.getValue()) ? 1 : 0);
        }
    }

    public static Map<String, Boolean> unParcelAttributeMap(Parcel in) {
        // Must read in the order parcelAttributeMap wrote: the size, then one key and flag pair
        // per entry.
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, Boolean> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readInt() == 1);
        }
        return map;
    }

    public static Map<String, Boolean> getReadOnlyAttributeMap(boolean readOnly, Context context) {
        Map<String, Boolean> map = new HashMap<>();
        map.put(IFile.IS_READ_ONLY, readOnly);
        return map;
    }

    public static ReadOnly getReadOnlyInsideOfEntries(ArrayList<IFile> entries) {
        ReadOnly readOnly = new ReadOnly();
        for (IFile entry : entries) {
            // Folders are only counted, and their read-only flag is never checked. A null
            // directory state counts as a file.
            if (Boolean.TRUE.equals(entry.isDirectory())) {
                readOnly.folders++;
            } else if (entry.isReadOnly()) {
                readOnly.filesReadOnly++;
            } else {
                readOnly.filesNotReadOnly++;
            }
        }
        return readOnly;
    }

    //endregion

    //region Searches

    /** Files (not folders) under root, down to maxDepth levels of sub-folders. */
    public static ArrayList<IFile> searchIn(IFile root, int maxDepth) {
        return searchIn(root, null, true, true, maxDepth);
    }

    /**
     * Entries under root whose names pass the filter (all when it is null); folders are left out
     * when onlyFiles is set; sub-folders are searched, maxDepth levels deep, when recursive is set.
     */
    public static ArrayList<IFile> searchIn(IFile root, IFilenameFilter filter, boolean onlyFiles, boolean recursive, int maxDepth) {
        ArrayList<IFile> result = new ArrayList<>();
        // The false asks search for a plain listing rather than listFilesWithAttributes.
        search(root, filter, onlyFiles, recursive, maxDepth, false, result);
        return result;
    }

    /** Files under root whose names pass the filter, without duplicates. */
    public static Set<IFile> searchIn(IFile root, IFilenameFilter filter, boolean recursive, int maxDepth) {
        // The LinkedHashSet keeps the search order while dropping entries that are equal by
        // IFile.equals.
        return new LinkedHashSet<>(searchIn(root, filter, true, recursive, maxDepth));
    }

    /** Like searchIn without a filter, but listed with each file's attributes loaded. */
    public static List<IFile> searchInWithAttributes(IFile root, boolean onlyFiles, int maxDepth) {
        List<IFile> result = new ArrayList<>();
        search(root, null, onlyFiles, true, maxDepth, true, result);
        return result;
    }

    private static void search(IFile dir, IFilenameFilter filter, boolean onlyFiles, boolean recursive, int depth,
                               boolean withAttributes, List<IFile> result) {
        // A null listing, as for an unreadable folder, ends this branch without an error.
        IFile[] children = withAttributes ? dir.listFilesWithAttributes() : dir.listFiles();
        if (children == null) {
            return;
        }
        for (IFile child : children) {
            boolean isDirectory = Boolean.TRUE.equals(child.isDirectory());
            // Folders pass only when onlyFiles is off. The filter sees the parent folder and the
            // child's name.
            if ((!isDirectory || !onlyFiles) && (filter == null || filter.accept(dir, child.getName()))) {
                result.add(child);
            }
            // Folders are searched whether or not they passed the filter. Each level spends one of
            // depth, so depth 0 lists only dir's own entries and depth 2 reaches three levels of
            // entries.
            if (isDirectory && recursive && depth > 0) {
                search(child, filter, onlyFiles, true, depth - 1, withAttributes, result);
            }
        }
    }

    /** The container files of the open storages. */
    public static List<IFile> searchInOpenStorages() {
        List<IFile> result = new ArrayList<>();
        for (IStorage storage : Storages.getAllOpenStoragesSet()) {
            // Open storages without a container file are skipped.
            if (storage.getStorageFile() != null) {
                result.add(storage.getStorageFile());
            }
        }
        return result;
    }

    /**
     * Scans the phone's storage, and the SD card and USB flash when access is granted, for
     * containers and archives. The working and mirror folders are left out.
     */
    public static List<IFile> findExistingStorages(Context context) {
        List<IFile> result = new ArrayList<>();
        Set<File> excluded = new HashSet<>();
        excluded.add(PrimaryStorage.getDefaultWorkingDir().getMetaData());
        excluded.add(PrimaryStorage.getMirrorSyncDir().getMetaData());
        File primary = PrimaryStorage.getPrimaryStorage();
        if (primary != null) {
            // The phone's storage is walked with java.io.File and the filter picks storage files.
            // Removable media instead go through IFile searches and an extension check.
            scanForStorages(primary, new StorageFilterExcludingInternalMemoryPaths(excluded), STORAGE_SCAN_DEPTH, result);
        }
        // Each removable root is scanned only when access to it is already held; addStorages
        // ignores a null root.
        if (SecondaryCards.hasRemovableSdAccess()) {
            addStorages(SecondaryCards.getRemovableSd(context), result);
        }
        if (SecondaryCards.hasUsbFlashAccess()) {
            addStorages(SecondaryCards.getUsbFlash(context), result);
        }
        return result;
    }

    private static void scanForStorages(File dir, StorageFilterExcludingInternalMemoryPaths filter, int depth, List<IFile> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Folders whose names start with a dot are skipped, and each level spends one of
                // depth. Files directly in dir are always checked, even at depth 0.
                if (depth > 0 && !child.getName().startsWith(".")) {
                    scanForStorages(child, filter, depth - 1, result);
                }
            } else if (filter.accept(dir, child.getName())) {
                result.add(new JavaFile(child));
            }
        }
    }

    private static void addStorages(IFile root, List<IFile> result) {
        if (root == null) {
            return;
        }
        // An unfiltered search gives files only, STORAGE_SCAN_DEPTH levels down, and the extension
        // check then keeps the storages.
        for (IFile file : searchIn(root, null, true, true, STORAGE_SCAN_DEPTH)) {
            if (Storages.isStorageByExtension(file)) {
                result.add(file);
            }
        }
    }

    /** True when the folder holds nothing. */
    public static boolean isFolderEmpty(IFile folder) {
        String[] names = folder.list();
        // A null listing also counts as empty.
        return names == null || names.length == 0;
    }

    /**
     * True when an MP4 file's "moov" box comes before its "mdat" box, so a player can start
     * streaming without reading to the end.
     */
    public static Boolean isMoovAtomAtTheBeginning(IFile file, ContentResolver resolver) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(file.getInputStream(resolver)));
        try {
            byte[] type = new byte[4];
            while (true) {
                // Each box starts with a 4-byte big-endian size and a 4-byte type. The mask reads
                // the size as unsigned, so a size above 2^31 stays positive.
                long size = in.readInt() & 0xFFFFFFFFL;
                in.readFully(type);
                String name = new String(type, "US-ASCII");
                // moov before any mdat means yes, and mdat first means no. Other boxes, such as
                // ftyp, are skipped.
                if ("moov".equals(name)) {
                    return true;
                }
                if ("mdat".equals(name)) {
                    return false;
                }
                long header = 8;
                // Size 1 means a 64-bit size follows the type, which makes the header 16 bytes.
                // Size 0 means the box runs to the end of the file, so neither wanted box can
                // follow it.
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    return false;
                }
                // Skips the box body; for example, size 24 with an 8-byte header skips 16 bytes.
                // skip may move less or not at all, so a zero skip falls back to a one-byte read,
                // which also detects the end of the file.
                for (long left = size - header; left > 0; ) {
                    long skipped = in.skip(left);
                    if (skipped <= 0) {
                        if (in.read() < 0) {
                            return false;
                        }
                        skipped = 1;
                    }
                    left -= skipped;
                }
            }
        } catch (EOFException e) {
            // Running out of data before either box turns up means no.
            return false;
        } finally {
            in.close();
        }
    }

    //endregion

    //region Icons and overlays

    /** The icons of one theme: the light themes use the "bestcrypt" set, the dark one the "dark" set. */
    public static final class IconSet {
        /**
         * Drawable resource ids, one for each kind of item.
         */
        final int folder, file, container, archive, storages, text, clouds;

        IconSet(int folder, int file, int container, int archive, int storages, int text, int clouds) {
            this.folder = folder;
            this.file = file;
            this.container = container;
            this.archive = archive;
            this.storages = storages;
            this.text = text;
            this.clouds = clouds;
        }
    }

    private static final IconSet LIGHT_ICONS = new IconSet(R.drawable.bestcrypt_ic_item_folder, R.drawable.bestcrypt_ic_item_file,
            R.drawable.bestcrypt_ic_item_container, R.drawable.bestcrypt_ic_item_archive, R.drawable.bestcrypt_ic_item_storages,
            R.drawable.bestcrypt_ic_item_text, R.drawable.bestcrypt_ic_item_clouds);
    private static final IconSet DARK_ICONS = new IconSet(R.drawable.dark_ic_item_folder, R.drawable.dark_ic_item_file,
            R.drawable.dark_ic_item_container, R.drawable.dark_ic_item_archive, R.drawable.dark_ic_item_storages,
            R.drawable.dark_ic_item_text, R.drawable.dark_ic_item_clouds);

    private static boolean isLight(Context context) {
        // A themed activity answers for itself. Otherwise the saved theme index picks the theme,
        // and only BEST_CRYPT and GRAY_SCALE count as light.
        if (context instanceof Themer.Themable) {
            return ((Themer.Themable) context).isLight();
        }
        Themer.Theme theme = Themer.Theme.values()[OptionsFragment.getThemeIndex(context)];
        return theme == Themer.Theme.BEST_CRYPT || theme == Themer.Theme.GRAY_SCALE;
    }

    public static IconSet getThemedMimeIconsContainer(Context context) {
        return isLight(context) ? LIGHT_ICONS : DARK_ICONS;
    }

    public static int getCloudsIcon(IconSet icons) {
        return icons.clouds;
    }

    public static int getContainerIcon(Context context) {
        return getThemedMimeIconsContainer(context).container;
    }

    public static int getStorageIcon(Context context) {
        return getThemedMimeIconsContainer(context).storages;
    }

    public static int getFileIcon(Context context) {
        return getThemedMimeIconsContainer(context).file;
    }

    public static int getFolderIcon(Context context) {
        return getThemedMimeIconsContainer(context).folder;
    }

    public static int getTxtFileIcon(Context context) {
        return getThemedMimeIconsContainer(context).text;
    }

    /**
     * The icon by type: folder, container or archive, then the MIME type's icon from the
     * mimetypes table, else the plain file icon.
     */
    public static Drawable getIconForFile(MimeTypes mimeTypes, String mimeType, IFile file, Context context) {
        IconSet icons = getThemedMimeIconsContainer(context);
        int id;
        // The order of checks matters: a folder with a container extension still gets the folder
        // icon, and the container check runs before the archive check.
        if (Boolean.TRUE.equals(file.isDirectory())) {
            id = icons.folder;
        } else if (Storages.isContainerByExtension(file)) {
            id = icons.container;
        } else if (Storages.isArchiveByExtension(file)) {
            id = icons.archive;
        } else {
            // An index of 0 means the type has no icon, so the plain file icon is used; a missing
            // MIME table goes the same way.
            id = mimeTypes == null ? 0 : mimeTypes.getIconIndex(mimeType);
            if (id == 0) {
                id = icons.file;
            }
        }
        return context.getResources().getDrawable(id);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as is rather than redrawn.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so at least 1×1 is used, because
        // createBitmap rejects sizes of zero or less.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The mark for a read-only and/or synchronized file, 0 for none; dark marks on light themes. */
    private static int getOverlayId(IFile file, Context context) {
        // Folders never get the read-only mark; only files do.
        boolean readOnly = !Boolean.TRUE.equals(file.isDirectory()) && file.isReadOnly();
        boolean synchronized_ = Storages.isSynchronized(file);
        boolean light = isLight(context);
        // A file that is both read-only and synchronized gets one combined mark rather than two
        // stacked ones.
        if (readOnly && synchronized_) {
            return light ? R.drawable.ic_overlay_combined_black : R.drawable.ic_overlay_combined_light;
        } else if (readOnly) {
            return light ? R.drawable.ic_overlay_check_black : R.drawable.ic_overlay_check_light;
        } else if (synchronized_) {
            return light ? R.drawable.ic_overlay_sync_black : R.drawable.ic_overlay_sync_light;
        }
        return 0;
    }

    /** The icon with the mark drawn over its lower right quarter. */
    private static Drawable overlay(Context context, Drawable image, int overlayId) {
        Drawable mark = context.getResources().getDrawable(overlayId);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{image, mark});
        int width = Math.max(0, image.getIntrinsicWidth());
        int height = Math.max(0, image.getIntrinsicHeight());
        // The mark layer is inset by half the width from the left and half the height from the
        // top. A 48×48 icon therefore gets the mark in its 24..48 square. An image without an
        // intrinsic size gives insets of 0, and the mark covers it whole.
        layers.setLayerInset(1, width / 2, height / 2, 0, 0);
        return layers;
    }

    public static Drawable setOverlay(FileHolder holder, Drawable image, Context context) {
        int overlayId = getOverlayId(holder.getFile(), context);
        // A null image, or a file that needs no mark, returns the image unchanged.
        return overlayId == 0 || image == null ? image : overlay(context, image, overlayId);
    }

    public static Drawable overlayReadOnlyImage(Context context, Drawable image) {
        return overlay(context, image, isLight(context) ? R.drawable.ic_overlay_check_black : R.drawable.ic_overlay_check_light);
    }

    /** A copy of the thumbnail with the mark drawn in its lower right quarter (at most half of edge). */
    public static Bitmap setOverlay(IFile file, Bitmap bitmap, Context context, int edge) {
        int overlayId = getOverlayId(file, context);
        if (overlayId == 0) {
            return bitmap;
        }
        // The copy is mutable so it can be drawn on, and the bitmap passed in is left untouched.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The mark's edge is half the smaller of edge and the bitmap's shorter side, and at least
        // 1. A 200×150 thumbnail with edge 96 gives min(96, 150) / 2 = 48; an edge of 0 or less
        // sets no limit.
        int size = Math.max(1, Math.min(edge > 0 ? edge : Integer.MAX_VALUE, Math.min(result.getWidth(), result.getHeight())) / 2);
        Drawable mark = context.getResources().getDrawable(overlayId);
        // The bounds set the mark's square flush against the bitmap's bottom right corner.
        mark.setBounds(result.getWidth() - size, result.getHeight() - size, result.getWidth(), result.getHeight());
        mark.draw(new Canvas(result));
        return result;
    }

    //endregion

    //region UI helpers, sharing and shortcuts

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    /** Marks the field with the message and returns true when the name is empty or only dots. */
    public static boolean isEditTextEmptyOrFromPointsOnly(EditText editText, int messageId) {
        String name = editText.getText().toString().trim();
        // Dots are removed after trimming, so "", "  ", "." and ".." are all rejected, while "a."
        // passes.
        if (name.replace(".", "").isEmpty()) {
            editText.setError(editText.getContext().getString(messageId));
            return true;
        }
        return false;
    }

    /** Shows the list at the saved position, after the next layout pass when post is set. */
    public static void scrollToPosition(final ListView list, final ScrollPosition position, boolean post) {
        Runnable scroll = new Runnable() {
            @Override
            public void run() {
                list.setSelectionFromTop(position.index, position.top);
            }
        };
        if (post) {
            // Posting runs the scroll only after the list's pending layout, instead of
            // immediately.
            list.post(scroll);
        } else {
            scroll.run();
        }
    }

    /** Back to the main window, closing the activities above it. */
    public static void showHome(Activity activity) {
        Intent intent = new Intent(activity, FileManagerActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses the existing main activity and delivers the
        // intent to its onNewIntent rather than creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void startActivityForResultAfterCheck(Activity activity, Intent intent, int requestCode) {
        // resolveActivity returns null when no app handles the intent. A toast is shown then,
        // instead of the ActivityNotFoundException that startActivity would throw.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(activity, R.string.application_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /** The content URI the app's file provider serves the file under, registered for it. */
    private static Uri getShareUri(IFile file) {
        Uri uri = file.getUri();
        // The file's path and nature go onto a content URI under the app's own provider authority.
        // The file is recorded for that URI through FileFactory.putMetadata before the URI is
        // handed out.
        Uri contentUri = buildUri(ContentResolver.SCHEME_CONTENT, "com.selberen.bestcrypt.filemanager", uri.getPath(),
                uri.getQueryParameter(IFile.NATURE_PARAMETER));
        FileFactory.putMetadata(contentUri, file);
        return contentUri;
    }

    public static void sendFile(FileHolder holder, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(holder.getMimeType());
        intent.putExtra(Intent.EXTRA_STREAM, getShareUri(holder.getFile()));
        // The read grant lets the receiving app open the content URI without holding any
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(intent, activity);
    }

    public static void sendMultipleFiles(ArrayList<IFile> files, String mimeType, Activity activity) {
        ArrayList<Uri> uris = new ArrayList<>(files.size());
        for (IFile file : files) {
            uris.add(getShareUri(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType == null ? "*/*" : mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(intent, activity);
    }

    private static void startChooser(Intent intent, Activity activity) {
        // The check runs on the bare intent, because a chooser intent always resolves.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.application_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
    }

    /** Puts a launcher shortcut that opens the main window at the file. */
    @SuppressWarnings("deprecation")
    public static void createShortcut(FileHolder holder, Activity activity) {
        IFile file = holder.getFile();
        Intent target = new Intent(activity, FileManagerActivity.class);
        target.setAction(Intent.ACTION_VIEW);
        target.setData(file.getUri());
        // From O the pinning API is used. Earlier releases get the launcher's install broadcast,
        // whose outcome is not reported back here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            if (manager != null && manager.isRequestPinShortcutSupported()) {
                // The URI string serves as the shortcut id, so pinning the same file twice uses
                // the same id.
                ShortcutInfo info = new ShortcutInfo.Builder(activity, file.getUri().toString())
                        .setShortLabel(file.getName())
                        .setIcon(Icon.createWithResource(activity, R.drawable.storage_shortcut))
                        .setIntent(target)
                        .build();
                manager.requestPinShortcut(info, null);
            } else {
                Toast.makeText(activity, R.string.application_not_available, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, file.getName());
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.storage_shortcut));
            activity.sendBroadcast(install);
        }
    }

    //endregion

    //region Removable storage

    /** Mounted removable volumes: volume id (or description) to path. */
    public static Map<String, String> getSecondaryMountedVolumesMap(Activity activity)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Map<String, String> result = new HashMap<>();
        // getStorageVolumes exists only from N on, so earlier releases get an empty map.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return result;
        }
        StorageManager manager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                // getPath is not part of the public SDK, hence the reflective call; its reflection
                // exceptions pass to the caller.
                String path = (String) StorageVolume.class.getMethod("getPath").invoke(volume);
                // A volume without a UUID is keyed by its description. Two such volumes with the
                // same description keep only the one listed later.
                String name = volume.getUuid() != null ? volume.getUuid() : volume.getDescription(activity);
                result.put(name, path);
            }
        }
        return result;
    }

    /** Readable folders under /storage and /mnt that may be removable media; the phone's own storage only with withPrimary. */
    public static CharSequence[] getUnrecognizedStoragePaths(boolean withPrimary) {
        String primary = PrimaryStorage.getPrimaryStoragePath();
        Set<String> paths = new LinkedHashSet<>();
        for (String base : new String[]{"/storage", "/mnt"}) {
            File[] children = new File(base).listFiles();
            if (children == null) {
                continue;
            }
            // Sorting gives a stable alphabetical order within each base, with /storage entries
            // listed before /mnt ones.
            Arrays.sort(children);
            for (File child : children) {
                String path = child.getAbsolutePath();
                // The primary path itself, and entries named emulated or self, count as the
                // phone's own storage.
                boolean isPrimary = path.equals(primary) || "emulated".equals(child.getName()) || "self".equals(child.getName());
                if (child.isDirectory() && child.canRead() && (withPrimary || !isPrimary)) {
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new CharSequence[paths.size()]);
    }

    /**
     * Writes a small file to the SD card through the storage access framework and reads it back
     * through the plain file path. Some Samsung devices encrypt the card so that the two differ;
     * the answer is kept for isSufferedToSamsungEncryptionBug.
     */
    public static void createProbeFileOnSdCard(Context context) {
        DocumentFile root = OptionsActivity.getRemovableSdUpperFolder(context);
        if (root == null) {
            return;
        }
        // A probe left over from an earlier run is reused rather than a second one being created.
        DocumentFile probe = root.findFile(PROBE_FILE_NAME);
        if (probe == null) {
            probe = root.createFile(MimeTypes.MIME_APPLICATION_OCTET_STREAM, PROBE_FILE_NAME);
        }
        if (probe == null) {
            return;
        }
        Boolean suffered = null;
        try {
            // Written through the provider URI here and read back by plain file path below, so the
            // two access routes can be compared.
            OutputStream out = context.getContentResolver().openOutputStream(probe.getUri());
            try {
                out.write(PROBE_CONTENT.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // When the card's path can't be read directly, the answer stays null, meaning
            // undecided.
            String path = convertToPath(probe.getUri(), context);
            if (path != null) {
                byte[] expected = PROBE_CONTENT.getBytes("UTF-8");
                byte[] read = new byte[expected.length];
                InputStream in = new FileInputStream(path);
                try {
                    int n = in.read(read);
                    // A short read or differing bytes mean the two routes disagree, which is
                    // stored as true.
                    suffered = n != expected.length || !Arrays.equals(expected, read);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The probe is deleted in every case, even after a failure.
            probe.delete();
        }
        // An undecided probe removes any earlier answer rather than keeping it.
        if (suffered == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREFS_SAMSUNG_ENCRYPTION_BUG).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFS_SAMSUNG_ENCRYPTION_BUG, suffered).apply();
        }
    }

    /** The probe's answer for the SD card: null when the card was never probed. */
    public static Boolean isSufferedToSamsungEncryptionBug(Context context) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // contains is checked first so that a missing key gives null rather than getBoolean's
        // default of false.
        return prefs.contains(PREFS_SAMSUNG_ENCRYPTION_BUG) ? prefs.getBoolean(PREFS_SAMSUNG_ENCRYPTION_BUG, false) : null;
    }

    /** Only files on the SD card can be affected. */
    public static Boolean isSufferedToSamsungEncryptionBug(SafFile file) {
        // Files that are not on the removable SD card give false at once, without reading the
        // stored answer.
        return file instanceof SafFileSd ? isSufferedToSamsungEncryptionBug(AppContext.getContext()) : Boolean.FALSE;
    }

    //endregion
}
