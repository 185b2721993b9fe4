/*
 * Builds IFile objects from uris or from parent-child pairs, and keeps a static cache of built
 * files keyed by uri. Every path runs through one of the two create methods. A uri inside an
 * opened storage yields a NativeFile, or the storage root when that is requested; any other uri is
 * dispatched on its nature query parameter to a local, content, cloud, removable or share
 * implementation. The instance methods check the cache first and finish by calling
 * loadFileMetadataIfExists on a new file, while getFile and getDirectory skip both steps.
 */
package com.selberen.bestcrypt.file;

import android.content.ContentResolver;
import android.net.Uri;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.box.BoxFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.content.ContentFile;
import com.selberen.bestcrypt.file.dropbox.DropboxFile;
import com.selberen.bestcrypt.file.googledrive.GoogleDriveFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.onedrive.OneDriveFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class FileFactory {

	/**
	 * Static, so an entry put here is seen by every instance lookup in the process until
	 * removeMetadata takes it out.
	 */
	private static Map<Uri, IFile> fileMap = new HashMap<Uri, IFile>();

	/**
	 * Keys the entry by the file's own uri, so later lookups must pass an equal Uri to hit it.
	 */
	public static void putMetadata(IFile file) {
		fileMap.put(file.getUri(), file);
	}

	public static void putMetadata(Uri uri, IFile file) {
		fileMap.put(uri, file);
	}

	public static IFile removeMetadata(Uri uri) {
		return fileMap.remove(uri);
	}

	public static IFile getMetadata(Uri uri) {
		return fileMap.get(uri);
	}

	/**
	 * Passes null as the directory flag, leaving the implementation to work out the kind; the
	 * result is whatever loadFileMetadataIfExists returns, which need not be rootFile itself.
	 */
	public static IFile instance(Uri uri, ContentResolver resolver) {
		if (fileMap.containsKey(uri)) {
			return fileMap.get(uri);
		}
		IFile rootFile = create(uri, null, false, resolver);
		if (rootFile == null) {
			return null;
		}
		return rootFile.loadFileMetadataIfExists();
	}
	
	/**
	 * Unlike the other uri lookups, this refuses cloud and share files that are not the root of
	 * their cloud or share, returning null for any deeper path; a cached entry is returned without
	 * this check.
	 */
	public static IFile instance(Uri uri, boolean directoryAttribute, ContentResolver resolver) {
		if (fileMap.containsKey(uri)) {
			return fileMap.get(uri);
		}
		IFile rootFile = create(uri, directoryAttribute, false, resolver);
		if (rootFile == null || (rootFile instanceof ICloudFile && !Clouds.isCloudRoot(rootFile)) ||
				(rootFile instanceof ShareFile && !Shares.getInstance().isShareRoot(rootFile))) {
			return null;
		}
		return rootFile.loadFileMetadataIfExists();
	}
	
	public static IFile instanceForceCloud(Uri uri, ContentResolver resolver) {
		if (fileMap.containsKey(uri)) {
			return fileMap.get(uri);
		}
		IFile rootFile = create(uri, null, false, resolver);
		if (rootFile == null) {
			return null;
		}
		return rootFile.loadFileMetadataIfExists();
	}

	public static IFile getFile(Uri uri, ContentResolver resolver) {
		return create(uri, false, false, resolver);
	}

	public static IFile getDirectory(Uri uri, ContentResolver resolver) {
		return create(uri, true, false, resolver);
	}

	/**
	 * Takes the cached entry out of the map instead of only reading it, so a second call for the
	 * same child builds and loads a new object.
	 */
	public static IFile instance(IFile parent, String child, boolean isDirectory) {
		IFile file = removeMetadata(getChildUri(parent, child));
		if (file != null) {
			return file;
		}
		return create(parent, child, isDirectory, false).loadFileMetadataIfExists();
	}
	
	public static IFile getFile(IFile parent, String child) {
		return create(parent, child, false, false);
	}

	public static IFile getDirectory(IFile parent, String child) {
		return create(parent, child, true, false);
	}

	/**
	 * Builds a sibling under the same parent with the new name, keeping the old file's directory
	 * flag.
	 */
	public static IFile getInstanceRenamed(IFile file, String newName) {
		return create(file.getParentFile(), newName, file.isDirectory(), false);
	}
	
	/**
	 * Passes openStorageOnly as true, so when the child uri is an opened storage the storage root
	 * file is returned instead of a plain directory.
	 */
	public static IFile getDirectoryForcedNative(IFile parent, Uri child) {
		return create(parent, Utils.getLastPathSegment(child), true, true);
	}

	/**
	 * Rebuilds the uri from only its scheme, authority, path and nature parameter before any
	 * storage or nature check runs.
	 */
	private static Uri fixSlashes(Uri uri) {
		return Utils.buildUri(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQueryParameter(IFile.NATURE_PARAMETER));
	}

	/**
	 * The child takes its parent's nature, but only when the parent object is of the matching
	 * class; a mismatch, a missing nature, or an unknown nature without share nature yields null.
	 */
	private static IFile getFileByNature(IFile parent, String child, Boolean isDirectory) {
		Uri uri = parent.getUri();
		if (uri.getQueryParameter(IFile.NATURE_PARAMETER) == null) {
			return null;
		}
		switch (uri.getQueryParameter(IFile.NATURE_PARAMETER)) {
		case "com.selberen.bestcrypt.nature.JAVA_FILE":
			if (parent instanceof JavaFile) {
				return new JavaFile(parent, child);
			}
			break;
		case "com.selberen.bestcrypt.nature.cloud.DROPBOX_FILE":
			if (parent instanceof DropboxFile) {
				return new DropboxFile(parent, child, isDirectory);
			}
			break;
		case "com.selberen.bestcrypt.nature.cloud.GOOGLE_DRIVE_FILE":
			if (parent instanceof GoogleDriveFile) {
				return new GoogleDriveFile(parent, child, isDirectory);
			}
			break;
		case "com.selberen.bestcrypt.nature.cloud.BOX_FILE":
			if (parent instanceof BoxFile) {
				return new BoxFile(parent, child, isDirectory);
			}
			break;
		case "com.selberen.bestcrypt.nature.cloud.ONE_DRIVE_FILE":
			if (parent instanceof OneDriveFile) {
				return new OneDriveFile(parent, child, isDirectory);
			}
			break;
		case "com.selberen.bestcrypt.nature.saf.SD_FILE":
			if (parent instanceof SafFileSd) {
				return new SafFileSd(parent, child, isDirectory);
			}
			break;
		case "com.selberen.bestcrypt.nature.saf.USB_FILE":
			if (parent instanceof SafFileUsb) {
				return new SafFileUsb(parent, child, isDirectory);
			}
			break;
		default:
			if (Shares.hasShareNature(uri) && parent instanceof ShareFile) {
				return new ShareFile(parent, child, isDirectory);
			}
		}
		return null;
	}

	/**
	 * A uri without a nature gets one from restoreNature; if no nature can be found, the result is
	 * null.
	 */
	private static IFile getFileByNature(Uri uri, Boolean isDirectory, ContentResolver resolver) {
		String authority = uri.getQueryParameter(IFile.NATURE_PARAMETER);
		if (authority == null) {
			Uri restored = restoreNature(uri);
			if (restored != null) {
				uri = restored;
				authority = uri.getQueryParameter(IFile.NATURE_PARAMETER);
			}
		}
		if (authority == null) {
			return null;
		}
		switch (authority) {
			case "com.selberen.bestcrypt.nature.JAVA_FILE":
				return new JavaFile(uri);
			case "com.selberen.bestcrypt.nature.CONTENT_FILE":
				// Content uris under this authority are not wrapped in a ContentFile; the method
				// returns null for them.
				if ("com.selberen.bestcrypt.filemanager".equals(uri.getAuthority())) {
					return null;
				}
				return new ContentFile(uri, resolver);
			case "com.selberen.bestcrypt.nature.cloud.DROPBOX_FILE":
				return new DropboxFile(uri, isDirectory);
			case "com.selberen.bestcrypt.nature.cloud.GOOGLE_DRIVE_FILE":
				return new GoogleDriveFile(uri, isDirectory);
			case "com.selberen.bestcrypt.nature.cloud.BOX_FILE":
				return new BoxFile(uri, isDirectory);
			case "com.selberen.bestcrypt.nature.cloud.ONE_DRIVE_FILE":
				return new OneDriveFile(uri, isDirectory);
			case "com.selberen.bestcrypt.nature.saf.SD_FILE":
				return new SafFileSd(uri);
			case "com.selberen.bestcrypt.nature.saf.USB_FILE":
				return new SafFileUsb(uri);
			default:
				if (Shares.hasShareNature(uri)) {
					return new ShareFile(uri, isDirectory);
				}
				return null;
		}
	}

	// Guesses the nature of a uri that has none from its path
	private static Uri restoreNature(Uri uri) {
		// Any path under primary storage, and any path at all before Lollipop, is treated as a
		// local java file.
		if (uri.getPath().startsWith(PrimaryStorage.getPrimaryStoragePath()) || !SecondaryCards.isLollipopAndHigher()) {
			return Utils.buildFromUri(uri, "com.selberen.bestcrypt.nature.JAVA_FILE");
		}
		IFile rootSd = SecondaryCards.getRemovableSd(AppContext.getContext());
		if (rootSd != null && rootSd.exists()) {
			String rootSdPath = IFile.SEPARATOR + rootSd.getName();
			String uriPath = uri.getPath();
			// Example: the path /storage/ABCD-1234/docs/a.txt with a card named ABCD-1234 matches
			// and is cut to /ABCD-1234/docs/a.txt, which starts at the card's own segment.
			if (uriPath.contains(rootSdPath)) {
				return Utils.buildFromPath(uriPath.substring(uriPath.indexOf(rootSdPath)), "com.selberen.bestcrypt.nature.saf.SD_FILE");
			}
		}
		IFile usb = SecondaryCards.getUsbFlash(AppContext.getContext());
		if (usb != null && usb.exists()) {
			String usbPath = IFile.SEPARATOR + usb.getName();
			String uriPath = uri.getPath();
			// The USB drive is tried the same way, but only after the card, so a path that matches
			// both is treated as SD.
			if (uriPath.contains(usbPath)) {
				return Utils.buildFromPath(uriPath.substring(uriPath.indexOf(usbPath)), "com.selberen.bestcrypt.nature.saf.USB_FILE");
			}
		}
		return null;
	}

	/**
	 * The order matters: opened-storage roots come first when asked for, then anything inside a
	 * storage becomes a NativeFile, and only then does nature dispatch run; with openStorageOnly
	 * set but the uri not an open storage, the inside-storage check still applies.
	 */
	public static IFile create(Uri uri, Boolean isDirectory, boolean openStorageOnly, ContentResolver resolver) {
		uri = fixSlashes(uri);
		if (openStorageOnly && Storages.isFileOpenStorage(uri)) {
			return Storages.getRootStorageFile(uri);
		} else if (Storages.isInsideOfStorage(uri)) {
			return new NativeFile(uri);
		}
		return getFileByNature(uri, isDirectory, resolver);
	}

	/**
	 * Mirrors the uri variant, but builds children through parent-based constructors and checks
	 * the child uri that getChildUri computes.
	 */
	private static IFile create(IFile parent, String child, Boolean isDirectory, boolean openStorageOnly) {
		Uri uri = getChildUri(parent, child);
		if (openStorageOnly && Storages.isFileOpenStorage(uri)) {
			return Storages.getRootStorageFile(uri);
		} else if (Storages.isInsideOfStorage(uri)) {
			return new NativeFile(parent, child);
		}
		return getFileByNature(parent, child, isDirectory);
	}

	/**
	 * Strips one leading separator and percent-encodes the rest, so any further slashes stay
	 * inside a single segment; for example, parent .../Docs and child /a b.txt give
	 * .../Docs/a%20b.txt.
	 */
	public static Uri getChildUri(IFile parent, String child) {
		if (child != null && child.startsWith(IFile.SEPARATOR)) {
			child = child.substring(1);
		}
		return Uri.withAppendedPath(parent.getUri(), Uri.encode(child));
	}
}
