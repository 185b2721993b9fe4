/*
 * Common contract for every file kind the factory builds, whether local, content, cloud,
 * removable, share or inside a storage. It covers paths, attributes, streams and listings, and
 * holds shared constants. It extends Parcelable and Comparable, so instances can be placed in
 * Android parcels and ordered.
 */
package com.selberen.bestcrypt.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.filter.IFilenameFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface IFile extends Parcelable, Comparable<IFile> {
	/**
	 * Platform separator; FileFactory uses it to strip a leading slash from child names and to
	 * build path prefixes for removable media.
	 */
	public static final String SEPARATOR = File.separator;
	public static final char SEPARATOR_CHAR = File.separatorChar;
	public static final String IS_READ_ONLY = "isReadOnly";
	public static final String ATTRIBUTE_FILE_NAME = ".best_crypt.security";
	/**
	 * Name of the uri query parameter whose value FileFactory switches on to choose the
	 * implementation class.
	 */
	public static final String NATURE_PARAMETER = "nature_parameter";

	public static final String SCHEME_FILE = "file";
	public static final String SCHEME_CONTENT = "content";
	public static final String SCHEME_HTTP_PREFIX = "http://";
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_URI_SEPARATOR = "://";
	public static final int MEGABYTE = 1024 * 1024;
	/**
	 * 1024 * 1048576 = 1073741824, which still fits in an int.
	 */
	public static final int GIGABYTE = MEGABYTE * 1024;


	public String getPath();


	public String getAbsolutePath();


	public String getVisiblePath();


	public String getName();


	/**
	 * FileFactory uses this uri as the cache key in putMetadata and builds child uris from it.
	 */
	public Uri getUri();


	public boolean canExecute();


	public boolean canRead();


	public boolean canWrite();


	public boolean exists();


	public boolean delete();


	public boolean delete(boolean recursively);


	public boolean isFile();


	public boolean isRead();


	public boolean isReadOnly();


	public boolean isHidden();


	/**
	 * Boxed Boolean, matching the nullable directory flag FileFactory passes to constructors when
	 * the kind is not known in advance.
	 */
	public Boolean isDirectory();


	public long lastModified();


	public long length();


	public void setLastModified(long lastModified);


	public InputStream getInputStream(ContentResolver resolver) throws FileNotFoundException;


	public ParcelFileDescriptor openFile(String mode, ContentResolver resolver) throws FileNotFoundException;


	public OutputStream getOutputStream(ContentResolver resolver) throws FileNotFoundException;


	public SeekableByteChannel getChannel(ContentResolver resolver);


	public String[] list();


	public String[] list(IFilenameFilter filter);


	public IFile[] listFiles();


	public IFile[] listFilesWithAttributes();


	public IFile[] listFiles(IFilenameFilter filter);


	public IFile getParentFile();


	public boolean mkdirs();


	public IFile mkdir();


	public IFile createNewFile();


	public boolean renameTo(IFile dest);


	public boolean renameTo(IFile dest, boolean overwrite);


	public boolean setWritable(boolean writeble);


	public long getUsableSpace();
	

	/**
	 * FileFactory returns this method's result from its instance lookups, so an implementation may
	 * hand back a different object than the receiver.
	 */
	public IFile loadFileMetadataIfExists();

	
	public IFile getSyncBackup(Context context);
	
	
	public void setDirectory(Boolean isDirectory);


	public Map<String, Boolean> getAttributesMap();


	public Map<String, Map<String, Boolean>> getFolderAttributesMap();


	public void setAttributeMap(Map<String, Boolean> attributesMap);


	public String getUnchangeableText();


	public String getVisibleName();
	
}
