/*
 * Represents one file or folder on removable storage, reached either through a plain java.io.File
 * when that path exists on disk or through a Storage Access Framework DocumentFile otherwise.
 * Constructors cache what they can (name, uri, canonicalPath, size, lastModified, isDirectory,
 * visible path). Getters fill the missing values later, usually by calling the subclass's
 * restoreFromPath to resolve documentFile. Subclasses supply the storage's top folder, root URI,
 * visible root names and the getSafFile factories that listing uses to build children. Per-folder
 * attribute maps from Utils are attached to children while listing and refreshed after delete and
 * rename.
 */
package com.selberen.bestcrypt.file.removable;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.channel.LocalSafChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.filter.IFilenameFilter;
import com.selberen.bestcrypt.filter.ISubstringFilter;
import com.selberen.bestcrypt.provider.BookmarkProvider;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract public class SafFile implements IFile {

    /**
     * Path part of uri; it is the value of getPath and getAbsolutePath, and it is split into
     * segments to rebuild the document chain and the visible path.
     */
    protected String canonicalPath;
    protected String name;
    protected Uri uri;
    protected DocumentFile documentFile;
    protected File file;
    protected IFile parent;
    /**
     * -1 means not yet known; length() retries the lookup on every call while it stays negative.
     */
    protected long size = -1;
    /**
     * Same -1 sentinel as size, filled lazily by lastModified().
     */
    protected long lastModified = -1;
    /**
     * Null means unknown, so isDirectory() and isFile() query the document; it is parcelled as -1,
     * 1 or 0.
     */
    protected Boolean isDirectory;
    /**
     * Per-item boolean flags from the folder's attribute file; isReadOnly reads the "isReadOnly"
     * key.
     */
    protected Map<String, Boolean> attributeMap;
    private String visiblePath;
    private String visibleName;
    /**
     * When set, listFilesWithAttributes reads the attribute map from this folder instead of from
     * its JavaFile view.
     */
    private IFile attributesFile;


    @Override
    public boolean isRead() {
        return true;
    }

    @Override
    public boolean canExecute() {
        return false;
    }

    /**
     * Permission and folder-tree changes are not supported here and always report failure.
     */
    @Override
    public boolean setWritable(boolean writable) {
        return false;
    }

    @Override
    public boolean mkdirs() {
        return false;
    }

    /**
     * Root of the storage. The upper folder is fetched first because getName falls back to
     * documentFile when name is null, and getRootUri needs that name. A root is reported with size
     * 0.
     */
    public SafFile() {
        this.documentFile = getUpperFolder();
        parent = null;
        name = getName();
        uri = getRootUri(name);
        canonicalPath = uri.getPath();
        if(documentFile != null && documentFile.exists()) {
            isDirectory = true;
            lastModified = documentFile.lastModified();
        }
        visiblePath = getRootVisiblePath();
        visibleName = getRootVisibleName();
        size = 0;
    }

    /**
     * Root built from a mounted directory. Metadata comes from the File when it exists, else from
     * the upper folder document; with neither, size is 0 and lastModified keeps its -1 sentinel.
     */
    public SafFile(File file) {
        this.file = file;
        this.documentFile = getUpperFolder();
        this.parent = null;
        this.name = documentFile != null ? documentFile.getName() : file.getName();
        this.uri = getRootUri(name);
        this.canonicalPath = this.uri.getPath();
        this.isDirectory = true; // SD card or storage are always directory
        if (isFileApiAvailable()) {
            this.lastModified = file.lastModified();
            this.size = file.length();
        } else if (documentFile != null) {
            this.lastModified = documentFile.lastModified();
            this.size = documentFile.length();
        } else {
            this.size = 0;
        }
        visiblePath = getRootVisiblePath();
        visibleName = getRootVisibleName();
    }

    /**
     * Lightweight entry with no parent, document or File; every other value is resolved lazily on
     * first use.
     */
    public SafFile(Uri uri, String canonicalPath, String name, long size) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.visibleName = name;
        this.canonicalPath = canonicalPath;
    }

    protected abstract Uri getRootUri(String name);
    protected abstract String getRootVisibleName();
    protected abstract String getRootVisiblePath();

    /**
     * Child built from a listed document. A non-null parent must be a SafFile, because its File is
     * read through a cast.
     */
    public SafFile(DocumentFile documentFile, IFile parentFile) {
        this.documentFile = documentFile;
        this.parent = parentFile;
        this.name = getName();
        if (parentFile != null) {
            File parentJavaFile = ((SafFile) parentFile).file;
            // The child gets a File only when the parent has one; isFileApiAvailable then decides
            // which backend supplies the metadata.
            this.file = parentJavaFile == null ? null : new File(parentJavaFile, this.name);
            if (isFileApiAvailable()) {
                this.lastModified = this.file.lastModified();
                this.isDirectory = this.file.isDirectory();
                this.size = this.file.length();
            } else if (documentFile != null) {
                this.lastModified = documentFile.lastModified();
                this.isDirectory = isUpperFolder() || documentFile.isDirectory();
                this.size = documentFile.length();
            }
            this.uri = FileFactory.getChildUri(parentFile, name);
            visiblePath = this.parent.getVisiblePath()+ SEPARATOR + name;
        } else {
            // Without a parent the entry is treated as a root and visiblePath stays null, so
            // getVisiblePath computes it on demand.
            this.uri = getRootUri(name);
        }
        this.canonicalPath = this.uri.getPath();
        this.visibleName = name;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; documentFile, file, parent and
     * visiblePath are not carried and are resolved again later.
     */
    protected SafFile(Parcel source) {
        name = source.readString();
        uri = source.readParcelable(Uri.class.getClassLoader());
        canonicalPath = source.readString();
        int isDir = source.readInt();
        // -1 restores an unknown type as null, 1 as a directory and any other value as a file.
        isDirectory = (isDir < 0) ? null : (isDir == 1);
        size = source.readLong();
        lastModified = source.readLong();
        attributeMap = Utils.unParcelAttributeMap(source);
    }

    /**
     * Entry rebuilt from a stored URI. restoreFromPath runs first so that documentFile and parent
     * are available for the type check and the visible path below.
     */
    public SafFile(Uri uri) {
        this.uri = uri;
        this.canonicalPath = uri.getPath();
        restoreFromPath();
        name = uri.getLastPathSegment();
        isDirectory = documentFile == null ? null : (isUpperFolder() || documentFile.isDirectory());
        // Only a known file reads its length; directories and unresolved entries keep size at -1.
        if (isDirectory != null && !isDirectory)
            size = documentFile.length();
        if (parent != null) {
            this.visiblePath = parent.getVisiblePath()+ SEPARATOR + name;
        }
        this.visibleName = name;
    }

    /**
     * Child that may not exist yet, for example before creation; isDirectory may be null and is
     * then resolved lazily.
     */
    public SafFile(IFile parent, String name, Boolean isDirectory) {
        this.parent = parent;
        this.name = name;
        this.isDirectory = isDirectory;
        this.uri = FileFactory.getChildUri(parent, name);
        this.canonicalPath = this.uri.getPath();
        this.visibleName = name;
        if (parent != null) {
            visiblePath = parent.getVisiblePath()+ SEPARATOR + name;
            File parentFile = ((SafFile) parent).file;
            // A File is attached only when the parent's directory exists on disk, so
            // isFileApiAvailable stays false for entries below a folder reachable only through
            // documents.
            if (parentFile != null && parentFile.exists()) {
                this.file = new File(parentFile, name);
                if (isFileApiAvailable()) {
                    this.lastModified = this.file.lastModified();
                    this.size = this.file.length();
                }
            }
        }
    }

    /**
     * Child built from an explicit File and document. Its name comes from the File when that
     * exists, else from the document; with neither, name stays null until getName resolves it.
     */
    public SafFile(DocumentFile documentFile, IFile parentFile, File file) {
        this.documentFile = documentFile;
        this.parent = parentFile;
        this.file = file;
        if (isFileApiAvailable()) {
            this.name = file.getName();
            this.lastModified = file.lastModified();
            this.isDirectory = file.isDirectory();
            this.size = file.length();
        } else if (documentFile != null) {
            this.name = getName();
            this.lastModified = documentFile.lastModified();
            this.isDirectory = isUpperFolder() || documentFile.isDirectory();
            this.size = documentFile.length();
        }
        // A null parent selects the root URI and root visible path instead of deriving both from
        // the parent.
        if (parentFile == null) {
            this.uri = getRootUri(name);
            this.visiblePath = getRootVisiblePath();
        } else {
            this.uri = FileFactory.getChildUri(parentFile, name);
            visiblePath = this.parent.getVisiblePath()+ SEPARATOR + name;
        }
        this.canonicalPath = this.uri.getPath();
        this.visibleName = name;
    }

    /**
     * The parent must be a non-null SafFile: it is cast to read its File and asked for its visible
     * path.
     */
    public SafFile(IFile parentFile, DocumentFile documentFile) {
        this.documentFile = documentFile;
        this.parent = parentFile;
        this.name = getName();
        File parentJavaFile = ((SafFile) parentFile).file;
        this.file = parentJavaFile == null ? null : new File(parentJavaFile, this.name);
        if (isFileApiAvailable()) {
            this.lastModified = this.file.lastModified();
            this.isDirectory = this.file.isDirectory();
            this.size = this.file.length();
        } else if (documentFile != null) {
            this.lastModified = documentFile.lastModified();
            this.isDirectory = isUpperFolder() || documentFile.isDirectory();
            this.size = documentFile.length();
        }
        this.uri = FileFactory.getChildUri(parentFile, name);
        this.canonicalPath = this.uri.getPath();
        visiblePath = this.parent.getVisiblePath()+ SEPARATOR + name;
        this.visibleName = name;
    }

    /**
     * Same as the File-based child constructor but also attaches the attribute flags found for
     * this item while listing; parentFile must be non-null.
     */
    protected SafFile(IFile parentFile, DocumentFile documentFile, File file, Map<String, Boolean> attributeMap) {
        this.documentFile = documentFile;
        this.parent = parentFile;
        this.file = file;
        this.attributeMap = attributeMap;
        if (isFileApiAvailable()) {
            this.name = file.getName();
            this.lastModified = file.lastModified();
            this.isDirectory = file.isDirectory();
            this.size = file.length();
        } else if (documentFile != null) {
            this.name = getName();
            this.lastModified = documentFile.lastModified();
            this.isDirectory = isUpperFolder() || documentFile.isDirectory();
            this.size = documentFile.length();
        }
        this.uri = FileFactory.getChildUri(parentFile, name);
        this.canonicalPath = this.uri.getPath();
        this.visiblePath = this.parent.getVisiblePath()+ SEPARATOR + name;
        this.visibleName = name;
    }

    protected SafFile(IFile parentFile, DocumentFile documentFile, String name, Map<String, Boolean> attributeMap) {
        this.documentFile = documentFile;
        this.parent = parentFile;
        this.name = name;
        this.attributeMap = attributeMap;
        // The File is derived from the parent's File using the given name, so it exists only when
        // the parent is reachable on disk.
        File parentJavaFile = ((SafFile) parentFile).file;
        this.file = parentJavaFile == null ? null : new File(parentJavaFile, name);
        if (isFileApiAvailable()) {
            // Only the local name is updated here, so uri and the visible fields follow it while
            // the name field keeps the argument.
            name = this.file.getName();
            this.lastModified = this.file.lastModified();
            this.isDirectory = this.file.isDirectory();
            this.size = this.file.length();
        } else if (documentFile != null) {
            name = getName();
            this.lastModified = documentFile.lastModified();
            this.isDirectory = isUpperFolder() || documentFile.isDirectory();
            this.size = documentFile.length();
        }
        this.uri = FileFactory.getChildUri(parentFile, name);
        this.canonicalPath = this.uri.getPath();
        this.visiblePath = this.parent.getVisiblePath()+ SEPARATOR + name;
        this.visibleName = name;
    }

    /**
     * Top folder document of the storage; constructors, getVisiblePath and the path walk start
     * from it.
     */
    protected abstract DocumentFile getUpperFolder();
    
//  ===========================================================================================

    public IFile[] listFiles() {
        // An unreadable folder yields an empty array, while a readable folder that is empty or
        // cannot be listed yields null at the end of the method.
        if (!canRead())
            return new IFile[0];

        if (isFileApiAvailable()) {
            File[] list = file.listFiles();
            if (list != null && list.length > 0) {
                IFile[] children = new IFile[list.length];
                for (int i = 0; i < list.length; i++) {
                    String name = list[i].getName();
                    // Each child gets its own File under this folder's File and this entry as
                    // parent, so its metadata comes from the file system.
                    SafFile safFile = getSafFile(this, null, new File(file, name), null);
                    children[i] = safFile;
                }
                return children;
            }
        } else {
            if (documentFile == null)
                restoreFromPath();
            if (documentFile != null) {
                DocumentFile[] list = documentFile.listFiles();
                if (list != null && list.length > 0) {
                    IFile[] children = new IFile[list.length];
                    for (int i = 0; i < list.length; i++) {
                        // DocumentFile.getName can return null, so names go through the static
                        // fallback helper to keep known folders such as ".android_secure".
                        String name = getSamsungBuggedName(list[i]);
                        SafFile safFile = getSafFile(this, list[i], name, null);
                        children[i] = safFile;
                    }
                    return children;
                }
            }
        }
        return null;
    }

    /**
     * Like listFiles but attaches each child's attribute flags from this folder's attribute map; a
     * name missing from the map leaves that child without flags.
     */
    @Override
    public IFile[] listFilesWithAttributes() {
        if (!canRead())
            return new IFile[0];

        if (isFileApiAvailable()) {
            // The map is read from this folder when attributesFile is set, otherwise from the
            // JavaFile view of the same directory.
            Map<String, Map<String, Boolean>> attributeMap = Utils.getAttributeMap(attributesFile != null ? this : getParallelApi());
            File[] list = file.listFiles();
            if (list != null && list.length > 0) {
                IFile[] children = new IFile[list.length];
                for (int i = 0; i < list.length; i++) {
                    String name = list[i].getName();
                    Map<String, Boolean> itemAttributeMap = attributeMap.get(name);
                    SafFile safFile = getSafFile(this, null, new File(file, name), itemAttributeMap);
                    children[i] = safFile;
                }
                return children;
            }
        } else {
            if (documentFile == null)
                restoreFromPath();
            if (documentFile != null) {
                // On the document path the map is always read through this entry.
                Map<String, Map<String, Boolean>> attributeMap = Utils.getAttributeMap(this);
                DocumentFile[] list = documentFile.listFiles();
                if (list != null && list.length > 0) {
                    IFile[] children = new IFile[list.length];
                    for (int i = 0; i < list.length; i++) {
                        String name = getSamsungBuggedName(list[i]);
                        Map<String, Boolean> itemAttributeMap = attributeMap.get(name);
                        SafFile safFile = getSafFile(this, list[i], name, itemAttributeMap);
                        children[i] = safFile;
                    }
                    return children;
                }
            }
        }
        return null;
    }

    /**
     * JavaFile view of the same directory when it exists on disk, else null.
     */
    public IFile getParallelApi() {
        if (isFileApiAvailable()) {
            return new JavaFile(file);
        }
        return null;
    }

    protected abstract SafFile getSafFile(IFile parent, DocumentFile documentFile, File file, Map<String, Boolean> attributeMap);
    protected abstract SafFile getSafFile(IFile parent, DocumentFile documentFile, String name, Map<String, Boolean> attributeMap);


    /**
     * Each call checks the file system. ".android_secure" counts as available even when exists()
     * reports false.
     */
    public boolean isFileApiAvailable() {
        return file != null && (file.exists() || file.getName().equals(".android_secure"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; the attribute map is written last by Utils.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(uri, flags);
        dest.writeString(canonicalPath);
        dest.writeInt(isDirectory == null ? -1 : (isDirectory ? 1 : 0));
        dest.writeLong(size);
        dest.writeLong(lastModified);
        Utils.parcelAttributeMap(attributeMap, dest);
    }

    /**
     * Returns the cached visible path or maps the canonical path onto the root's visible path.
     * With a '/' separator, upper folder "sd", canonicalPath "/sd/Music/a.mp3" and root visible
     * path "/Card", the result is "/Card/Music/a.mp3". Other cases fall back to
     * getRestoredVisiblePath, which drops the first segment instead.
     */
    public String getVisiblePath() {
        if (visiblePath != null)
            return visiblePath;

        DocumentFile upper = getUpperFolder();
        if (upper != null) {
            String rootName = upper.getName();
            if (rootName != null) {
                rootName = SEPARATOR + rootName;
                if (canonicalPath.startsWith(rootName)) {
                    return getRootVisiblePath() + canonicalPath.substring(rootName.length());
                } else {
                    return getRestoredVisiblePath();
                }
            } else {
                return getRestoredVisiblePath();
            }
        } else {
            return getRestoredVisiblePath();
        }
    }

    /**
     * Caches the same prefix replacement as getVisiblePath; it needs a non-null upper folder and
     * leaves visiblePath unchanged when the prefix does not match.
     */
    private void setVisiblePath() {
        DocumentFile upper = getUpperFolder();
        String rootName = upper.getName();
        if (rootName != null) {
            rootName = SEPARATOR + rootName;
            if (canonicalPath.startsWith(rootName)) {
                visiblePath = getRootVisiblePath() + canonicalPath.substring(rootName.length());
            }
        }
    }

    /**
     * Walks from the upper folder with one findFile per path segment. Splitting "/sd/a/b" gives
     * "", "sd", "a", "b", so the walk starts at index 2; a missing segment makes the result null.
     */
    private DocumentFile restoreDocumentFromPath() {
        DocumentFile document = getUpperFolder();
        String[] nameArray = canonicalPath.split(SEPARATOR); // path starts with /
        if (nameArray.length == 2) // "/#StorageRootName"
            return document;

        for (int i = 2; i < nameArray.length; i++) {
            if (document != null) {
                long startTime = System.currentTimeMillis();
                System.out.println("YYYYYYYYY findFile 6 begin "+startTime);
                document = document.findFile(nameArray[i]);
                System.out.println("YYYYYYYYY findFile 6 end   "+(System.currentTimeMillis() - startTime));
            } else {
                break;
            }
        }
        return document;
    }

    /**
     * Subclasses resolve documentFile from canonicalPath here; callers check documentFile right
     * after it, and the URI constructor also reads parent.
     */
    protected abstract void restoreFromPath();

    /**
     * Replaces the first segment with the root visible path: "/sd/Music/a.mp3" gives the root
     * visible path plus "/Music/a.mp3", and "/sd" gives the root visible path alone.
     */
    private String getRestoredVisiblePath() {
        String restoredVisiblePath = getRootVisiblePath();
        String[] nameArray = canonicalPath.split(SEPARATOR); // path starts with /
        for (int i = 2; i < nameArray.length; i++) {
            restoredVisiblePath += SEPARATOR + nameArray[i];
        }
        return restoredVisiblePath;
    }

    public String getName() {
        if (name == null) {
            if (documentFile == null)
                restoreFromPath();

            // An unresolvable entry keeps a null name and will retry on the next call; a document
            // that does not exist is named by the fallback helper; otherwise the URI's last
            // segment wins over the document name.
            if (documentFile == null) {
                name = null;
            } else if (!documentFile.exists()) {
                name = getSamsungBuggedName(documentFile); // enable access to .android_secure
            } else if (uri != null)
                name = Utils.getLastPathSegment(uri);
            else {
                name = documentFile.getName();
            }
        }
        return name;
    }

    /**
     * Instance form of the fallback lookup; it requires documentFile to be non-null.
     */
    protected String getSamsungBuggedName() {
        String name = documentFile.getName();
        if (name == null) {
            return getSamsungBuggedName(documentFile);
        }
        return name;
    }

    /**
     * Recovers a name when DocumentFile.getName() returns null. The known folders
     * ".android_secure" and "LOST.DIR" are matched by path suffix. Otherwise the text after the
     * first ':' of the last URI segment is used, so "X:a/b" gives "a/b" and "a:b:c" gives only
     * "b"; a volume's top folder "X:" gives "X". A segment with no colon gives
     * "nameIsNotAvailable". A null last segment leaves the result null.
     */
    public static String getSamsungBuggedName(DocumentFile documentFile) {
        String name = documentFile.getName();
        if (name == null) {
            String full = documentFile.getUri().getPath();
            if (full.endsWith(".android_secure")) {
                return ".android_secure";
            }
            if (full.endsWith("LOST.DIR")) {
                return "LOST.DIR";
            }
            // if it's something else than use nameIsNotAvailable but at least don't lost known values
            String path = documentFile.getUri().getLastPathSegment();
            if (path != null) {
                String[] splitedPath = path.split(":");
                // a volume's top folder "X:" keeps the volume's name X, under which it was granted
                name = splitedPath.length > 1 ? splitedPath[1] : path.endsWith(":") ? splitedPath[0] : null;
                if (name == null)
                    name = "nameIsNotAvailable";
            }
        }
        return name;
    }

    /**
     * A cached type wins. Otherwise the upper folder counts as a directory, and an unresolved
     * document gives false without calling restoreFromPath.
     */
    public Boolean isDirectory() {
        return isDirectory != null ? isDirectory : (documentFile != null && (isUpperFolder() || documentFile.isDirectory()));
    }

    public abstract boolean isUpperFolder();

    /**
     * With a '/' separator, "/sd" has no separator after the root slash, so a null parent is
     * returned without lookup, while "/sd/a" triggers restoreFromPath to try to fill parent.
     */
    public IFile getParentFile() {
        boolean isSubDirectory = canonicalPath.substring(/*skip root slash */1).contains(SEPARATOR);
        if (parent == null && isSubDirectory)
            restoreFromPath();
        return parent;
    }

    public String getPath() {
        return canonicalPath;
    }

    /**
     * With an unknown type the document is resolved first; the upper folder is never reported as a
     * file.
     */
    public boolean isFile() {
        if (isDirectory == null) {
            if (documentFile == null)
                restoreFromPath();
            return documentFile != null && !(isUpperFolder()) && documentFile.isFile();
        }
        return !isDirectory;
    }

    /**
     * The File is preferred; an unresolved document keeps size at -1, so the next call tries
     * again.
     */
    public long length() {
        if (size < 0) {
            if (isFileApiAvailable())
                size = file.length();
            else {
                if (documentFile == null)
                    restoreFromPath();
                size =  documentFile == null ? -1 :documentFile.length();
            }
        }
        return size;
    }

    /**
     * Same lazy order as length: File first, then the resolved document, else -1.
     */
    public long lastModified() {
        if (lastModified < 0) {
            if (isFileApiAvailable())
                lastModified = file.lastModified();
            else {
                if (documentFile == null)
                    restoreFromPath();
                lastModified = documentFile == null ? -1 : documentFile.lastModified();
            }
        }
        return lastModified;
    }

    /**
     * Only resolves the document; it returns this whether or not that succeeded.
     */
    public SafFile loadFileMetadataIfExists() {
        if (documentFile == null)
            restoreFromPath();
        return this;
    }

    public String getAbsolutePath() {
        return canonicalPath;
    }

    /**
     * The filter receives this folder and each child name; a null filter or a null listing is
     * returned unchanged.
     */
    public IFile[] listFiles(IFilenameFilter filter) {
        IFile[] files = listFiles();
        if (filter == null || files == null)
            return files;
        List<IFile> result = new ArrayList<>();
        for (IFile file : files)
            if (filter.accept(this, file.getName()))
                result.add(file);

        return result.toArray(new IFile[result.size()]);
    }

    /**
     * Same as the name filter but the filter sees only the child name.
     */
    public IFile[] listFiles(ISubstringFilter filter) {
        IFile[] files = listFiles();
        if (filter == null || files == null)
            return files;
        List<IFile> result = new ArrayList<>();
        for (IFile file : files)
            if (filter.accept(file.getName()))
                result.add(file);

        return result.toArray(new IFile[result.size()]);
    }

    /**
     * An empty or failed listing gives null, never an empty array.
     */
    public String[] list() {
        IFile[] files = listFiles();
        if (files == null || files.length <= 0)
            return null;

        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    /**
     * An empty name list becomes null, but a filter that rejects every name returns an empty
     * array.
     */
    @Override
    public String[] list(IFilenameFilter filter) {
        String[] files = list();
        if (filter == null || files == null || files.length == 0)
            return files != null && files.length == 0 ? null : files;

        List<String> result = new ArrayList<>();
        for (String fileName : files)
            if (filter.accept(this, fileName))
                result.add(fileName);

        return result.toArray(new String[result.size()]);
    }

    /**
     * An entry whose name cannot be resolved is treated as hidden.
     */
    public boolean isHidden() {
        String name =  getName();
        if (name == null)
            return true;
        return name.startsWith(".");
    }

    public boolean canWrite() {
        if (documentFile == null)
            restoreFromPath();

        return documentFile != null && documentFile.canWrite();
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The type and the storage check are taken before deletion, while the document still describes
     * the item. A deleted storage also loses its bookmark database entry. For files other than the
     * attribute file itself, the folder's attributes are updated and the cached map is cleared
     * when Utils reports a change.
     */
    public boolean delete() {
        boolean isFile;
        if (documentFile == null)
            restoreFromPath();
        isFile = isFile();
        boolean isStorage = Storages.isStorageByExtension(this);
        boolean result = documentFile != null && documentFile.delete();
        if (result && isStorage) {
            BookmarkProvider.getDbStorage().deleteExistingStorage(this);
        }
        if (result && isFile && !Utils.getAttributeFileName().equals(name)
                && Utils.updateAttributesOnDelete(this, false)) {
            attributeMap = null;
        }
        return result;
    }

    /**
     * The flag is ignored; the call behaves like delete().
     */
    public boolean delete(boolean tryDeleteSecurity) {
        return delete();
    }

    public void setParentFile(IFile parent) {
        this.parent = parent;
    }

    /**
     * The File's permission is used when it exists, otherwise the resolved document's.
     */
    public boolean canRead() {
        if(isFileApiAvailable())
            return file.canRead();
        if (documentFile == null)
            restoreFromPath();

        return documentFile != null && documentFile.canRead();
    }

    /**
     * Only the name of dest is used, so the item is renamed inside its current folder. The old
     * name and parent are captured first because the rename changes the document. An unresolved
     * document throws inside the try and yields false.
     */
    public boolean renameTo(IFile dest) {
        if (documentFile == null)
            restoreFromPath();
        String oldName = getName();
        IFile parentFile = getParentFile();
        boolean result;
        try {
            result = documentFile.renameTo(dest.getName());
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        // Only files carry attribute entries, so they alone are moved to the new name in the
        // folder's attribute map.
        if (result && !isDirectory()) {
            Map<String, Boolean> attributes = Utils.updateAttributesOnRename(oldName, parentFile, dest, false);
            if (attributes != null)
                attributeMap = attributes;
        }
        return result;
    }
    public boolean renameTo(IFile dest, boolean tryRenameSecurity) {
        return renameTo(dest);
    }

    /**
     * Uses the File when available; otherwise it maps the tree's volume name to a directory under
     * the mount point returned by AppContext.getMarshmallowMountPoint and reads that directory's
     * usable space.
     */
    public long getUsableSpace() {
        if(isFileApiAvailable())
            return file.getUsableSpace();

        if (documentFile == null)
            restoreFromPath();

        if (documentFile != null) {
            Uri treeUri = documentFile.getUri();
            DocumentFile treeFile = DocumentFile.fromTreeUri(AppContext.getContext(), treeUri);
            String externalMemoryName = treeFile.getName();
            if (externalMemoryName != null) {
                File sdRootPath = new File(AppContext.getMarshmallowMountPoint(), externalMemoryName);
                if (sdRootPath.exists())
                    return sdRootPath.getUsableSpace();
            }
        }
        return Long.MAX_VALUE; // keep without limit
    }

    /**
     * Returns null when the document is missing. When Utils can map the URI to a file path the
     * file is read directly, otherwise through the ContentResolver.
     */
    public InputStream getInputStream(ContentResolver resolver) throws FileNotFoundException {
        if (documentFile == null)
            restoreFromPath();

        if (documentFile == null || !documentFile.exists()) {
            System.out.println("ZZZZZZZZZZ InputStream documentFile = null");
            return null;
        }
        String path = Utils.convertToPath(documentFile.getUri(), AppContext.getContext());
        return path == null ? resolver.openInputStream(documentFile.getUri()) : new FileInputStream(new File(path));
    }

    public OutputStream getOutputStream(ContentResolver resolver) throws FileNotFoundException {
        if (documentFile == null)
            restoreFromPath();

        if (documentFile == null || !documentFile.exists()) {
            System.out.println("ZZZZZZZZZZ OutputStream documentFile = null");
            return null;
        }
        // Mode "wt" opens the document for writing and truncates it ("w" keeps the old tail on Android 10+).
        return resolver.openOutputStream(documentFile.getUri(), "wt");
    }

    /**
     * The channel wraps this entry and the resolver; it resolves no document when created.
     */
    @Override
    public SeekableByteChannel getChannel(ContentResolver resolver) {
        return new LocalSafChannel(this, resolver);
    }

    /**
     * An unresolved document triggers createNewFile before opening. A missing document or an
     * unsupported mode gives null.
     */
    public ParcelFileDescriptor openFile(String mode, ContentResolver resolver) throws FileNotFoundException {
        if (documentFile == null)
            restoreFromPath();
        if (documentFile == null)
            createNewFile();

        if (documentFile == null || !documentFile.exists()) {
            return null;
        }
        try {
            return resolver.openFileDescriptor(documentFile.getUri(), mode);
        } catch (UnsupportedOperationException ue) {
            ue.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the cached map holds "isReadOnly" set to true; a null map reads as writable.
     */
    @Override
    public boolean isReadOnly() {
        return attributeMap != null && attributeMap.containsKey("isReadOnly") && attributeMap.get("isReadOnly");
    }

    /**
     * Rereads the parent folder's attribute map and replaces the cached flags, which become null
     * when the name is absent.
     */
    @Override
    public Map<String, Boolean> getAttributesMap() {
        Map<String, Map<String, Boolean>> map = getFolderAttributesMap();
        attributeMap = map.get(getName());
        return attributeMap;
    }

    @Override
    public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
        return Utils.getAttributeMap(getParentFile());
    }

    @Override
    public void setAttributeMap(Map<String, Boolean> attributesMap) {
        this.attributeMap = attributesMap;
    }

    /**
     * Order: cached value, then the document name, then the visible path without its leading slash
     * for the upper folder, then getName.
     */
    @Override
    public String getVisibleName() {
        if (visibleName != null)
            return visibleName;

        if (documentFile != null) {
            String visibleName = documentFile.getName();
            return visibleName == null ? getName() : visibleName;
        } else if (isUpperFolder())
            return getVisiblePath().substring(1);
        else
            return getName();
    }

    /**
     * The uri field must be non-null, as for equals and hashCode.
     */
    @Override
    public String toString() {
        return uri.getPath();
    }

    public DocumentFile getMetaData() {
        if (documentFile == null)
            restoreFromPath();
        return documentFile;
    }

    /**
     * When both entries have a document the document URIs are compared; otherwise the uri fields
     * decide.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SafFile)) return false;

        SafFile safFile = (SafFile) o;

        if (documentFile != null && safFile.documentFile != null) {
            if (!documentFile.getUri().equals(safFile.documentFile.getUri()))
                return false;
        } else if (!uri.equals(safFile.uri))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    /**
     * Only the document check is done; with createAsDocument false the result is always false.
     */
    public boolean exists(boolean createAsDocument) {
        if (createAsDocument) {
            return existsAsDocument();
        }
        return false;
    }

    /**
     * Resolves a missing document by searching the parent document for this name and caches the
     * hit; a root falls back to restoreFromPath.
     */
    private boolean existsAsDocument() {
        if (documentFile != null) {
            return documentFile.exists();
        } else {
            IFile parent = this.parent;
            if (parent != null) {
                DocumentFile parentDocument = ((SafFile) parent).getMetaData();
                if (parentDocument == null || !parentDocument.exists())
                    return false;
                long startTime = System.currentTimeMillis();
                System.out.println("YYYYYYYYY findFile 2 begin "+startTime);
                documentFile = parentDocument.findFile(name);
                System.out.println("YYYYYYYYY findFile 2 end   "+(System.currentTimeMillis() - startTime));
                if (documentFile == null) {
                    return false;
                }
            } else { // root
                restoreFromPath();
                return documentFile != null && documentFile.exists();
            }
        }
        return true;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The primitive form always sets a known type; the Boolean overload can reset it to null so
     * the type is read from the document again.
     */
    public void setDirectory(boolean directory) {
        this.isDirectory = directory;
    }

    /**
     * Orders by plain string comparison of the canonical paths.
     */
    public int compareTo(IFile another) {
        return getAbsolutePath().compareTo(another.getAbsolutePath());
    }

    public IFile getAttributesFile() {
        return attributesFile;
    }

    /**
     * A non-null value makes listFilesWithAttributes read attributes through this folder.
     */
    public void setAttributesFile(IFile attributesFile) {
        this.attributesFile = attributesFile;
    }

    public void setDirectory(Boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

}
