/*
 * Presents a single document behind an Android content URI as a non-directory IFile. The
 * constructor queries the ContentResolver once for display name, size and last-modified columns
 * and caches them. If the query returns no row, it falls back to the URI's last path segment and
 * to an input stream's available() count. Streams, file descriptors and LocalContentChannel all
 * reach the same URI through a resolver the caller passes in on each call. Listing, deletion,
 * renaming, directory creation and file creation are fixed stubs returning empty arrays, false or
 * null. The cached fields travel through a Parcel in the order writeToParcel writes them.
 */
package com.selberen.bestcrypt.file.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import com.selberen.bestcrypt.channel.LocalContentChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.IFilenameFilter;
import com.selberen.bestcrypt.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ContentFile implements IFile {

	public static final String NATURE = "com.selberen.bestcrypt.nature.CONTENT_FILE";
	
	/**
	 * Name, path and size are snapshots taken from this URI at construction and are never
	 * refreshed.
	 */
	private Uri contentUri;
	private String name;
	private String path;
	private long size;
	/**
	 * Stays -1 when the provider gives no last_modified column or the query fails.
	 */
	private long lastModified = -1;
	private boolean canRead = true;
	private boolean canWrite = true;
	/**
	 * Only the Parcel constructor assigns this, so getParentFile returns null for files built from
	 * a URI.
	 */
	private IFile parent = null;
	
	public ContentFile(Uri contentUri, ContentResolver contentResolver) {
		this.contentUri = contentUri;

		Cursor cursor = null;

		try {
			// A null projection asks for all columns, so each optional column is checked by name
			// before it is read.
			cursor = contentResolver.query(contentUri, null, null, null, null);

			if(cursor != null && cursor.moveToFirst()) {
				// Any missing column keeps its default: name null, size 0, lastModified -1.
				final List<String> columns = Arrays.asList(cursor.getColumnNames());
				if(columns.contains(OpenableColumns.DISPLAY_NAME)) {
					final int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
					name = cursor.getString(nameIndex);
				}

				if(columns.contains(OpenableColumns.SIZE)) {
					final int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
					size = cursor.getLong(sizeIndex);
				}

				if(columns.contains("last_modified")) {
					final int lastModifiedIndex = cursor.getColumnIndexOrThrow("last_modified");
					lastModified = cursor.getLong(lastModifiedIndex);
				}
			} else {
				// When there is no row, the name comes from the URI and the size from available()
				// on a freshly opened stream, which is closed in every case.
				name = contentUri.getLastPathSegment();
				final InputStream isExt = contentResolver.openInputStream(contentUri);

				if(isExt != null) {

					try {
						size = isExt.available();

					} catch (final IOException ex) {

						ex.printStackTrace();

					} finally {

						try {
							isExt.close();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Path is set only after a name is chosen, so an exception before this line leaves
			// path null. A null name yields SEPARATOR followed by "null".
			path = SEPARATOR + name;

		} catch(final Exception ex) {

			// Any failure is printed and swallowed, leaving the object partly filled rather than
			// failing construction.
			ex.printStackTrace();
		} finally {
			// The cursor is closed on every path, including the fallback and exception cases.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Field order must match writeToParcel, with booleans carried as the ints 1 or 0.
	 */
	public ContentFile(Parcel in) {
		contentUri = (Uri)in.readParcelable(Uri.class.getClassLoader());
		name = in.readString();
		path = in.readString();
		size = in.readLong();
		lastModified = in.readLong();
		canRead = in.readInt() == 1;
		canWrite = in.readInt() == 1;
		parent = (IFile)in.readParcelable(IFile.class.getClassLoader());
	}
	
	/**
	 * Closes the descriptor if it is present, printing an IOException rather than throwing it.
	 */
	private void closeParcelFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
		if (parcelFileDescriptor != null) {
			try {
				parcelFileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Uri getContentUri() {
		return this.contentUri;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public boolean isRead() {
		return false;
	}

	@Override
	public long length() {
		return this.size;
	}

	@Override
	public long lastModified() {
		return this.lastModified;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public String getAbsolutePath() {
		return this.path;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public IFile[] listFiles() {
		// A content file never has children, so every listing form returns an empty array rather
		// than null.
		return new IFile[0];
	}
	
	@Override
	public IFile[] listFilesWithAttributes() {
		return listFiles();
	}
	
	@Override
	public IFile[] listFiles(IFilenameFilter filef) {
		return new IFile[0];
	}

	@Override
	public boolean canRead() {
		return this.canRead;
	}

	@Override
	public boolean canWrite() {
		return this.canWrite;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean delete(boolean recursively) {
		return false;
	}

	@Override
	public Uri getUri() {
		// Built from the cached path tagged with NATURE rather than from contentUri.
		return Utils.buildFromPath(this.path, NATURE);
	}

	@Override
	public String[] list() {
		return new String[0];
	}

	@Override
	public String[] list(IFilenameFilter filef) {
		return new String[0];
	}

	@Override
	public IFile getParentFile() {
		return parent;
	}

	@Override
	public InputStream getInputStream(ContentResolver sResolver) throws FileNotFoundException {
		// Each call opens a fresh stream from the caller's resolver, and the caller must close it.
		return sResolver.openInputStream(contentUri);
	}

	@Override
	public OutputStream getOutputStream(ContentResolver sResolver) throws FileNotFoundException {
		return sResolver.openOutputStream(contentUri);
	}

	@Override
	public SeekableByteChannel getChannel(ContentResolver sResolver) {
		// Hands this file and the resolver to LocalContentChannel for seekable access.
		return new LocalContentChannel(this, sResolver);
	}

	@Override
	public ParcelFileDescriptor openFile(String mode, ContentResolver sResolver) throws FileNotFoundException {
		// The mode string, such as "r" or "rw", is passed straight to the resolver.
		return sResolver.openFileDescriptor(contentUri, mode);
	}

	@Override
	public int compareTo(IFile another) {
		// Reports every file as equal to any other.
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(contentUri, flags);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeLong(size);
		dest.writeLong(lastModified);
		dest.writeInt(canRead ? 1 : 0);
		dest.writeInt(canWrite ? 1 : 0);
		// For URI-built files parent is null, which writeParcelable records so that readParcelable
		// returns null.
		dest.writeParcelable(parent, flags);
	}

	/**
	 * Helper used for Parcelable
	 */
	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		public IFile createFromParcel(Parcel in) {
			return new ContentFile(in);
		}

		// Returns a ContentFile array typed as IFile[].
		public IFile[] newArray(int size) {
			return new ContentFile[size];
		}
	};

	@Override
	public IFile createNewFile() {
		return null;
	}

	@Override
	public Map<String, Boolean> getAttributesMap() {
		return null;
	}

	@Override
	public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
		return null;
	}

	@Override
	public void setAttributeMap(Map<String, Boolean> attrs) {
	}

	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public long getUsableSpace() {
		return 0;
	}

	@Override
	public IFile mkdir() {
		return null;
	}

	@Override
	public boolean mkdirs() {
		return false;
	}

	@Override
	public void setLastModified(long timestamp) {
		// Only the cached value changes; the document behind the URI is untouched.
		lastModified = timestamp;
	}
	
	@Override
	public boolean setWritable(boolean writable) {
		return false;
	}
	
	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public void setDirectory(Boolean isDirectory) {
	}
	
	/* (non-Javadoc)
	 * @see com.selberen.bestcrypt.file.IFile#renameTo(com.selberen.bestcrypt.file.IFile, boolean)
	 */
	@Override
	public boolean renameTo(IFile source, boolean overwrite) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.selberen.bestcrypt.file.IFile#renameTo(com.selberen.bestcrypt.file.IFile)
	 */
	@Override
	public boolean renameTo(IFile source) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.selberen.bestcrypt.file.IFile#getSyncBackup(android.content.Context)
	 */
	@Override
	public IFile getSyncBackup(Context context) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.selberen.bestcrypt.file.IFile#getVisibleName()
	 */
	@Override
	public String getVisibleName() {
		return getName();
	}
	
	/* (non-Javadoc)
	 * @see com.selberen.bestcrypt.file.IFile#getUnchangeableText()
	 */
	@Override
	public String getUnchangeableText() {
		// The visible name, unchangeable text and visible path all reuse the cached name or path.
		return path;
	}
	
	
	/* (non-Javadoc)
	 * @see com.selberen.bestcrypt.file.IFile#getVisiblePath()
	 */
	@Override
	public String getVisiblePath() {
		return path;
	}
	
	/* (non-Javadoc)
	 * @see com.selberen.bestcrypt.file.IFile#loadFileMetadataIfExists()
	 */
	@Override
	public IFile loadFileMetadataIfExists() {
		// Metadata was already loaded by the constructor, so the same object is returned.
		return this;
	}
}
