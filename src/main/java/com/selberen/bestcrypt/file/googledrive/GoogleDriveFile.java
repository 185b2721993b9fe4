/*
 * Represents one Google Drive file or folder as an IFile by wrapping the Drive API File metadata
 * with a Uri and a slash-separated canonical path under the cloud root. Each remote operation is a
 * GoogleDriveCommand passed to the cloud's requestToGoogleDrive together with a one-element error
 * array. The caller then treats an empty error slot plus a non-null result as success and adopts
 * the returned metadata into the file field. When no Drive id is known, getFileRestored() walks
 * the path from the root by child name to recover metadata and parent. Rename, delete and listing
 * need that id, while upload and exists() fall back to the path walk without it.
 */
package com.selberen.bestcrypt.file.googledrive;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.cloud.GoogleDriveCloud;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GoogleDriveFile implements ICloudFile {

	/**
	 * Rebuilds instances through the Parcel constructor, which must read values in exactly the
	 * order writeToParcel() writes them.
	 */
	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		public IFile createFromParcel(Parcel in) {
			return new GoogleDriveFile(in);
		}

		public IFile[] newArray(int size) {
			return new GoogleDriveFile[size];
		}
	};

	private static final String LOG_TAG = "Google_Drive_File";

	public static final String NATURE = "com.selberen.bestcrypt.nature.cloud.GOOGLE_DRIVE_FILE";

	private static final String MIME_TYPE_FILE = "application/octet-stream";
	private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";

	private static final String KIND_FILE = "kind#file";
	private static final String DROPBOX_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Source of the id, name, mime type, parents, size and modification time that the other
	 * methods use; successful create, update, copy and lookup calls replace it with the server's
	 * object.
	 */
	private File file;//folder is a file also
	private IFile parent;
	/**
	 * Null means undecided, and isDirectory() then derives the answer from the folder mime type; a
	 * non-null value overrides the mime type.
	 */
	private Boolean isDirectory;

	private Uri uri;
	private String canonicalPath;

	/**
	 * Cached values refreshed from the metadata by length() and lastModified(); constructors store
	 * 0 for a missing size and -1 for a missing timestamp.
	 */
	private long size = -1;
	private long lastModified = -1;

	/**
	 * Boolean attributes for this file, looked up by isReadOnly(); filled from the parent folder's
	 * attribute store by getAttributesMap(), listFilesWithAttributes() or rename and delete
	 * bookkeeping.
	 */
	private Map<String, Boolean> attributeMap;

	/**
	 * Replaced by each upload() or openFile() call and passed to the stream or transfer thread it
	 * creates, so cancelUpload() can flag it.
	 */
	private Interruption interruption;

	/**
	 * Builds the Drive root: the literal id root is what getName() and the list queries recognize,
	 * and the path is the separator followed by the cloud type; fresh metadata has no size or
	 * time, giving 0 and -1.
	 */
	public GoogleDriveFile() {
		file = new File();
		file.setId("root");
		file.setName(GoogleDriveCloud.CLOUD_TYPE);
		file.setKind(KIND_FILE);
		file.setMimeType(MIME_TYPE_FOLDER);//special mime type for folder

		parent = null;
		canonicalPath = IFile.SEPARATOR + GoogleDriveCloud.CLOUD_TYPE;
		uri = Utils.buildFromPath(canonicalPath, NATURE);
		final Long localSize = file.getSize();
		size = localSize != null ? localSize : 0;
		final DateTime localLastModified = file.getModifiedTime();
		lastModified = localLastModified != null ? localLastModified.getValue() : -1L;
		isDirectory = true;
	}

	/**
	 * Builds from a Uri whose last segment becomes the name; a null isDirectory leaves kind and
	 * mime type unset, so isFile() and isDirectory() both report false until metadata is loaded.
	 */
	public GoogleDriveFile(Uri uri, Boolean isDirectory) {
		this.uri = uri;
		String path = uri.getLastPathSegment();

		file = new File();
		file.setName(path);
		if (isDirectory != null) {
			file.setKind(KIND_FILE);
			if (isDirectory) {
				file.setMimeType(MIME_TYPE_FOLDER);//special mime type for folder
			} else {
				file.setMimeType(MIME_TYPE_FILE);
			}
		}

		// getParentFile() may reach the network through getFileRestored(), which Android forbids
		// on the main thread, so there the parent stays null and the path is taken straight from
		// the Uri.
		if (isOperatingOnUIThread()) {
			parent = null;
		} else {
			parent = getParentFile();
		}
		canonicalPath = parent == null ? uri.getPath() :
				parent.getAbsolutePath() + IFile.SEPARATOR + path;
		final Long localSize = file.getSize();
		size = localSize != null ? localSize : 0;
		final DateTime localLastModified = file.getModifiedTime();
		lastModified = localLastModified != null ? localLastModified.getValue() : -1L;
		this.isDirectory = isDirectory;
	}

	/**
	 * isDirectory and interruption are not part of the parcel, so a restored copy decides
	 * directory status from the mime type.
	 */
	public GoogleDriveFile(Parcel in) {
		GoogleDriveFileWrapper googleDriveFileWrapper = in.readParcelable(GoogleDriveFileWrapper.class.getClassLoader());
		file = googleDriveFileWrapper.getFile();
		uri = in.readParcelable(Uri.class.getClassLoader());
		canonicalPath = in.readString();
		parent = in.readParcelable(IFile.class.getClassLoader());
		// canonicalPath ends up as the Uri path; the string read above still has to be read to
		// advance the parcel to the parent entry.
		canonicalPath = uri.getPath();
		size = in.readLong();
		lastModified = in.readLong();
		attributeMap = Utils.unParcelAttributeMap(in);
	}

	/**
	 * constructor
	 * does not set a 'parent' and explicitly also does not do a lookup in the
	 * way the older constructor does.
	 *
	 * @param file the metadata for the file
	 */
	private GoogleDriveFile(File file) {
		this.file = file;
		final Long localSize = file.getSize();
		size = localSize != null ? localSize : 0;
		final DateTime localLastModified = file.getModifiedTime();
		lastModified = localLastModified != null ? localLastModified.getValue() : -1L;
		// isDirectory is still null here, so this call derives the flag from the mime type and
		// stores it; the two constructors below rely on the same step.
		isDirectory = isDirectory();
	}

	/**
	 * Wraps metadata returned by a listing or lookup; Uri and path are the parent's plus the Drive
	 * name, so two same-named children get equal Uris and therefore compare equal.
	 */
	private GoogleDriveFile(File file, IFile parent) {
		this.file = file;
		this.parent = parent;
		this.uri = FileFactory.getChildUri(parent, file.getName());
		canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + file.getName();
		final Long localSize = file.getSize();
		size = localSize != null ? localSize : 0;
		final DateTime localLastModified = file.getModifiedTime();
		lastModified = localLastModified != null ? localLastModified.getValue() : -1L;
		isDirectory = isDirectory();
	}

	/**
	 * Same as the two-argument form but also attaches the attribute entry the parent folder holds
	 * for this name, which is null for a name without an entry.
	 */
	private GoogleDriveFile(File file, IFile parent, Map<String, Boolean> attributeMap) {
		this.file = file;
		this.parent = parent;
		this.attributeMap = attributeMap;
		this.uri = FileFactory.getChildUri(parent, file.getName());
		canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + file.getName();
		final Long localSize = file.getSize();
		size = localSize != null ? localSize : 0;
		final DateTime localLastModified = file.getModifiedTime();
		lastModified = localLastModified != null ? localLastModified.getValue() : -1L;
		isDirectory = isDirectory();
	}

	/**
	 * Builds a not-yet-created child; parent must be an ICloudFile, and its id, when non-empty,
	 * becomes the sole Drive parent so a later create() places the item in that folder. No id is
	 * set, so hasId() stays false until a create or restore fills it.
	 */
	public GoogleDriveFile(IFile parent, String name, Boolean isDirectory) {
		this.parent = parent;

		file = new File();
		file.setName(name);
		if (isDirectory != null) {
			file.setKind(KIND_FILE);
			if (isDirectory) {
				file.setMimeType(MIME_TYPE_FOLDER);
			} else {
				file.setMimeType(MIME_TYPE_FILE);
			}
		}
		String parentId = ((ICloudFile)parent).getId();
		if (parentId != null && parentId.length() > 0) {
			file.setParents(Arrays.asList(parentId));
		}

		uri = FileFactory.getChildUri(parent, name);
		canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + name;
		final Long localSize = file.getSize();
		size = localSize != null ? localSize : 0;
		final DateTime localLastModified = file.getModifiedTime();
		lastModified = localLastModified != null ? localLastModified.getValue() : -1L;
		this.isDirectory = isDirectory;
	}

	/**
	 * Changes only the metadata mime type; a non-null cached isDirectory flag still takes
	 * precedence in isDirectory().
	 */
	public void setDirectory(boolean isDirectory) {
		if (isDirectory) {
			file.setMimeType(MIME_TYPE_FOLDER);
		} else {
			file.setMimeType(MIME_TYPE_FILE);
		}
	}

	private boolean isOperatingOnUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Override
	public boolean upload(final IFile oldFile, final IProgressListener progressListener, final ContentResolver contentResolver) {
		final String[] errorMsg = new String[1];//TODO: maybe I need to return it and move up and return by some other way
		final File[] uploadedFile = {null};
		// Set before any branch so both create() and the id-based update, which copies this mime
		// type, send a file type.
		file.setMimeType(MIME_TYPE_FILE);
		try {
			interruption = new Interruption();
			// The source is wrapped in InterruptibleInputStream bound to the fresh Interruption
			// and buffered at 256 KiB, the same size as the uploader's chunks.
			final InputStreamContent isc =
					new InputStreamContent(MIME_TYPE_FILE, new BufferedInputStream(
							new InterruptibleInputStream(oldFile.getInputStream(contentResolver), interruption),
							1024 * 256));
			isc.setLength(oldFile.length());
			Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
				@Override
				public void execute(Drive service) throws IOException {
					AbstractGoogleClientRequest<File> request;
					if (hasId()) {
						request = service.files()
								.update(file.getId(), new File().setName(file.getName())
										.setMimeType(file.getMimeType()), isc)
								.setFields("*");
					} else {
						final String filename = file.getName();
						// getFileRestored() also replaces file with the found metadata and may set
						// parent, so the create branch below can be sending that restored
						// metadata.
						final ICloudFile fileRestored = (ICloudFile) getFileRestored();
						if (fileRestored != null) {
							// A null metadata body on this update leaves the remote name and type
							// as they are and replaces only the content.
							if (fileRestored.getId() != null &&
									fileRestored.getName().equals(filename) && !fileRestored.isDeleted()) {
								request = service.files()
										.update(fileRestored.getId(), null, isc)
										.setFields("*");
							} else {//TODO:make error appear if file does exists but has children (good for file and folder)
								request = service.files()
										.create(file, isc)
										.setFields("*");
							}
						} else {
							request = service.files()
									.create(file, isc)
									.setFields("*");
						}
					}
					if (progressListener != null) {
						setMediaUploader(request, progressListener, oldFile);
					}
					uploadedFile[0] = request.execute();
					if (uploadedFile[0] != null) {
						Long size = uploadedFile[0].getSize();
						// Example: a 1000-byte source must come back with size 1000; a smaller or
						// missing size records the error and deletes the uploaded object, so
						// upload() returns false.
						if (size != null && oldFile.length() == size) {
							file = uploadedFile[0];
						} else {
							errorMsg[0] = "Incomplete file transfer";
							service.files().delete(uploadedFile[0].getId()).setFields("*").execute();
						}
					}
				}
			}, errorMsg);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return !(errorMsg[0] != null || uploadedFile[0] == null);
	}//upload

	/**
	 * Disables direct upload, so the request runs as a resumable upload in 256 KiB chunks, and
	 * forwards bytes sent against the source length to progressListener; the other states are only
	 * printed.
	 */
	private void setMediaUploader(final AbstractGoogleClientRequest<File> request,
								  final IProgressListener progressListener,
								  final IFile sourceFile) {
		final MediaHttpUploader mediaHttpUploader = request.getMediaHttpUploader();

		mediaHttpUploader.setDirectUploadEnabled(false);
		mediaHttpUploader.setChunkSize(1024 * 256);//TODO move into constant
		mediaHttpUploader.setProgressListener(new MediaHttpUploaderProgressListener() {
			@Override
			public void progressChanged(MediaHttpUploader uploader) throws IOException {
				switch (uploader.getUploadState()) {
					case INITIATION_STARTED:
						System.out.println("Google Drive upload initiation started");
						break;
					case INITIATION_COMPLETE:
						System.out.println("Google Drive upload initiation completed");
						break;
					case MEDIA_IN_PROGRESS:
						final long downloaded = uploader.getNumBytesUploaded();
						// The total comes from the source's length() on each callback, e.g. 262144
						// of 1048576 after the first of four chunks.
						final long totalLength = sourceFile.length();
						progressListener.onProgress(downloaded, totalLength);
						break;
					case MEDIA_COMPLETE:
						System.out.println("Google Drive upload completed!");
						break;
					case NOT_STARTED:
						System.out.println("Google Drive upload not started!");
						break;
				}
			}
		});
	}

	@Override
	public void cancelUpload() {
		// Stops whichever of upload() or openFile() created the Interruption last; before either,
		// there is nothing to stop.
		if (interruption != null) interruption.setInterrupted(true);
	}

	@Override
	public boolean upload(final IFile oldFile, final ContentResolver contentResolver) {
		// With no listener, setMediaUploader() is skipped and the request keeps the library's
		// default upload mode.
		return upload(oldFile, null, contentResolver);
	}

	@Override
	public boolean copy(final ICloudFile oldFile) {
		final File[] fileCopied = {null};
		String[] errorMsg = new String[1];
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
			@Override
			public void execute(Drive service) throws IOException {
				if (oldFile.getId() != null) {
					fileCopied[0] = service.files().copy(
							oldFile.getId(), file)
							.setFields("*")
							.execute();//FIXME: copying takes place on server
				}
				if (fileCopied[0] != null) {
					file = fileCopied[0];
				}
			}
		}, errorMsg);
		return errorMsg[0] == null && fileCopied[0] != null;
	}

	@Override
	public String getId() {
		return file == null ? null : file.getId();
	}

	@Override
	public boolean isDeleted() {
        // Reads only the cached metadata, so call exists() or loadFileMetadataIfExists() first to
        // see the current server state.
        return file != null && file.getExplicitlyTrashed();
	}

	public File getMetaData() {
		return file;
	}

	public void setMetaData(File file) {
		this.file = file;
	}

    @Override
    public String getPathInCloud() {
        return Clouds.GOOGLE_DRIVE.getPathInCloud(canonicalPath);
    }

	@Override
	public String getName() {
		//the root is shown under the cloud type name
		if (hasId() && "root".equals(file.getId())) {
			return GoogleDriveCloud.CLOUD_TYPE;
		}
		// Falls back to the Uri's last segment when the metadata has no name, e.g. an instance
		// rebuilt from a parcel with empty metadata.
		return file == null || file.getName() == null ? Utils.getLastPathSegment(uri)
				: file.getName();
	}

	@Override
	public Boolean isDirectory() {
		return isDirectory == null ? (file != null && file.getMimeType() != null &&
				MIME_TYPE_FOLDER.equals(file.getMimeType())) : isDirectory;
	}

	@Override
	public boolean isFile() {
		// Null metadata or a null mime type makes this false, so an object built with isDirectory
		// null is neither file nor directory until metadata arrives.
		return file != null && file.getMimeType() != null &&
				!MIME_TYPE_FOLDER.equals(file.getMimeType());
	}

	@Override
	public boolean isRead() {
		// The permission queries here return fixed answers without consulting Drive.
		return true;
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

	@Override
	public String getPath() {
		return canonicalPath;
	}

	@Override
	public boolean setWritable(boolean writable) {
		return true;
	}

	@Override
	public long length() {
        // Re-reads the size on each call so it follows metadata replaced by upload(), exists() and
        // the like; Drive folders carry no size and report 0.
        final Long localSize = file.getSize();
        size = localSize != null ? localSize : 0;
		return size;
	}

	@Override
	public long lastModified() {
		// Re-reads the timestamp on each call, overwriting any value set through
		// setLastModified(); -1 when the metadata has none.
		final DateTime localLastModified = file.getModifiedTime();
		lastModified = localLastModified != null ? localLastModified.getValue() : -1L;
		return lastModified;
	}

	@Override
	public IFile getParentFile() {

		if (parent == null) {
			if (file.getParents() != null && file.getParents().size() == 1) {
				final File[] parentFileMetadata = {null};
				final String[] errorMsg = new String[1];
				Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							@Override
							public void execute(Drive service) throws IOException {
								File parentFile = service.files().get(file.getId())
										.setFields("parents").execute();
								List<String> parentIds = parentFile.getParents();
								if (parentIds != null && !parentIds.isEmpty()) {
									parentFileMetadata[0] = service.files().get(parentIds.get(0))
											.setFields("*").execute();
								}
							}
						}
						, errorMsg);
				if (errorMsg[0] == null && parentFileMetadata[0] != null) {
					parent = new GoogleDriveFile(parentFileMetadata[0]);
					// The parent's path is rebuilt from this object's parent path converted by
					// getInternalPath() and prefixed with getRootPath(), and its Uri is derived
					// from that path.
					final String rootPath = Clouds.GOOGLE_DRIVE.getRootPath();
					final String relativePath = Clouds.GOOGLE_DRIVE.getInternalPath(
							Utils.getParentPath(canonicalPath));
					((ICloudFile) parent).setCanonicalPath(rootPath + relativePath);
					((ICloudFile) parent).setUri(Utils.buildFromPath(parent.getAbsolutePath(), NATURE));
				}
			} else {
                getFileRestored();
			}
		}
		return parent;
	}

	@Override
	public IFile getFileRestored() {
		String canonicalPath = Clouds.GOOGLE_DRIVE.getInternalPath(
				uri.getPath());
		// Example: internal path /x/y/z splits into empty, x, y, z; the loop looks up x under the
		// root, then y under x and records y as parent because its index is length minus 2, then z
		// under y.
		String[] pathParts = canonicalPath.split(IFile.SEPARATOR);
		IFile rootReturned = Clouds.GOOGLE_DRIVE.getInstance().getRoot();
		IFile child = rootReturned;
		//0-empty, 1-cloud type, 2-cloud name, etc
		for (int i = 1; i < pathParts.length; ++i) {
			if (rootReturned == null) {
				return null;
			}
			child = ((GoogleDriveFile) rootReturned).getChildByName(pathParts[i],
                     i < pathParts.length - 1 || (isDirectory() && !isFile()));
			// A one-segment path means the item sits directly under the root, so parent becomes
			// the root and the loop stops after that single lookup.
			if (pathParts.length == 2) {
				parent = Clouds.GOOGLE_DRIVE.getInstance().getRoot();
				break;
			}
			if (i == pathParts.length - 2) {
				parent = child;
			}
			rootReturned=child;
		}

        if (child != null) {
            file = ((GoogleDriveFile)child).getMetaData();
            return child;
        }
        return null;
	}

	/**
	 * A failed request leaves the slot null, so callers cannot tell a network error from a missing
	 * child.
	 */
	private IFile getChildByName(final String childName, final boolean isFolder) {
		final IFile[] childFile = {null};
		String[] errorMsg = new String[1];
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							  @Override
							  public void execute(Drive service) throws IOException {
								  childFile[0] = getChildByName(service,
										  childName,
										  isFolder);
							  }
						  }
				, errorMsg);
		return childFile[0];
	}

	/**
	 * Lists every non-trashed child of this folder, only folders when isFolder is set, paging
	 * until the token is null or empty, then compares names exactly. A page that throws ends
	 * paging but keeps the pages already gathered.
	 */
	private IFile getChildByName(Drive service, String childName, boolean isFolder) {
		String searchCriteria = "'" + getMetaData().getId() + "' in parents and trashed=false"
             + (isFolder ? " and mimeType = '" + MIME_TYPE_FOLDER + "'" : "");
		// FIXME: maybe optimize code and include query into while loop so that
		// if we find required file we may stop search?
		Drive.Files.List request = null;
		try {
			request = service.files().list()
					.setQ(searchCriteria);
		} catch (IOException e) {
			e.printStackTrace();
		}

		List<File> result = new ArrayList<File>();
		IFile childFile = null;
		if (request != null) {
			do {
				try {
					FileList fileList = request.setFields("*").execute();

					result.addAll(fileList.getFiles());
					request.setPageToken(fileList.getNextPageToken());
				} catch (IOException e) {
					System.out.println("An error occurred: " + e);
					request.setPageToken(null);
				}
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);

			// the last child with a matching name wins
			for (File file : result) {
				if (file.getName().equals(childName)) {
					childFile = new GoogleDriveFile(file, GoogleDriveFile.this);
				}
			}
		}
		return childFile;
	}

	@Override
	public void restoreBooked(final String id, boolean isFolder) {
		if (file.getMimeType() == null) {
			file.setMimeType(isFolder ? MIME_TYPE_FOLDER : MIME_TYPE_FILE);
		}
		if (file.getId() == null) {
			file.setId(id);
		}
	}

	@Override
	public String getDownloadUrl() {
        return file.getWebContentLink();
	}

	@Override
	public IFile[] existsInLowerCase() {
		if (parent == null || ((ICloudFile)parent).getId() == null
				|| file == null || file.getName() == null) {
			return null;
		}
		return parent.listFiles(new SimpleFilter(file.getName().toLowerCase()));
	}

	@Override
	public boolean exists() {
		if (equals(Clouds.GOOGLE_DRIVE.getInstance().getRoot())) {
			return true;
		}
		String[] errorMsg = new String[1];
		final File[] requestedFile = {null};
		if (hasId()) {
			Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
						@Override
						public void execute(Drive service) throws IOException {
							requestedFile[0] = service.files().get(file.getId())
									.setFields("*").execute();
						}
					}
					, errorMsg);
		} else {
			IFile restoredFile = getFileRestored();
			//TODO: may need add refresh of canonical path
			if (restoredFile == null) {
				errorMsg[0] = "File doesn't exist on Google Drive";
			} else {
				requestedFile[0] = ((GoogleDriveFile)restoredFile).getMetaData();
			}
		}
		boolean exists = errorMsg[0] == null && requestedFile[0] != null &&
				!requestedFile[0].getExplicitlyTrashed() && !(isDirectory() &&
				!MIME_TYPE_FOLDER.equals(requestedFile[0].getMimeType()));
		if (exists) {
			file = requestedFile[0];
		}
		return exists;
	}

	@Override
	public IFile loadFileMetadataIfExists() {
		exists();
		return this;
	}

	@Override
	public String getAbsolutePath() {
		return canonicalPath;
	}

	@Override
	public IFile[] listFiles() {
		String searchCriteria = equals(Clouds.GOOGLE_DRIVE.getInstance().getRoot())
				? "'root' in parents and trashed=false"
				: (hasId() ? "'" + file.getId() + "' in parents and trashed=false" : "");
		if (searchCriteria.length() == 0) {
			return null;
		}

		Drive.Files.List[] request = {null};
		String[] errorMsg = new String[1];
		final String query = searchCriteria;
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							  @Override
							  public void execute(Drive service) throws IOException {
								  request[0] = service.files().list()
										  .setQ(query);
							  }
						  }
				, errorMsg);

		List<File> result = new ArrayList<File>();
		if (errorMsg[0] == null && request[0] != null) {
			do {
				try {
					FileList fileList = request[0].setFields("*").execute();

					result.addAll(fileList.getFiles());
					request[0].setPageToken(fileList.getNextPageToken());
				} catch (IOException e) {
					e.printStackTrace();
					request[0].setPageToken(null);
				}
			} while (request[0].getPageToken() != null
					&& request[0].getPageToken().length() > 0);
			if (result.isEmpty()) {
				return null;
			} else {
				final int resultSize = result.size();
				if (resultSize > 0) {
					IFile[] convertedRes = new GoogleDriveFile[resultSize];
					for (int i = 0; i < resultSize; ++i) {
						convertedRes[i] = new GoogleDriveFile(result.get(i), GoogleDriveFile.this);
					}
					return convertedRes;
				} else {
					return null;
				}
			}
		} else {//request failed
			return null;
		}
	}

	@Override
	public IFile[] listFilesWithAttributes() {
		String searchCriteria = equals(Clouds.GOOGLE_DRIVE.getInstance().getRoot())
				? "'root' in parents and trashed=false"
				: (hasId() ? "'" + file.getId() + "' in parents and trashed=false" : "");
		if (searchCriteria.length() == 0) {
			return null;
		}

		Drive.Files.List[] request = {null};
		String[] errorMsg = new String[1];
		final String query = searchCriteria;
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							  @Override
							  public void execute(Drive service) throws IOException {
								  request[0] = service.files().list()
										  .setQ(query);
							  }
						  }
				, errorMsg);

		List<File> result = new ArrayList<File>();
		if (errorMsg[0] == null && request[0] != null) {
			do {
				try {
					FileList fileList = request[0].setFields("*").execute();

					result.addAll(fileList.getFiles());
					request[0].setPageToken(fileList.getNextPageToken());
				} catch (IOException e) {
					e.printStackTrace();
					request[0].setPageToken(null);
				}
			} while (request[0].getPageToken() != null
					&& request[0].getPageToken().length() > 0);
			if (result.isEmpty()) {
				return null;
			} else {
				final int resultSize = result.size();
				if (resultSize > 0) {
					IFile[] convertedRes = new GoogleDriveFile[resultSize];
					Map<String, Map<String, Boolean>> attributeMap =
																 Utils.getAttributeMap(this);
					for (int i = 0; i < resultSize; ++i) {
						File resultChild = result.get(i);
						if (resultChild != null && resultChild.getMimeType() != null &&
										MIME_TYPE_FOLDER.equals(resultChild.getMimeType())) {
							convertedRes[i] = new GoogleDriveFile(result.get(i),
																		GoogleDriveFile.this);
						} else {
							convertedRes[i] = new GoogleDriveFile(result.get(i),
									GoogleDriveFile.this, attributeMap.get(
									result.get(i).getName()));
						}
					}
					return convertedRes;
				} else {
					return null;
				}
			}
		} else {//request failed
			return null;
		}
	}

	@Override
	public IFile[] listFiles(IFilenameFilter filter) {
		IFile[] result = listFiles();
		if (filter == null || result == null) {
			return result;
		}
		List<IFile> finalRes = new ArrayList<IFile>();
		for (IFile child : result) {
			if (filter.accept(this, child.getName())) {
				finalRes.add(child);
			}
		}
		return finalRes.toArray(new IFile[finalRes.size()]);
	}

	@Override
	public String[] list() {
		IFile[] files = listFiles();
		if (files == null || files.length <= 0) {
			return null;
		}
		final String[] fileNames = new String[files.length];
		for (int i = 0; i < files.length; ++i) {
			final IFile file = files[i];
			fileNames[i] = file.getName();
		}
		return fileNames;
	}

	@Override
	public String[] list(IFilenameFilter filter) {
		String[] fileNames = list();
		if (filter == null || fileNames == null) {
			return fileNames;
		}
		List<String> finalRes = new ArrayList<String>();
		for (String childFileName : fileNames) {
			if (filter.accept(this, childFileName)) {
				finalRes.add(childFileName);
			}
		}
		return finalRes.toArray(new String[finalRes.size()]);
	}

	@Override
	public boolean isHidden() {
		// TODO: implement more efficiently
		String name = getName();
		return name.startsWith(".");
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public boolean delete() {
        return delete(true);
	}

	@Override
	public boolean delete(boolean deleteMirror) {
		final boolean wasFile = isFile();
		final String errorMsg[] = new String[1];
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
						@Override
						public void execute(Drive service) throws IOException {
							if (hasId()) {
								service.files().delete(file.getId()).execute();
							} else {
								errorMsg[0] = "File id is null!";
							}
						}
					}
					, errorMsg);

		boolean result = errorMsg[0] == null;
		if (deleteMirror && result) {
			final IFile deletedFileOnSDCARD = JavaFile.getFileForMirrorOnSDCard(this);
			
			// A missing mirror counts as success; an existing one must be deleted for the result
			// to stay true.
			result &= deletedFileOnSDCARD.exists() ? deletedFileOnSDCARD.delete() : true;

			if (result && wasFile && !Utils.isAttribute(this)) {
				//TODO: do not remove detached file (to check if it is detached use `!(this instanceof JavaFile)`)
				//TODO: check code below inside 'if (result)'
				if (Utils.updateAttributesOnDelete(this, true)) {
					attributeMap = null;
				}
			}

			if (result) {
				CopyService.removeSynchronizationInfo(deletedFileOnSDCARD);
			}
		}
		return result;
	}

	@Override
	public IFile mkdir() {
		final File[] insertedFolder = {null};
		String[] errorMsg = new String[1];
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							  @Override
							  public void execute(Drive service) throws IOException {
								  insertedFolder[0] = service.files().create(file)
										  .setFields("*").execute();
								  if (insertedFolder[0] != null) {
									  file = insertedFolder[0];
								  }
							  }
						  }
				, errorMsg);
		return errorMsg[0] == null && insertedFolder[0] != null
				? new GoogleDriveFile(insertedFolder[0], parent) : null;
	}

	@Override
	public boolean mkdirs() {
		String canonicalPath = Clouds.GOOGLE_DRIVE.getInternalPath(
				this.canonicalPath);
		String[] pathParts = canonicalPath.split(IFile.SEPARATOR);
		IFile rootReturned = Clouds.GOOGLE_DRIVE.getInstance().getRoot();
		boolean result = true;
		//0-empty, 1 and 2 correspond to '.../Cloud type/Cloud name'
		for (int i = 1; i < pathParts.length; ++i) {//TODO: may need to check min 3 parts in array
			rootReturned = new GoogleDriveFile(rootReturned, pathParts[i], true);
			if (!rootReturned.exists()) {
				result &= rootReturned.mkdir() != null;
			}
		}
		return result;
	}

	@Override
	public void setUri(Uri uri) {
		this.uri = uri;
	}

	@Override
	public void setCanonicalPath(String path) {
		canonicalPath = path;
	}

	@Override
	public boolean renameTo(IFile file) {
		return renameTo(file, true);
	}

	@Override
	public boolean renameTo(IFile newFile, boolean renameMirror) {
		// Captured before the request because the update replaces file, and the attribute store is
		// keyed by the old name in the old parent.
		String oldName = getName();
		IFile oldParent = getParentFile();
		final IFile newFileSDCARD = renameMirror ? JavaFile.getFileForMirrorOnSDCard(this): null;

		final File newMetadata = new File();
		newMetadata.setName(newFile.getName());
		// Only the name forms the new metadata: the update call rejects parents in its body.
		final File[] fileRenamed = {null};//TODO: maybe remove file, and check only fileRenamed != null

		String[] errorMsg = new String[1];
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							  @Override
							  public void execute(Drive service) throws IOException {
								  if (hasId()) {
									  fileRenamed[0] = service.files().update(file.getId(), newMetadata)
											  .setFields("*").execute();
									  if (fileRenamed[0] != null) {
										  file = fileRenamed[0];
									  }
								  } else {
									  errorMsg[0] = "File metadata is null!";
								  }
							  }
						  }
				, errorMsg);
		boolean success = errorMsg[0] == null && fileRenamed[0] != null;

		if (success && !isDirectory()) {
			Map<String, Boolean> attributes =
					Utils.updateAttributesOnRename(oldName, oldParent,
												   newFile, true);
			if (attributes != null) {
                attributeMap = attributes;
            }
		}
		if (success && newFileSDCARD != null &&
				Storages.isStorageFromSyncFolder(newFileSDCARD)) {
			newFileSDCARD.renameTo(JavaFile.getFileForMirrorOnSDCard(newFile));
		}
		return success;
	}

	@Override
	public long getUsableSpace() {
		final About[] result = new About[1];
		String[] errorMsg = new String[1];
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
			@Override
			public void execute(Drive service) throws IOException {
				About about = service.about().get().setFields("*").execute();
				if (about != null) {
					System.out.println("Current user name: " + about.getUser().getDisplayName());
					System.out.println("Total quota (bytes): " + about.getStorageQuota().getLimit());
					System.out.println("Used quota (bytes): " + about.getStorageQuota().getUsage());
				}
				result[0] = about;
			}
		}, errorMsg);
		// Free space is limit minus usage, Long.MAX_VALUE when there is no limit, or -1 when the
		// request fails.
		return errorMsg[0] == null && result[0] != null
				? (result[0].getStorageQuota().getLimit() == null ? Long.MAX_VALUE
				: result[0].getStorageQuota().getLimit() - result[0].getStorageQuota().getUsage())
				: -1;
	}

	@Override
	public IFile createNewFile() {
		final File[] fileInserted = {null};
		String[] errorMsg = new String[1];
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							  @Override
							  public void execute(Drive service) throws IOException {
								  file.setMimeType(MIME_TYPE_FILE);
								  fileInserted[0] = service.files().create(file).setFields("*").execute();
								  if (fileInserted[0] != null) {
									  file = fileInserted[0];
								  }
							  }
						  }
				, errorMsg);
		return errorMsg[0] != null || fileInserted[0] == null || parent == null ? null
				: new GoogleDriveFile(fileInserted[0], parent);
	}

	@Override
	public OutputStream getOutputStream(ContentResolver contentResolver) throws FileNotFoundException {
		//TODO: implement
		return null;
	}

	@Override
	public InputStream getInputStream(ContentResolver contentResolver) throws FileNotFoundException {
		final InputStream[] files = new InputStream[1];
		String[] errorMsgs = new String[1];
		if (file.getWebContentLink() == null || file.getWebContentLink().length() == 0) {
			loadFileMetadataIfExists();
		}
		Clouds.GOOGLE_DRIVE.getGoogleDrive().requestToGoogleDrive(new GoogleDriveCommand() {
							  @Override
							  public void execute(Drive service) throws IOException {

								  if (file.getSize() < Integer.MAX_VALUE) {
                                      String fileId = file.getId();
                                      files[0] = service.files().get(fileId).executeMediaAsInputStream();
								  } else {
									  errorMsgs[0] = "File is too big to be downloaded!";
								  }
							  }
						  }
				, errorMsgs);
		if (errorMsgs[0] == null) {
			return new InputStreamWithSize(files[0], file.getSize().intValue());
		}
		else {
			if (files[0] != null) {
				try {
                    files[0].close();
                } catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	@Override
	public SeekableByteChannel getChannel(final ContentResolver contentResolver) {
		return Clouds.GOOGLE_DRIVE.getGoogleDrive().getChannel(this);
    }

	@Override
	public ParcelFileDescriptor openFile(String mode, final ContentResolver contentResolver)
			throws FileNotFoundException {
		final ParcelFileDescriptor[] result = new ParcelFileDescriptor[1];
		try {
			ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
			ParcelFileDescriptor.AutoCloseOutputStream out =
					new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
			interruption = new Interruption();
			TransferThreadMod transfer = new TransferThreadMod(this, contentResolver, out,
			  1024*1024, interruption);
			transfer.start();
			result[0] = pipe[0];
		}
		catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
			throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
		}
		return result[0];
	}

	@Override
	public int compareTo(IFile another) {
		return getUri().compareTo(another.getUri());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		GoogleDriveFileWrapper googleDriveFileWrapper = new GoogleDriveFileWrapper(file);
		dest.writeParcelable(googleDriveFileWrapper, flags);
		dest.writeParcelable(uri, flags);
		dest.writeString(canonicalPath);
		dest.writeParcelable(parent, flags);
		dest.writeLong(size);
		dest.writeLong(lastModified);
		Utils.parcelAttributeMap(attributeMap, dest);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GoogleDriveFile file = (GoogleDriveFile) o;
		return uri.equals(file.uri);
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
	public IFile getSyncBackup(Context context) {
		String syncBackupSuffix = context.getString(R.string.protection_suffix_sync);
		return new GoogleDriveFile(getParentFile(), getName() + syncBackupSuffix, false);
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
        return IFile.SEPARATOR + Clouds.GOOGLE_DRIVE.getInstance().getCloudType();
	}

	@Override
	public Clouds getCloud() {
		return Clouds.GOOGLE_DRIVE;
	}

	@Override
	public boolean isFromSameCloud(ICloudFile file) {
		return file.getCloud().equals(getCloud());
	}

	@Override
	public void setLastModified(long time) {
		lastModified = time;
	}

	@Override
	public boolean isReadOnly() {
        // False unless the attribute map holds isReadOnly set to true; a missing map or key means
        // writable.
        return attributeMap != null && attributeMap.containsKey("isReadOnly") &&
					   attributeMap.get("isReadOnly");
	}

	@Override
	public Map<String, Boolean> getAttributesMap() {
		// Keeps this name's entry from the parent folder's attribute store as the cached map,
		// which becomes null when the folder has no entry for it.
		final Map<String, Map<String, Boolean>> attributesMap = getFolderAttributesMap();
		return attributeMap = attributesMap.get(getName());
	}

	@Override
	public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
		return Utils.getAttributeMap(getParentFile());
	}

	@Override
	public void setAttributeMap(Map<String, Boolean> attributeMap) {
		this.attributeMap = attributeMap;
	}


	/**
	 * Update, delete, rename and by-id lookups need this to be true; exists() and upload() fall
	 * back to getFileRestored() when it is false.
	 */
	private boolean hasId() {
		return file != null && file.getId() != null;
	}

	@Override
	public void setDirectory(Boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
}
