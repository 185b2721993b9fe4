/*
 * Represents one Dropbox entry, a file or a folder, behind the app's IFile and ICloudFile
 * interfaces, holding the Dropbox Metadata alongside a URI and a canonical path. Each remote
 * operation wraps SDK calls in a DropboxCommand passed to requestToDropbox, and hands results and
 * error text back through one-element arrays or atomics that are read once the call returns. The
 * metadata field is the shared state: server operations such as exists, copy, move, upload, mkdir
 * and createNewFile replace it with the entry the server returns, and most later requests need its
 * path display. Objects built from a URI or a name therefore start with template metadata, and
 * exists() or getFileRestored() loads the real entry. Uploads pick a single request or a resumable
 * chunked session by size and can be stopped through a shared Interruption; deletes and renames
 * also update local attribute maps and the SD-card mirror.
 */
package com.selberen.bestcrypt.file.dropbox;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxPathV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.SpaceUsage;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.cloud.DropboxCloud;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;

public class DropboxFile implements ICloudFile {
	/**
	 * Template values for metadata built before any server entry is known; a DEFAULT_SIZE of -1
	 * makes length() report an unknown size for such files.
	 */
	private static final String DEFAULT_ID = "templateId";
	private static final String DEFAULT_REV = "123456789";
	private static final Date DEFAULT_DATE = new Date(0);
	private static final long DEFAULT_SIZE = -1;
	
	/**
	 * Nature string passed to Utils.buildFromPath when the no-argument constructor builds the
	 * root's URI.
	 */
	public final static String NATURE = "com.selberen.bestcrypt.nature.cloud.DROPBOX_FILE";
	
	/**
	 * Rebuilds instances through the Parcel constructor, which reads fields in the order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

		@Override
		public IFile createFromParcel(Parcel source) {
			return new DropboxFile(source);
		}

		@Override
		public IFile[] newArray(int size) {
			return new DropboxFile[size];
		}
	};

	/*
	 * Fields set on DropboxFile creation:
	 * Metadata - the Dropbox entry
	 * Uri - the file's URI
	 * String - cached canonical path
	 */
	private Metadata metadata;

	private Uri uri; // Initialized on creation, not on demand
	private String canonicalPath; // Initialized on creation, not on demand

	private IFile parent; // Initialized on demand(getParentFile())

	protected Map<String, Boolean> attributeMap; // Local attributes of the file
	private Boolean isDirectory; // Initialized on creation, not on demand
	private long lastModified; // Initialized on creation, not on demand
	/**
	 * Cached byte count; a negative value means not yet known, and length() fills it lazily from
	 * FileMetadata.
	 */
	private long size;

	/**
	 * 1024 << 10 gives 1,048,576 bytes. This is the session chunk size, twice this is the
	 * threshold for a chunked upload, and openFile passes it to the transfer thread.
	 */
	private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 1024L << 10;
	/**
	 * Number of passes of the chunked-upload loop; each pass reopens the local stream and resumes
	 * at the counted offset.
	 */
	private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;
	/**
	 * Shared cancel flag: upload and openFile each install a fresh one, and cancelUpload sets
	 * whichever was installed last.
	 */
	private Interruption interruption;

	/**
	 * Builds the cloud root: a folder entry with an empty name and the id "root", which both
	 * listing methods map to the account root's empty path; it has no parent and no path display.
	 */
	public DropboxFile () {
		size = -1;
		lastModified = -1;
		metadata = FolderMetadata.newBuilder("", "root").build();
		parent = null;
		canonicalPath = IFile.SEPARATOR + DropboxCloud.CLOUD_TYPE;
		uri = Utils.buildFromPath(canonicalPath, NATURE);

		size = -1;
		lastModified = -1;
		isDirectory = true;
	}

	/**
	 * Builds an entry from a URI alone. A null directory flag leaves metadata null; otherwise
	 * template metadata named after the last URI segment stands until exists() or
	 * getFileRestored() fetches the real entry.
	 */
	public DropboxFile(Uri uri, Boolean directory) {

		size = DEFAULT_SIZE;
		lastModified = -1;

		this.uri = uri;
		String pathElement = uri.getLastPathSegment();
		if (directory != null) {
			if (directory) {
				metadata = getTemplateFolderMetadataBuilder(pathElement).build();
			} else {
				metadata = getTemplateFileMetadataBuilder(pathElement).build();
			}
		}

		// Resolving the parent walks the path over the network, and Android forbids network calls
		// on the main thread, so there the parent stays null and the canonical path comes straight
		// from the URI.
		parent = isOperatingOnUIThread() ? null : getParentFile();
		if (parent == null) {
			canonicalPath = uri.getPath();
		} else {
			canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + pathElement;
		}

		size = DEFAULT_SIZE;
		lastModified = -1;
		isDirectory = directory;
	}

	/**
	 * The directory flag is not parceled, so it stays null and isDirectory() falls back to the
	 * metadata type.
	 */
	public DropboxFile(Parcel parcel) {
		size = -1;
		lastModified = -1;
		metadata = ((DropboxEntryWrapper) parcel.readParcelable(DropboxEntryWrapper.class.getClassLoader())).getEntry();
		uri = parcel.readParcelable(Uri.class.getClassLoader());
		canonicalPath = parcel.readString();
		parent = parcel.readParcelable(IFile.class.getClassLoader());
		size = parcel.readLong();
		lastModified = parcel.readLong();
		attributeMap = Utils.unParcelAttributeMap(parcel);
	}
	
	/**
	 * Wraps a server entry under a known parent, whose absolute path prefixes the canonical path,
	 * so the parent must not be null. Callers pass folder or file entries, because the size line
	 * casts anything that is not a folder to FileMetadata.
	 */
	private DropboxFile (Metadata entry, IFile parentFile, Map<String, Boolean> attributes) {
		this.size = -1;
		this.lastModified = -1;

		this.metadata = entry;
		this.parent = parentFile;
		this.attributeMap = attributes;

		String childName = Utils.getLastPathElement(metadata.getName());

		canonicalPath = parent.getAbsolutePath() + IFile.SEPARATOR + childName;
		uri = FileFactory.getChildUri(parentFile, childName);
		size = (metadata instanceof FolderMetadata) ? -1 : ((FileMetadata) metadata).getSize();
		if (metadata instanceof FileMetadata) {
			FileMetadata fileMetadata = (FileMetadata) metadata;
			lastModified = fileMetadata.getClientModified() != null ? ((FileMetadata) metadata).getClientModified().getTime() : -1;
		} else {
			lastModified = -1;
		}
		// The flag is still null here, so this stores the entry's type as the directory flag.
		isDirectory = isDirectory();
	}

	/**
	 * Names a child of a cloud folder that may not exist yet. The folder must be an ICloudFile;
	 * its cloud path, the separator and the name form the template's path display, e.g. "/docs"
	 * and "a.txt" give "/docs/a.txt", which later requests target.
	 */
	public DropboxFile(IFile folder, String name, Boolean isDirectory) {

		size = -1;
		lastModified = -1;
		parent = folder;

		if (isDirectory != null) {
			if (isDirectory) {
				metadata = getTemplateFolderMetadataBuilder(name)
						.withPathDisplay(((ICloudFile) folder).getPathInCloud() + IFile.SEPARATOR + name)
						.build();
			} else {
				metadata = getTemplateFileMetadataBuilder(name)
						.withPathDisplay(((ICloudFile) folder).getPathInCloud() + IFile.SEPARATOR + name)
						.build();
			}
		}
		uri = FileFactory.getChildUri(folder, name);
		canonicalPath = folder.getAbsolutePath() + IFile.SEPARATOR + name;
		size = -1;
		lastModified = -1;
		this.isDirectory = isDirectory;
	}

	private boolean isOperatingOnUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Override
	public InputStream getInputStream(ContentResolver resolver) throws FileNotFoundException {
		// One-element arrays let the anonymous command return values; they are read right after
		// requestToDropbox returns, and a non-null errorMsg[0] means failure.
		final String[] errorMsg = new String[1];
		final InputStream[] stream = new InputStream[1];
		stream[0] = null;

		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {

				String pathInCloud = getPathInCloud();
				if (pathInCloud == null)
				{
					// Refreshes the metadata from the server before the type check below.
					loadFileMetadataIfExists();
				}

				if (metadata instanceof FileMetadata && pathInCloud != null) {
					DbxDownloader<FileMetadata> downloader = client.files().download(pathInCloud);
					stream[0] = downloader.getInputStream();
					// InputStreamWithSize takes an int size, so entries of Integer.MAX_VALUE bytes
					// or more are refused and the downloader is closed.
					if (((FileMetadata) metadata).getSize() >= Integer.MAX_VALUE) {
						errorMsg[0] = "File is too big to be downloaded!";
						downloader.close();
					}
				} else {
					errorMsg[0] = "File can't be downloaded!";
					return;
				}
			}
		}, errorMsg);
		InputStream result = null;
		if (errorMsg[0] == null) {
			// The cast to int stays in range because larger files set errorMsg above.
			result = new InputStreamWithSize(stream[0], (int) ((FileMetadata) metadata).getSize());
		}
		return result;
	}

	@Override
	public boolean upload(final IFile oldFile, final IProgressListener progressListener, final ContentResolver resolver) {
		final String[] errorMsg = new String[1];

		// A fresh interruption per upload, so cancelUpload reaches this transfer until an openFile
		// call replaces it.
		interruption = new Interruption();

		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				if (metadataHasPathDisplay()) {
					FileMetadata uploadedMetadata = uploadFile(client, oldFile, metadata.getPathDisplay(), progressListener, resolver);
					if (uploadedMetadata != null) {
						// Success needs the server's size to match the local length. On a mismatch
						// the remote file is deleted, the call fails and this metadata is left
						// unchanged.
						if (uploadedMetadata.getSize() == oldFile.length()) {
							metadata = uploadedMetadata;
						} else {
							errorMsg[0] = "File was not uploaded";
							client.files().delete(uploadedMetadata.getPathDisplay());
						}
					} else {
						errorMsg[0] = "File was not uploaded";
					}
				} else {
					errorMsg[0] = "File metadata is null";
				}
			}
		}, errorMsg);
		boolean result = true;
		if (errorMsg[0] != null) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns the server's entry for the uploaded file, or null on failure. The local metadata
	 * variable shadows the field, so the small-file branch reads this.metadata for the path and
	 * returns the upload result without setting the field.
	 */
	private FileMetadata uploadFile(DbxClientV2 dbxClient, IFile localFIle,
									String dropboxPath, IProgressListener progressListener,
									final ContentResolver resolver) {
		FileMetadata metadata = null;

		long size = localFIle.length();
		// Files above 2 MiB go through an upload session. For a 2.5 MiB file, start sends 1 MiB,
		// one append sends the next 1 MiB, and finish sends the last 0.5 MiB.
		if (size > 2 * CHUNKED_UPLOAD_CHUNK_SIZE) { // Chunked upload for larger files
			long uploaded = 0L;
			DbxException thrown = null;
			String sessionId = null;
			for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
				if (i > 0) {
					System.out.printf("Retrying chunked upload (%d / %d attempts)\n", i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS);
				}
				InputStream in = null;
				try {
					in = new InterruptibleInputStream(localFIle.getInputStream(resolver), interruption);
					in = new BufferedInputStream(in, 256 << 10); // 256 KiB buffer
					// Each attempt reopens the source and skips what has been counted as uploaded,
					// so a retry resumes at that offset instead of starting over.
					in.skip(uploaded);
					// The session is started once; later attempts keep appending to the same
					// session id.
					if (sessionId == null) {
						sessionId = dbxClient.files().uploadSessionStart()
								.uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE)
								.getSessionId();
						uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
						printProgress(uploaded, size);
						if (progressListener != null) {
							progressListener.onProgress(uploaded, size);
						}
					}
					UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);
					// Appends while more than one chunk remains, so the finish call gets at most 1
					// MiB; e.g. a 3 MiB file ends with a full 1 MiB finish.
					while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
						dbxClient.files().uploadSessionAppendV2(cursor)
								.uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE);
						uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
						printProgress(uploaded, size);
						if (progressListener != null) {
							progressListener.onProgress(uploaded, size);
						}
						// The cursor carries the new offset, which must match the server's byte
						// count for the next append.
						cursor = new UploadSessionCursor(sessionId, uploaded);
					}
					// As for small files, an existing file at dropboxPath is replaced.
					CommitInfo commitInfo = CommitInfo.newBuilder(dropboxPath)
							.withMode(exists() ? WriteMode.OVERWRITE : WriteMode.ADD)
							.withClientModified(new Date(localFIle.lastModified()))
							.build();
					// Commits the remaining bytes and the whole session at dropboxPath; the
					// exists() call in the commit info makes its own request and, when the entry
					// is found, refreshes the metadata field.
					FileMetadata metadata2 = dbxClient.files().uploadSessionFinish(cursor, commitInfo)
							.uploadAndFinish(in, size - uploaded);
					if (progressListener != null) {
						progressListener.onProgress(size, size);
					}
					if (metadata2 != null) {
						System.out.println(metadata2.toStringMultiline());
						return metadata2;
					}
					break;
				}
				catch (RetryException ex) {
					// Retryable server error: wait the server's backoff, stop if the thread was
					// interrupted meanwhile, otherwise retry from the same offset.
					thrown = ex;
					sleepQuietly(ex.getBackoffMillis());
					if (Thread.currentThread().isInterrupted()) {
						return null;
					}
					continue;
				}
				catch (NetworkIOException ex2) {
					// Network failure: retry at once from the last counted offset.
					thrown = ex2;
					continue;
				}
				catch (UploadSessionLookupErrorException ex3) {
					thrown = ex3;
					// The server reports the offset it actually holds; adopting it lets the next
					// attempt skip exactly those bytes. Any other lookup error ends the upload.
					if (ex3.errorValue.isIncorrectOffset()) {
						uploaded = ex3.errorValue.getIncorrectOffsetValue().getCorrectOffset();
						continue;
					}
					System.err.println("Error uploading to Dropbox: " + ex3.getMessage());
					return null;
				}
				catch (UploadSessionFinishErrorException ex4) {
					thrown = ex4;
					// Same offset correction for a failed finish, after which the loop runs
					// another attempt; any other finish error ends the upload.
					if (ex4.errorValue.isLookupFailed() && ex4.errorValue.getLookupFailedValue().isIncorrectOffset()) {
						uploaded = ex4.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
					}
					else {
						System.err.println("Error uploading to Dropbox: " + ex4.getMessage());
						return null;
					}
				}
				catch (DbxException ex5) {
					System.err.println("Error uploading to Dropbox: " + ex5.getMessage());
					return null;
				}
				catch (IOException ex6) {
					System.err.println("Error reading from file \"" + localFIle + "\": " + ex6.getMessage());
					return null;
				}
				finally {
					// Closes the stream opened by this attempt whether it succeeded, failed or
					// will be retried.
					IOUtils.closeQuietly(in);
				}
			}
			// Reached when the loop ends without a result; the method then returns null.
			System.err.println("Maxed out upload attempts to Dropbox. Most recent error: " + thrown.getMessage());
		} else {
			// Small files go up in one request; try-with-resources closes the source even when the
			// SDK throws.
			try (InputStream inputStream = new InterruptibleInputStream(localFIle.getInputStream(resolver), interruption)) {
				InputStream in = new BufferedInputStream(inputStream, 256 << 10); // 256 KiB buffer
				WriteMode writeMode = WriteMode.OVERWRITE;
				// Add a new file under an existing parent, otherwise overwrite
				if (exists() || parent == null) {
					writeMode = WriteMode.OVERWRITE;
				} else {
					writeMode = WriteMode.ADD;
				}
				// The target is the field's path display rather than dropboxPath; upload() passes
				// that same value.
				UploadBuilder uploadBuilder = dbxClient.files().uploadBuilder(this.metadata.getPathDisplay()).withMode(writeMode);
				if (uploadBuilder != null) {
					metadata = uploadBuilder.uploadAndFinish(in);
				}
			} catch (IOException e) {
				// Failures are only printed; metadata stays null, which upload() turns into a
				// failed result.
				e.printStackTrace();
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}
		return metadata;
	}

	/**
	 * Logs progress to standard output, e.g. 3,145,728 of 5,242,880 bytes prints 60.00%.
	 */
	private static void printProgress(final long  uploaded,
									  final long  size) {
		System.out.printf("Uploaded %12d / %12d bytes (%5.2f%%)\n",
				uploaded, size,
				100 * (uploaded / (double) size));
	}

	/**
	 * An interrupt during the backoff restores the thread's interrupt flag, so the caller can end
	 * just this upload.
	 */
	private static void sleepQuietly(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException ignored) {
			System.err.println("Error uploading to Dropbox: interrupted during backoff.");
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public boolean upload(IFile oldFile, ContentResolver resolver) {
		// Uploads without progress reports.
		return upload(oldFile, null, resolver);
	}

	@Override
	public void cancelUpload() {
		// Flags the current interruption so streams built with it see the cancel request; does
		// nothing before any upload or openFile.
		if (interruption != null) interruption.setInterrupted(true);
	}

	@Override
	public boolean copy(final ICloudFile oldFile) {
		// Server-side copy from the other file's cloud path to this file's path display. True only
		// when no error was set and the server returned the new entry, which then replaces this
		// metadata.
		final String[] errorMsg = new String[1];
		final Metadata[] entry = new Metadata[1];
		entry[0] = null;

		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				if (metadataHasPathDisplay()) {
					entry[0] = client.files()
							.copy(oldFile.getPathInCloud(), metadata.getPathDisplay());
					if (entry[0] != null) {
						metadata = entry[0];
					}
				}
				else
				{
					errorMsg[0] = "File metadata is null";
				}
			}
		}, errorMsg);
		boolean result = true;
		if (errorMsg[0] == null && entry[0] != null) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public String getPathInCloud() {
		// Removes the cloud root path prefix only. If the root path
		// is R, then R + "/docs/a.txt" becomes "/docs/a.txt".
		return Clouds.DROPBOX.getPathInCloud(canonicalPath);
	}

	@Override
	public String getName() {
		// The name comes from the URI, not the metadata, so it is available before any entry is
		// fetched.
		return uri.getLastPathSegment();
	}

	@Override
	public Boolean isDirectory() {
		// An explicit flag wins; a null flag falls back to whether the metadata is a folder entry,
		// which is false when there is no metadata.
		boolean result;
		if (isDirectory == null) {
			result = (metadata != null) && (metadata instanceof FolderMetadata);
		} else {
			result = isDirectory;
		}
		return result;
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
		// Depends only on the metadata type, so an object with null metadata is not a file.
		return (metadata != null) && (metadata instanceof FileMetadata);
	}

	@Override
	public long length() {
		// Computed lazily: folders and missing metadata cache 0, while a template file entry keeps
		// -1, so the lookup repeats on each call.
		if (size < 0) {
			if (metadata != null && metadata instanceof FileMetadata) {
				size = ((FileMetadata) metadata).getSize();
			} else {
				size = 0;
			}
		}
		return size;
	}

	@Override
	public long lastModified() {
		// Recomputed from the metadata on every call, so a value stored through setLastModified
		// lasts only until the next call here.
		if (metadata != null && metadata instanceof FileMetadata) {
			Date modified = ((FileMetadata) metadata).getClientModified();
			lastModified = modified != null ? modified.getTime() : -1;
		} else {
			lastModified = -1;
		}
		return lastModified;
	}

	@Override
	public IFile[] existsInLowerCase() {
		// Lists the parent's children through a SimpleFilter built from this name in lower case.
		// Returns null when there is no parent, the parent's entry has no id, or this entry has no
		// name; the parent must be a DropboxFile.
		IFile[] result = null;
		if (parent != null) {
			Metadata parentMeta = ((DropboxFile) parent).getMetaData();
			String parentId = null;
			if (parentMeta != null) {
				if (parentMeta instanceof FileMetadata) {
					parentId = ((FileMetadata) parentMeta).getId();
				} else if (parentMeta instanceof FolderMetadata) {
					parentId = ((FolderMetadata) parentMeta).getId();
				}
			}
			if (parentId != null) {
				if (metadata.getName() != null) {
					result = parent.listFiles(new SimpleFilter(metadata.getName().toLowerCase()));
				}
			}
		}
		return result;
	}

	@Override
	public boolean exists() {

		boolean result = false;

		// The root exists without a request.
		if (equals(Clouds.DROPBOX.getInstance().getRoot()))
			return true;

		final String[] errorMsg = new String[1];
		final Metadata[] entry = new Metadata[1];
		// The path display is preferred; the path derived from the canonical path is the fallback.
		String filepath = metadata == null ? null : metadata.getPathDisplay();
		if (filepath == null) {
			filepath = getPathInCloud();
		}
		
		if(filepath != null) {
			final String[] paths = new String[] {
					filepath
			};
			
			Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
				@Override
				public void execute(DbxClientV2 client) throws DbxException {
					entry[0] = client.files().getMetadata(paths[0]);
				}
			}, errorMsg);
		} else {
			errorMsg[0] = "File metadata is absent";
		}
		
		// The server's lower-case path must equal the requested path in lower case, e.g.
		// "/Docs/A.txt" matches "/docs/a.txt"; deleted entries count as absent.
		if (errorMsg[0] == null && (entry[0] != null) && entry[0].getPathLower().equals(filepath.toLowerCase())) {
			if (!(entry[0] instanceof DeletedMetadata)) {
				result = true;
			}
		}
		if (result) {
			// On success the server entry replaces the template; isDirectory() keeps a flag that
			// is already set and fills only a null one from the new entry type.
			metadata = entry[0];
			isDirectory = isDirectory();
		}
		return result;
	}

	@Override
	public DropboxFile loadFileMetadataIfExists() {
		// Refreshes metadata as a side effect of exists() and returns this; the boolean result is
		// dropped.
		exists();
		return this;
	}

	@Override
	public IFile[] listFiles() {
		final String[] errorMsg = new String[1];
		final AtomicReference<List<Metadata>> metaAtomic = new AtomicReference<List<Metadata>>();

		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				final List<Metadata> meta = new ArrayList<Metadata>();
				ListFolderResult result = null;
				// The root from the no-argument constructor has id "root" and no path display, so
				// it is listed by the empty path that names the account root.
				if (metadata instanceof FolderMetadata && ((FolderMetadata) metadata).getId().equals("root")) {
					result = client.files().listFolder("");
				} else if (metadataHasPathDisplay()) {
					result = client.files().listFolder(metadata.getPathDisplay());
				} else {
					errorMsg[0] = "File metadata is null";
				}
				if (result != null) {
					// Pages through the listing with the cursor until the server reports no more
					// entries, leaving deleted entries out.
					while (true) {
						for (Metadata child : result.getEntries()) {
							if (!(child instanceof DeletedMetadata)) {
								meta.add(child);
							}
						}
						if (!result.getHasMore()) {
							break;
						}
						result = client.files().listFolderContinue(result.getCursor());
					}
					metaAtomic.set(meta);
				}
			}
		}, errorMsg);
		DropboxFile[] result = null;
		if (errorMsg[0] == null && metaAtomic.get() != null ) {
			int size = metaAtomic.get().size();
			// An empty folder gives null, not an empty array.
			if (size > 0) {
				result = new DropboxFile[size];
				for (int i = 0; i < size; i++) {
					// Children carry this folder as parent and no attribute map.
					result[i] = new DropboxFile(metaAtomic.get().get(i), this, null);
				}
			}
		}
		return result;
	}

	@Override
	public IFile[] listFilesWithAttributes() {
		final String[] errorMsg = new String[1];
		final AtomicReference<List<Metadata>> metaAtomic = new AtomicReference<List<Metadata>>();

		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				final List<Metadata> meta = new ArrayList<Metadata>();
				ListFolderResult result = null;
				if (metadata instanceof FolderMetadata && ((FolderMetadata) metadata).getId().equals("root")) {
					result = client.files().listFolder("");
				} else if (metadataHasPathDisplay()) {
					result = client.files().listFolder(metadata.getPathDisplay());
				} else {
					errorMsg[0] = "File metadata is null";
				}
				if (result != null) {
					while (true) {
						for (Metadata child : result.getEntries()) {
							if (!(child instanceof DeletedMetadata)) {
								meta.add(child);
							}
						}
						if (!result.getHasMore()) {
							break;
						}
						result = client.files().listFolderContinue(result.getCursor());
					}
					metaAtomic.set(meta);
				}
			}
		}, errorMsg);
		DropboxFile[] result = null;
		if (errorMsg[0] == null && metaAtomic.get() != null ) {
			int size = metaAtomic.get().size();
			if (size > 0) {
				result = new DropboxFile[size];
				// This folder's attribute maps are keyed by child name; files get their own map
				// and folders get none.
				Map<String, Map<String, Boolean>> attrs = Utils.getAttributeMap(this);
				Metadata current;
				for (int i = 0; i < size; i++) {
					current = metaAtomic.get().get(i);
					if (current instanceof FolderMetadata)
						result[i] = new DropboxFile(metaAtomic.get().get(i), this, null);
					else if (current instanceof FileMetadata)
						result[i] = new DropboxFile(current, this, attrs.get(current.getName()));

				}
			}
		}
		return result;
	}

	@Override
	public IFile[] listFiles(IFilenameFilter filter) {
		IFile[] files = listFiles();
		IFile[] result = files;
		// The filter receives this folder and each child's name; a null filter or a null listing
		// returns the listing unchanged.
		if (filter != null && files != null) {
			List<IFile> list = new ArrayList<IFile>();
			for (IFile file : files) {
				if (filter.accept(this, file.getName())) {
					list.add(file);
				}
			}
			result = new IFile[list.size()];
			result = list.toArray(result);
		}
		return result;
	}

	@Override
	public String[] list(IFilenameFilter filter) {
		// Filters the names from list() the same way listFiles(filter) filters files.
		String[] names = list();
		String[] result = names;
		if (filter != null && names != null) {
			List<String> list = new ArrayList<String>();
			for (String name : names) {
				if (filter.accept(this, name)) {
					list.add(name);
				}
			}
			result = new String[list.size()];
			result = list.toArray(result);
		}
		return result;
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
	public String[] list() {
		// Names come from listFiles(), so an empty or failed listing gives null.
		String[] result = null;
		IFile[] files = listFiles();
		if (files != null && files.length > 0) {
			result = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				result[i] = files[i].getName();
			}
		}
		return result;
	}

	@Override
	public boolean delete() {
		// Also removes the SD-card mirror.
		return delete(true);
	}

	@Override
	public boolean delete(final boolean deleteMirror) {

		boolean result = true;
		// The type is read before the request because the file-only attribute step below depends
		// on it.
		final boolean logicFile = isFile();
		final String[] errorMsg = new String[1];

		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				if (metadataHasPathDisplay()) {
					client.files().delete(metadata.getPathDisplay());
				}
				else
				{
					errorMsg[0] = "File metadata is null";
				}
			}
		}, errorMsg);

		result= (errorMsg[0] == null);

		// Applies only to files that are not themselves attribute files; the cached map is dropped
		// once the stored attributes are updated.
		if (result && logicFile && !Utils.isAttribute(this)) {
			if (Utils.updateAttributesOnDelete(this, true)) {
				attributeMap = null;
			}
		}
		if (deleteMirror && result) {
			boolean mirrorResult = true;
			// A missing mirror counts as success, so synchronization info is still cleared; a
			// failed mirror delete makes the call return false even though the cloud entry is
			// gone.
			IFile jFile = JavaFile.getFileForMirrorOnSDCard(this);
			if (jFile.exists()) {
				mirrorResult = jFile.delete();
			}
			// Remove synchronization info
			if (mirrorResult) {
				CopyService.removeSynchronizationInfo(jFile);
			}
			result = mirrorResult;
		}
		return result;
	}

	/**
	 * The SD-card mirror, but only when it lies in a synchronized storage folder; null otherwise.
	 */
	private IFile getCloudStorageMirror() {
		IFile jFile = JavaFile.getFileForMirrorOnSDCard(this);
		if (Storages.isStorageFromSyncFolder(jFile)) {
			return jFile;
		} else {
			return null;
		}
	}

	@Override
	public IFile mkdir() {

		// Creates the folder at the path display. On success this object takes the new entry and a
		// separate DropboxFile under the same parent is returned, which needs parent to be set.
		final FolderMetadata[] metadataArray = new FolderMetadata[1];
		final String[] errorMsg = new String[1];
		
		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				if (metadataHasPathDisplay()) {
					metadataArray[0] = client.files().createFolder(metadata.getPathDisplay());
					if (metadataArray[0] != null) {
						metadata = metadataArray[0];
					}
				}
				else
				{
					errorMsg[0] = "File metadata is null";
				}
			}
		}, errorMsg);
		DropboxFile result = null;
		if (errorMsg[0] == null && metadataArray[0] != null) {
			result = new DropboxFile(metadataArray[0], parent, null);
		}
		return result;
	}

	@Override
	public boolean mkdirs() {
		boolean result = true;
		// Walks from the root and creates each missing level. Starting at index 1 skips the part
		// before the first separator: "/a/b" splits into "", "a", "b", and "a" is checked before
		// "a/b".
		String path = canonicalPath;
		String cloudPath = Clouds.DROPBOX.getInternalPath(path);
		String[] parts = cloudPath.split(SEPARATOR);
		IFile current = Clouds.DROPBOX.getInstance().getRoot();
		for (int i = 1; i < parts.length; i++) {
			current = new DropboxFile(current, parts[i], true);
			if (!current.exists()) {
				// The non-short-circuit & still calls mkdir on deeper levels after a failure,
				// while the result stays false.
				result = (result & (current.mkdir() != null));
			}
		}
		return result;
	}

	@Override
	public IFile getParentFile() {
		// Resolves the parent on first use through getFileRestored, which makes one request per
		// path level.
		if (parent == null) {
			getFileRestored();
		}
		return parent;
	}

	@Override
	public IFile getFileRestored() {
		// Restore the parent chain for the uri
		String uriPath = uri.getPath();
		// Splits the internal path and rebuilds each level from the root, fetching each level's
		// metadata so the chain holds real entries.
		String cloudInternalPath = Clouds.DROPBOX.getInternalPath(uriPath);
		String[] parts = cloudInternalPath.split(SEPARATOR);
		IFile tmp = Clouds.DROPBOX.getInstance().getRoot();

		for (int i = 1; i < parts.length; i++) {
			DropboxFile childFile = null;

			if (tmp == null) {
				break;
			}
			Boolean isDirectory = null;
			// Inner levels are folders; the last level takes this object's own type, or stays
			// unknown when it has no metadata.
			if (i < parts.length - 1) {
				isDirectory = true;
			} else {
				isDirectory = metadata == null ? null : isDirectory() && !isFile();
			}
			childFile = new DropboxFile(tmp, parts[i], isDirectory);
			childFile = childFile.loadFileMetadataIfExists();

			tmp = childFile;
			// A single-level path has the root as parent; this object takes the child's fetched
			// metadata, and the child is returned.
			if (parts.length == 2) {
				parent = Clouds.DROPBOX.getInstance().getRoot();
				if (tmp != null) {
					metadata = ((DropboxFile) tmp).getMetaData();
				} else {
					return null;
				}
				return tmp;
			}
			// The second-to-last level becomes this object's parent.
			if (i == (parts.length - 2)) {
				parent = tmp;
			}
		}
		// Copies the last level's metadata into this object; the value returned is that rebuilt
		// child, not this.
		if (tmp != null) {
			metadata = ((DropboxFile) tmp).getMetaData();
		} else {
			return null;
		}
		return tmp;
	}

	@Override
	public void restoreBooked(String path, boolean isDirectory) {

		// Attaches a path to the metadata without a request. Missing or unknown metadata becomes a
		// template named after the path's last element; a known entry without a path display is
		// rebuilt with the path when the requested kind matches its type; any other case is left
		// alone.
		Metadata metadata = this.metadata;

		if (metadata == null || !(metadata instanceof FolderMetadata || metadata instanceof FileMetadata || metadata instanceof DeletedMetadata)) {
			String name = DbxPathV2.getName(path);

			if (isDirectory) {
				this.metadata = getTemplateFolderMetadataBuilder(name).withPathDisplay(path).build();
			} else {
				this.metadata = getTemplateFileMetadataBuilder(name).withPathDisplay(path).build();
			}
		} else if (metadata.getPathDisplay() == null) {
			if (isDirectory && metadata instanceof FolderMetadata) {
				FolderMetadata old = (FolderMetadata) metadata;
				this.metadata = FolderMetadata.newBuilder(old.getName(), old.getId())
						.withPathDisplay(path)
						.withParentSharedFolderId(old.getParentSharedFolderId())
						.withSharedFolderId(old.getSharedFolderId())
						.withSharingInfo(old.getSharingInfo())
						.withPropertyGroups(old.getPropertyGroups())
						.build();
			} else if (!isDirectory && metadata instanceof FileMetadata) {
				FileMetadata old = (FileMetadata) metadata;
				// DEFAULT_REV is used when the old entry has no revision.
				this.metadata = FileMetadata.newBuilder(old.getName(), old.getId(), old.getClientModified(), old.getServerModified(), old.getRev() != null ? old.getRev() : DEFAULT_REV, old.getSize())
						.withPathDisplay(path)
						.withParentSharedFolderId(old.getParentSharedFolderId())
						.withMediaInfo(old.getMediaInfo())
						.withSharingInfo(old.getSharingInfo())
						.withPropertyGroups(old.getPropertyGroups())
						.withHasExplicitSharedMembers(old.getHasExplicitSharedMembers())
						.withContentHash(old.getContentHash())
						.build();
			}
		}
	}

	@Override
	public String getDownloadUrl() {
		// The download URL and the id are both the Dropbox path display, and null without
		// metadata.
		return metadata == null ? null : metadata.getPathDisplay();
	}

	@Override
	public String getId() {
		return metadata == null ? null : metadata.getPathDisplay();
	}

	@Override
	public boolean isDeleted() {
		// True only for an entry the server reported as deleted.
		return metadata != null && metadata instanceof DeletedMetadata;
	}

	@Override
	public void setCanonicalPath(String path) {
		// getPathInCloud derives the cloud path from this value, so a change here affects requests
		// that fall back to it.
		canonicalPath = path;
	}

	@Override
	public void setUri(Uri uri) {
		this.uri = uri;
	}

	@Override
	public boolean renameTo(IFile destination) {
		// Also renames the SD-card mirror.
		return renameTo(destination, true);
	}

	@Override
	public boolean renameTo(final IFile destination, boolean renameMirror) {

		// The old name and parent are captured first because the attribute update after the move
		// needs the old location.
		String oldName = getName();
		IFile oldParent = getParentFile();

		IFile oldJavaFile = null;
		if (renameMirror) {
			oldJavaFile = JavaFile.getFileForMirrorOnSDCard(this);
		}
		final Metadata[] metadataArray = new Metadata[1];
		final String[] errorMsg = new String[1];
		
		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				if (metadataHasPathDisplay()) {
					ICloudFile destinationFile = (ICloudFile) destination;
					// Server-side move to the destination's cloud path, so the destination must be
					// an ICloudFile; only the metadata takes the new entry.
					metadataArray[0] = client.files().move(metadata.getPathDisplay(), destinationFile.getPathInCloud());
					if (metadataArray[0] != null) {
						metadata = metadataArray[0];
					}
				}
				else {
					errorMsg[0] = "File metadata isnull!";
				}
			}
		}, errorMsg);
		boolean result;
		result = errorMsg[0] == null && metadataArray[0] != null;
		// Attributes are moved only for files, and the cached map is replaced only when the update
		// returns one.
		if (result && !isDirectory()) {
			Map<String, Boolean> attributes = Utils.updateAttributesOnRename(oldName, oldParent, destination, true);
			if (attributes != null) {
				attributeMap = attributes;
			}
		}
		// The mirror follows only when it lies in a synchronized storage folder.
		if (result && oldJavaFile != null &&
				Storages.isStorageFromSyncFolder(oldJavaFile)) {
			oldJavaFile.renameTo(JavaFile.getFileForMirrorOnSDCard(destination));
		}
		return result;
	}

	@Override
	public long getUsableSpace() {
		final String[] errorMsg = new String[1];
		// Starts at -1, which is returned when the command sets no value. Otherwise the result is
		// the individual allocation minus the used bytes, e.g. 2,147,483,648 allocated and
		// 1,000,000,000 used give 1,147,483,648.
		final AtomicLong resultAtomic = new AtomicLong(-1);
		
		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				SpaceUsage spaceUsage = client.users().getSpaceUsage();
				long total = spaceUsage.getUsed();
				long totalAllocated = spaceUsage.getAllocation().getIndividualValue().getAllocated();
				resultAtomic.set(totalAllocated - total);
			}
		}, errorMsg);

		return resultAtomic.longValue();
	}

	@Override
	public IFile createNewFile() {
		final FileMetadata[] metadataArray = new FileMetadata[1];
		final String[] errorMsg = new String[1];
		Clouds.DROPBOX.getDropbox().requestToDropbox(new DropboxCommand() {
			@Override
			public void execute(DbxClientV2 client) throws DbxException {
				if (metadataHasPathDisplay()) {

					// Uploads a zero-byte stream to the path display to create an empty file. The
					// returned entry replaces this metadata, and a separate object under the same
					// parent is returned.
					try(ByteArrayInputStream in = new ByteArrayInputStream(new byte[0])) {
						metadataArray[0] = client.files().upload(metadata.getPathDisplay())
								.uploadAndFinish(in);
						if (metadataArray[0] != null) {
							metadata = metadataArray[0];
						}
					} catch (IOException e) {
						// A stream error is recorded as the error message, so the method returns
						// null.
						errorMsg[0] = e.getMessage();
						e.printStackTrace();
					}
				}
				else {
					errorMsg[0] = "File metadata isnull!";
				}
			}
		}, errorMsg);
		DropboxFile result = null;
		if (errorMsg[0] == null && metadataArray[0] != null) {
			result = new DropboxFile(metadataArray[0], parent, null);
		}
		return result;
	}

	@Override
	public SeekableByteChannel getChannel(ContentResolver resolver) {
		// Channel creation is delegated to the Dropbox cloud object for this file.
		return Clouds.DROPBOX.getDropbox().getChannel(this);
	}

	@Override
	public OutputStream getOutputStream(ContentResolver resolver) throws FileNotFoundException {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(String mode, ContentResolver resolver) throws FileNotFoundException {
		ParcelFileDescriptor result = null;
		ParcelFileDescriptor[] pipe = null;
		try {
			// Returns the read end of a pipe. A TransferThreadMod is started with this file, the
			// write end, the chunk size as an int and a fresh interruption; AutoCloseOutputStream
			// closes the write descriptor when the stream is closed. The mode argument is not
			// used.
			pipe = ParcelFileDescriptor.createPipe();
			ParcelFileDescriptor.AutoCloseOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
			interruption = new Interruption();
			// Start the transfer thread
			new TransferThreadMod(this, resolver, out, (int) CHUNKED_UPLOAD_CHUNK_SIZE, interruption).start();
			result = pipe[0];
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
			// A pipe failure is logged and reported as FileNotFoundException, the only checked
			// exception this method declares.
			throw new FileNotFoundException("Could not open pipe for: "
					+ uri.toString());
		}
		return result;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean isRead() {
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
	public boolean setWritable(boolean _enable) {
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Metadata getMetaData()
	{
		return metadata;
	};


	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order must match the Parcel constructor: metadata wrapper, URI, canonical path,
		// parent, size, last-modified, attributes. The directory flag and the interruption are not
		// written.
		parcel.writeParcelable(new DropboxEntryWrapper(metadata), flags);
		parcel.writeParcelable(uri, flags);
		parcel.writeString(canonicalPath);
		parcel.writeParcelable(parent, flags);
		parcel.writeLong(size);
		parcel.writeLong(lastModified);
		Utils.parcelAttributeMap(attributeMap, parcel);
	}

	@Override
	public boolean equals(Object other) {
		// Equality rests on the URI only, as do hashCode and compareTo, so two objects with
		// different metadata but the same URI are equal.
		boolean result = other == this;
		if (!result && other instanceof DropboxFile) {
			DropboxFile file = (DropboxFile) other;
			result = uri.equals(file.getUri());
		}
		return result;
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public int compareTo(IFile another) {
		return getUri().compareTo(another.getUri());
	}

	@Override
	public String toString() {
		return uri.getPath();
	}

	@Override
	public IFile getSyncBackup(Context context) {
		// A sibling file named this file's name plus the sync protection suffix from resources; it
		// need not exist yet.
		String backupSuffix = context.getString(R.string.protection_suffix_sync);
		return new DropboxFile(getParentFile(), getName()
				+ backupSuffix, false);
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
		// The separator followed by the Dropbox cloud's type.
		return SEPARATOR + Clouds.DROPBOX.getInstance().getCloudType();
	}

	@Override
	public Clouds getCloud() {
		return Clouds.DROPBOX;
	}

	@Override
	public boolean isFromSameCloud(ICloudFile file) {
		// Compares the cloud enums of both files.
		return file.getCloud().equals(getCloud());
	}

	@Override
	public void setLastModified(long time) {
		lastModified = time;
	}

	@Override
	public boolean isReadOnly() {
		boolean result = false;

		// Read from the local attribute map; a missing map or key means the file is not read-only.
		if (attributeMap != null && attributeMap.containsKey("isReadOnly")) {
			Boolean attr = attributeMap.get("isReadOnly");
			result = attr.booleanValue();
		}
		return result;
	}

	@Override
	public Map<String, Boolean> getAttributesMap() {
		// Replaces the cached map with the parent folder's entry for this name, so it becomes null
		// when the folder holds none.
		attributeMap = getFolderAttributesMap().get(getName());
		return attributeMap;
	}

	@Override
	public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
		// Getting the parent may trigger getFileRestored requests.
		return Utils.getAttributeMap(getParentFile());
	}

	@Override
	public void setDirectory(Boolean isDirectory)
	{
		this.isDirectory = isDirectory;
	};

	@Override
	public void setAttributeMap(Map<String, Boolean> attrs) {
		attributeMap = attrs;
	}

	private FileMetadata.Builder getTemplateFileMetadataBuilder (String name) {
		// Template builders filled with the DEFAULT_ values; callers add a path display when one
		// is known.
		return FileMetadata.newBuilder(name, DEFAULT_ID, DEFAULT_DATE, DEFAULT_DATE, DEFAULT_REV, DEFAULT_SIZE);
	}

	private FolderMetadata.Builder getTemplateFolderMetadataBuilder (String name) {
		return FolderMetadata.newBuilder(name, DEFAULT_ID);
	}

	private boolean metadataHasPathDisplay () {
		// Gate for requests that address the entry by path: false without metadata or without a
		// path display, as with the root and URI-built templates.
		return metadata != null && metadata.getPathDisplay() != null;
	}
}
