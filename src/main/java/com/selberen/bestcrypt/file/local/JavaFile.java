/*
 * Adapts a local java.io.File to the app's IFile interface. Each instance keeps a uri, a path
 * string returned as the absolute path, a cached parent, a three-state directory flag, cached size
 * and modified times, and a per-file attribute map. Listing methods wrap each child as a JavaFile
 * with this instance as parent, and the filter and name variants build on listFiles. Delete and
 * rename also update storage bookmarks and attribute records through Utils and BookmarkProvider.
 * The visible-path methods map absolute paths onto navigation group names. writeToParcel writes
 * fields in a fixed order that the Parcel constructor reads back in the same order.
 */
package com.selberen.bestcrypt.file.local;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.channel.LocalChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.filewatcher.SingleFileObserver;
import com.selberen.bestcrypt.filewatcher.StorageFileObserver;
import com.selberen.bestcrypt.filter.IFilenameFilter;
import com.selberen.bestcrypt.filter.ISubstringFilter;
import com.selberen.bestcrypt.provider.BookmarkProvider;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JavaFile implements IFile {
	private File fileImpl;
	private Uri uri;
	/**
	 * Returned by getAbsolutePath and compareTo, used as the observer key and reused by
	 * loadFileMetadataIfExists to rebuild the File. Each constructor derives it in its own way.
	 */
	private String canonicalPath;
	/**
	 * Null means unknown, so isDirectory() and isFile() ask the filesystem on every call.
	 * Constructors set it only when the file exists at that time.
	 */
	private Boolean isDirectory;
	public static final String NATURE = "com.selberen.bestcrypt.nature.JAVA_FILE";
	/**
	 * A null value makes getParentFile build a parent from fileImpl on each call instead of
	 * returning a cached one.
	 */
	private IFile parent;
	/**
	 * Per-file flags. isReadOnly reads the "isReadOnly" key. Null means no attributes are loaded.
	 */
	private Map<String, Boolean> attributeMap;
	/**
	 * -1 marks a size that was never read or a file that did not exist when it was read.
	 */
	private long size = -1;
	private long lastModified = -1;

	public static final String FROM_STORAGE_ON = "/From_Storage_on";


	/**
	 * Takes the path from the uri. A parent is cached only when the file exists and the primary
	 * storage path starts with this path without equalling it. Example: primary
	 * "/storage/emulated/0" and path "/storage" caches a parent for "/". In every other case the
	 * parent is derived lazily. The directory flag is left unknown here.
	 */
	public JavaFile(Uri file) {
		uri = file;
		canonicalPath = file.getPath();
		fileImpl = new File(canonicalPath);
		if (fileImpl.exists()) {
			if (!PrimaryStorage.getPrimaryStoragePath().equals(
					canonicalPath)
					&& PrimaryStorage.getPrimaryStoragePath().startsWith(
						canonicalPath)) {
				parent = new JavaFile(fileImpl.getParentFile());
			} else {
				parent = null;
			}

		}

		size = (fileImpl == null || !fileImpl.exists()) ? -1 : fileImpl.length();
		lastModified = (fileImpl == null || !fileImpl.exists())
				? -1
				: fileImpl.lastModified();
	}

	/**
	 * The parent must be a JavaFile, because its File is read through getMetaData. The path string
	 * is then taken from the uri that Utils builds for the new File.
	 */
	public JavaFile(IFile parent, String name) {
		this.parent = parent;
		fileImpl = new File(((JavaFile) parent).getMetaData(), name);
		uri = Utils.buildFromFile(fileImpl, NATURE);
		canonicalPath = uri.getPath();
		if (fileImpl.exists()) {
			isDirectory = fileImpl.isDirectory();
		}

		// There is no existence check here. File.length and lastModified return 0 for a missing
		// file, so a missing child gets 0 rather than -1.
		size = (fileImpl == null) ? -1 : fileImpl.length();
		lastModified = (fileImpl == null) ? -1 : fileImpl.lastModified();
	}

	/**
	 * getParentFile runs before the path is set. It needs only fileImpl, and it builds a JavaFile
	 * for the parent directory through this same constructor, so the whole ancestor chain is
	 * created up to the root. The path is the parent's path plus the last segment, with no extra
	 * separator after the root. Examples: "/sdcard/a.txt" becomes "/sdcard" + "/" + "a.txt", and
	 * "/x" under the root becomes "/x".
	 */
	public JavaFile(File src) {
		fileImpl = src;
		uri = Utils.buildFromFile(src, NATURE);
		parent = getParentFile();
		String lastPathSegement = Utils.getLastPathSegment(uri);
		if (parent == null) {
			canonicalPath = uri.getPath();
		} else {
			String parentPath = parent.getAbsolutePath();
			if (parentPath.equals(SEPARATOR))
				canonicalPath = parentPath + lastPathSegement;
			else
				canonicalPath = parentPath + IFile.SEPARATOR + lastPathSegement;
		}

		if (fileImpl.exists()) {
			isDirectory = fileImpl.isDirectory();
		}

		size = (fileImpl == null) ? -1 : fileImpl.length();
		lastModified = (fileImpl == null) ? -1 : fileImpl.lastModified();
	}

	/**
	 * Used by the listing methods. It takes the listing directory as parent so that no ancestor
	 * chain is rebuilt. attMap may be null.
	 */
	private JavaFile(File src, IFile parent, Map<String, Boolean> attMap) {
		fileImpl = src;
		this.parent = parent;
		this.attributeMap = attMap;
		uri = Utils.buildFromFile(src, NATURE);
		canonicalPath = uri.getPath();
		if (fileImpl != null && fileImpl.exists()) {
			isDirectory = src.isDirectory();
		}

		size = (src == null) ? -1 : src.length();
		lastModified = (src == null) ? -1 : src.lastModified();
	}

	public void setDirectory(boolean value) {
		isDirectory = value;
	}

	@Override
	public String getName() {
		return Utils.getLastPathSegment(uri);
	}

	@Override
	public Boolean isDirectory() {
		return isDirectory == null ? fileImpl.isDirectory() : isDirectory;
	}

	@Override
	public String getPath() {
		return fileImpl.getPath();
	}

	@Override
	public boolean isFile() {
		return isDirectory == null ? fileImpl.isFile() : !isDirectory;
	}

	/**
	 * Reads the disk on every call and refreshes the cached size as well.
	 */
	@Override
	public long length() {
		long length = (fileImpl == null) ? -1 : fileImpl.length();
		size = length;
		return length;
	}

	@Override
	public long lastModified() {
		long modified = (fileImpl == null)
				? -1
				: fileImpl.lastModified();
		lastModified = modified;
		return modified;
	}

	@Override
	public boolean exists() {
		return fileImpl.exists();
	}

	@Override
	public JavaFile loadFileMetadataIfExists() {
		File file = new File(canonicalPath);
		if (file.exists()) {
			this.fileImpl = file;
			this.parent = getParentFile();
			this.isDirectory = fileImpl.isDirectory();
			if (!isDirectory){
				this.size = fileImpl.length();
				this.lastModified = fileImpl.lastModified();
			}
		}
		return this;
	}

	@Override
	public String getAbsolutePath() {
		return canonicalPath;
	}

	@Override
	public IFile[] listFiles() {
		if (!canRead()) {
			return new IFile[0];
		}
		IFile[] list = null;
		File[] files = fileImpl.listFiles();
		if (files != null && files.length != 0) {
			list = new IFile[files.length];
			for (int i = 0; i < files.length; i++) {
				list[i] = new JavaFile(files[i], this, null);
			}
		}
		return list;
	}

	@Override
	public IFile[] listFilesWithAttributes() {
		if (!canRead()) {
			return new IFile[0];
		}

		IFile[] list = null;
		File[] files = fileImpl.listFiles();

		if (files != null && files.length != 0) {
			list = new IFile[files.length];
			Map<String, Map<String, Boolean>> attributes = Utils
					.getAttributeMap(this);
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					list[i] = new JavaFile(files[i], this, null);
				} else {
					list[i] = new JavaFile(files[i], this,
							attributes.get(files[i].getName()));
				}
			}
		}
		return list;
	}

	@Override
	public IFile[] listFiles(IFilenameFilter filter) {
		IFile[] ret = listFiles();
		if (filter == null || ret == null)
			return ret;

		List<IFile> matches = new ArrayList<>();
		int size = ret.length;
		for (int i = 0; i < size; i++) {
			IFile file = ret[i];
			if (filter.accept(this, file.getName()))
				matches.add(file);
		}
		ret = new IFile[matches.size()];
		return matches.toArray(ret);
	}

	/**
	 * Same as the name-filter variant, except that the filter sees only the child name.
	 */
	public IFile[] listFiles(ISubstringFilter filter) {
		IFile[] ret = listFiles();
		if (filter == null || ret == null)
			return ret;

		List<IFile> matches = new ArrayList<>();
		int size = ret.length;
		for (int i = 0; i < size; i++) {
			IFile file = ret[i];
			if (filter.accept(file.getName()))
				matches.add(file);
		}
		ret = new IFile[matches.size()];
		return matches.toArray(ret);
	}

	@Override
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

	@Override
	public String[] list(IFilenameFilter filter) {
		String[] ret = list();
		if (filter == null || ret == null || ret.length == 0)
			return ret;

		List<String> matches = new ArrayList<String>();
		int size = ret.length;
		for (int i = 0; i < size; i++) {
			String file = ret[i];
			if (filter.accept(this, file))
				matches.add(file);
		}
		ret = new String[matches.size()];
		ret = matches.toArray(ret);
		return ret;
	}

	@Override
	public boolean isHidden() {
		return fileImpl.isHidden();
	}

	@Override
	public boolean canWrite() {
		return fileImpl.canWrite();
	}

	@Override
	public Uri getUri() {
		// The uri can be null after unparcelling, so it is rebuilt lazily from the File.
		if (uri == null && fileImpl != null) {
			uri = Utils.buildFromFile(fileImpl, JavaFile.NATURE);
		}
		return uri;
	}

	@Override
	public boolean delete() {
		// The type and storage checks run before deletion, because afterwards an unknown directory
		// flag would make isFile ask the filesystem about a path that no longer exists.
		boolean isFile = isFile();
		boolean isStorage = Storages.isStorageByExtension(this);
		boolean result = fileImpl.delete();

		// Bookmark records for a storage are removed only if the delete succeeded.
		if(result && isStorage){
			BookmarkProvider.getDbStorage().deleteExistingStorage(this);
		}

		if (result && isFile) {
			// Attribute records are updated only for regular files that are not attribute files
			// themselves. The cached map is cleared only when the update reports true.
			boolean isAttribute = Utils.isAttribute(this);
			if (!isAttribute) {
				if (Utils.updateAttributesOnDelete(this, false)) {
					attributeMap = null;
				}
			}
		}
		return result;
	}

	@Override
	public boolean delete(boolean deleteAttributes) {
		return delete();
	}

	@Override
	public IFile mkdir() {
		// Returns a new JavaFile through the File constructor, which rebuilds the ancestor chain.
		// It returns null when mkdir fails, including when the directory already exists.
		return fileImpl.mkdir() ? new JavaFile(fileImpl) : null;
	}

	@Override
	public boolean mkdirs() {
		return fileImpl.mkdirs();
	}

	@Override
	public IFile getParentFile() {
		IFile f = parent;

		if (f == null && fileImpl != null) {
			if (fileImpl.getAbsolutePath().equals(SEPARATOR)) {
				return null;
			}
			f = new JavaFile(fileImpl.getParentFile());
		}
		return f;
	}

	@Override
	public boolean canRead() {
		return fileImpl.canRead();
	}

	@Override
	public boolean renameTo(IFile dest) {
		boolean result;

		// Name, parent and type are captured before the move, because the attribute update needs
		// the source's details. The target File is built from dest's parent path plus dest's name.
		// This object's File, uri and path still name the old location afterwards.
		String srcName = getName();
		IFile parent = getParentFile();
		boolean isDir = isDirectory();

		result = fileImpl.renameTo(new File(dest.getParentFile().getUri()
				.getPath(), dest.getName()));

		if (result && !isDir) {
			Map<String, Boolean> resultAtt = Utils.updateAttributesOnRename(srcName, parent,
					dest, false);
			if (resultAtt != null) {
				attributeMap = resultAtt;
			}

		}
		return result;
	}

	@Override
	public boolean renameTo(IFile dest, boolean isShareDestination) {
		return renameTo(dest);
	}

	@Override
	public boolean canExecute() {
		return fileImpl.canExecute();
	}

	@Override
	public long getUsableSpace() {
		return fileImpl.getUsableSpace();
	}

	@Override
	public IFile createNewFile() {
		boolean result = false;
		try {
			result = fileImpl.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result ? new JavaFile(fileImpl) : null;
	}

	@Override
	public InputStream getInputStream(ContentResolver cr)
			throws FileNotFoundException {
		// The resolver is not used; the File is opened directly.
		return (fileImpl == null) ? null : new FileInputStream(fileImpl);
	}

	@Override
	public OutputStream getOutputStream(ContentResolver cr)
			throws FileNotFoundException {
		// Writes go through the resolver, using a file uri built from fileImpl and falling back to
		// the stored uri when there is no File; "wt" truncates, as plain "w" does not on Android 10+.
		return cr
				.openOutputStream(fileImpl == null ? uri : Uri.fromFile(fileImpl), "wt");
	}

	@Override
	public boolean setWritable(boolean writable) {
		return fileImpl.setWritable(writable);
	}

	@Override
	public SeekableByteChannel getChannel(ContentResolver cr) {
		// The resolver is not used; LocalChannel builds the channel from this file.
		return LocalChannel.getChannel(this);
	}

	@Override
	public ParcelFileDescriptor openFile(String mode, ContentResolver cr)
			throws FileNotFoundException {
		// Only "rw", in any case such as "RW", opens read-write. Any other mode string, including
		// "w", opens read-only.
		int m = mode.equalsIgnoreCase("rw")
				? ParcelFileDescriptor.MODE_READ_WRITE
				: ParcelFileDescriptor.MODE_READ_ONLY;
		return ParcelFileDescriptor.open(fileImpl, m);
	}

	@Override
	public String toString() {
		return fileImpl.toString();
	}

	/**
	 * Exposes the underlying File. The child constructor uses it to resolve names against this
	 * directory.
	 */
	public File getMetaData() {
		return fileImpl;
	}

	/**
	 * The context is cast to Activity, so another context type throws. If SingleFileObserver
	 * already reports this path, nothing is started and no toast is shown.
	 */
	public void setObserver(Context context) {
		if (!isObserved()) {
			SingleFileObserver observer = new SingleFileObserver(this, FileObserver.ALL_EVENTS,
					(Activity) context);
			observer.startWatching();
			observer.add();
			Toast.makeText(
					context,
					context.getResources().getString(R.string.monitor_file_changes)
							+ " " + getName(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same guard as setObserver, but it uses StorageFileObserver and needs no Activity.
	 */
	public void setStorageMirrorObserver(Context context) {
		if (!isStorageMirrorObserved()) {
			StorageFileObserver observer = new StorageFileObserver(this, FileObserver.ALL_EVENTS);
			observer.startWatching();
			observer.add();
			Toast.makeText(
					context,
					context.getResources().getString(R.string.monitor_file_changes)
							+ " " + getName(), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isObserved() {
		return SingleFileObserver
				.isObserved(getAbsolutePath());
	}

	private boolean isStorageMirrorObserved() {
		return StorageFileObserver
				.isObserved(getAbsolutePath());
	}

	/**
	 * The name is concatenated directly, so it should begin with a separator. Example: working dir
	 * "/w" and name "/a/b" give "/w/From_Storage_on/a/b".
	 */
	public static JavaFile getFileToCopyOnSDCard(String name) {
		String path = PrimaryStorage.getDefaultWorkingDir()
				.getAbsolutePath();
		File newFile = new File(path + FROM_STORAGE_ON + name);

		return new JavaFile(newFile);
	}

	/**
	 * Undoes getFileToCopyOnSDCard by removing the working-dir prefix from the path. Example:
	 * "/w/From_Storage_on/a/b" becomes "/a/b" and is rebuilt as a uri of this nature.
	 */
	private Uri getFileUriToCopyOnStorage() {
		String path = PrimaryStorage.getDefaultWorkingDir()
				.getAbsolutePath();
		String newPath = canonicalPath.replace(path + FROM_STORAGE_ON, "");
		return Utils.buildFromPath(newPath, NATURE);
	}

	public IFile getFileToCopyOnStorage() {
		return new NativeFile(getFileUriToCopyOnStorage());
	}

	/**
	 * Only cloud and share files get a mirror location; any other file yields null.
	 */
	public static IFile getFileForMirrorOnSDCard(IFile file) {
		if (!(file instanceof ICloudFile || file instanceof ShareFile)) {
			return null;
		}
		Uri path = appendPathUriToParentUri(PrimaryStorage.getMirrorSyncDir().getUri(), file.getUri());
		return new JavaFile(path);
	}

	public static IFile getFileForMirrorOnSDCard(Uri uri) {
		Uri path = appendPathUriToParentUri(PrimaryStorage.getMirrorSyncDir().getUri(), uri);
		return new JavaFile(path);
	}

	/**
	 * Blank segments are skipped, and the builder inserts separators. Example: parent "/m" with
	 * "/c//d" gives "/m/c/d".
	 */
	private static Uri appendPathUriToParentUri(Uri parent, Uri append) {
		Uri.Builder builder = parent.buildUpon();
		List<String> segments = append.getPathSegments();
		for (String s : segments) {
			if (!s.trim().equals(""))
				builder.appendPath(s);
		}
		return builder.build();
	}

	/**
	 * A missing file counts as unlocked. Failing to open an existing file for read-write throws
	 * FileNotFoundException, which counts as locked. Any other exception, or a failure to close,
	 * returns false; a return in finally overrides the try result.
	 */
	public boolean isFileLocked() {
		RandomAccessFile temp = null;
		try {
			if (fileImpl.exists())
				temp = new RandomAccessFile(fileImpl, "rw");
			if (temp == null)
				return false;
		} catch (FileNotFoundException fnfe) {
			return true;
		} catch (Exception e) {
			System.out.println("Lock exception!");
			return false;
		} finally {
			if (temp != null)
				try {
					temp.close();
				} catch (Exception e) {
					System.out.println("Can't close after lock try!");
					return false;
				}
		}
		return false;
	}

	// Parcelable START
	private JavaFile(Parcel in) {
		String path = in.readString();
		this.fileImpl = path == null || path.length() == 0 ? null : new File(path);
		uri = in.readParcelable(Uri.class.getClassLoader());
		canonicalPath = in.readString();
		this.parent = in.readParcelable(JavaFile.class.getClassLoader());
		int isDirectory = in.readInt();
		this.isDirectory = isDirectory < 0 ? null : isDirectory == 1;
		size = in.readLong();
		lastModified = in.readLong();
		attributeMap = Utils.unParcelAttributeMap(in);
	}

	@Override
	public int describeContents() {
		return 0; // no Descriptors
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileImpl == null ? null : fileImpl.getAbsolutePath());
		dest.writeParcelable(uri, flags);
		dest.writeString(canonicalPath); // canonicalPath
		dest.writeParcelable(parent, flags);
		dest.writeInt(isDirectory == null ? -1 : isDirectory ? 1 : 0);
		dest.writeLong(size);
		dest.writeLong(lastModified);
		Utils.parcelAttributeMap(attributeMap, dest);
	}

	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		public JavaFile createFromParcel(Parcel in) {
			return new JavaFile(in);
		}

		public JavaFile[] newArray(int size) {
			return new JavaFile[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof JavaFile)) return false;

		JavaFile javaFile = (JavaFile) o;

		if(fileImpl != null && javaFile.fileImpl != null){
			if (!fileImpl.equals(javaFile.fileImpl)) return false;
		}else{
			if (!uri.equals(javaFile.uri)) return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return fileImpl == null ? uri.hashCode() : fileImpl.hashCode();
	}

	// Parcelable END

	@Override
	public int compareTo(IFile another) {
		return getAbsolutePath().compareTo(another.getAbsolutePath());
	}

	@Override
	public IFile getSyncBackup(Context context) {
		String suffix = context.getString(R.string.protection_suffix_sync);
		File syncSourceFile = new File(getParentFile().getAbsolutePath(),
				getName() + suffix);
		return new JavaFile(syncSourceFile);
	}

	@Override
	public String getVisiblePath() {
		//is in Storage
		if(FileUtils.isFileInsideOfFolder(this, PrimaryStorage.getDefaultWorkingDir())){
			return getFileUriToCopyOnStorage().getPath();
		}
		//is in Storage on
		if(FileUtils.isFileInsideOfFolder(this, PrimaryStorage.getMirrorSyncDir())){
			return Clouds.getFileToCopyMirrorOnCloud(this).getAbsolutePath();
		}

		//is in HDD
		IFile primaryStorageRoot = PrimaryStorage.getPrimaryStorageRoot();
		if (equals(primaryStorageRoot) || FileUtils.isFileInsideOfFolder(this, primaryStorageRoot) ) {
			return IFile.SEPARATOR + NavigationGroups.GROUP_PHONE.getDescription() + getUri().getPath().substring(primaryStorageRoot.getAbsolutePath().length());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			//is in SD card
			IFile alternaitveRemovableSd = FileUtils.getAlternaitveRemovableSd();
			if (equals(alternaitveRemovableSd) || FileUtils.isFileInsideOfFolder(this, alternaitveRemovableSd) ) {
				return IFile.SEPARATOR + NavigationGroups.GROUP_SD_CARD.getDescription() + getUri().getPath().substring(alternaitveRemovableSd.getAbsolutePath().length());
			}

			//is in USB
			IFile alternaitveUsbOtg = FileUtils.getAlternaitveUsbOtg();
			if (equals(alternaitveUsbOtg) || FileUtils.isFileInsideOfFolder(this, alternaitveUsbOtg)) {
				return IFile.SEPARATOR + NavigationGroups.GROUP_USB_FLASH.getDescription() + getUri().getPath().substring(alternaitveUsbOtg.getAbsolutePath().length());
			}
		}

		return getUri().getPath();
	}

	@Override
	public String getVisibleName() {
		JavaFile primaryStorageRoot = PrimaryStorage.getPrimaryStorageRoot();
		if (equals(primaryStorageRoot) || FileUtils.isFileInsideOfFolder(this, primaryStorageRoot) ) {
			if(!equals(primaryStorageRoot)){
				return getName();
			}else {
				return getVisiblePath().substring(1);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			//is in SD card
			IFile alternaitveRemovableSd = FileUtils.getAlternaitveRemovableSd();
			if (equals(alternaitveRemovableSd) || FileUtils.isFileInsideOfFolder(this, alternaitveRemovableSd)) {
				if(!equals(alternaitveRemovableSd)){
					return getName();
				}else {
					return getVisiblePath().substring(1);
				}
			}
			//is in USB
			IFile alternaitveUsbOtg = FileUtils.getAlternaitveUsbOtg();
			if (equals(alternaitveUsbOtg) || FileUtils.isFileInsideOfFolder(this, alternaitveUsbOtg)) {
				if(!equals(alternaitveUsbOtg)){
					return getName();
				}else {
					return getVisiblePath().substring(1);
				}
			}
		}else{
			if(!equals(PrimaryStorage.getPrimaryStorageRoot())){
				return getName();
			}else {
				return getVisiblePath().substring(1);
			}
		}
		return "ErrorName";
	}

	@Override
	public boolean isRead() {
		return true;
	}

	@Override
	public String getUnchangeableText() {
		//is in Storage
		if(FileUtils.isFileInsideOfFolder(this, PrimaryStorage.getDefaultWorkingDir())){
			return PrimaryStorage.getDefaultWorkingDir().getAbsolutePath();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			//is in SD card
			IFile alternaitveRemovableSd = FileUtils.getAlternaitveRemovableSd();
			if (equals(alternaitveRemovableSd) || FileUtils.isFileInsideOfFolder(this, alternaitveRemovableSd)) {
				return IFile.SEPARATOR + NavigationGroups.GROUP_SD_CARD.getDescription();
			}
			//is in USB
			IFile alternaitveUsbOtg = FileUtils.getAlternaitveUsbOtg();
			if (equals(alternaitveUsbOtg) || FileUtils.isFileInsideOfFolder(this, alternaitveUsbOtg)) {
				return IFile.SEPARATOR + NavigationGroups.GROUP_USB_FLASH.getDescription();
			}
		}
		return IFile.SEPARATOR + NavigationGroups.GROUP_PHONE.getDescription();
	}

	@Override
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public boolean isReadOnly() {
		return attributeMap != null && attributeMap.containsKey("isReadOnly") ? attributeMap
				.get("isReadOnly") : false;
	}

	@Override
	public Map<String, Boolean> getAttributesMap() {
		this.attributeMap = getFolderAttributesMap().get(getName());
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
	public void setDirectory(Boolean isDir) {
		this.isDirectory = isDir;
	}
}
