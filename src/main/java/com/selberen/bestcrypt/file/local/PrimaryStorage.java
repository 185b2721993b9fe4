package com.selberen.bestcrypt.file.local;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.IOException;

public class PrimaryStorage {
	private static String dir_default;
	private static String dir_default_working;
	private static String dir_default_storage;
	private static String dir_default_sync;
	private static String dir_mirror_sync;
	private static JavaFile sApplicationDir;
	private static JavaFile sDefaultWorkingDir;
	private static JavaFile sDefaultStorageDir;
	private static JavaFile sDefaultSyncDir;
	private static JavaFile sMirrorSyncDir;

	/** Create working folder on primary storage if not created yet.
	 * @return True if working folder is created.
	 */
	public static boolean checkAndInit(Context context) {
		// Short-circuit: init runs only when a cached directory is null or missing on disk, so the
		// resource names are reloaded and every directory is checked again.
		return areDirsCreated() || init(context);
	}

	private static boolean init(Context context) {
		initDirsNames(context);
		return createDirs();
	}

	private static void initDirsNames(Context context) {
		dir_default = context.getString(R.string.dir_default);
		dir_default_working = context.getString(R.string.dir_default_working);
		dir_default_storage = context.getString(R.string.dir_default_storage);
		dir_default_sync = context.getString(R.string.dir_default_sync);
		dir_mirror_sync = context.getString(R.string.dir_mirror_sync);
	}

	/**
	 * Fills the cached directories and reports whether all of them exist; any exception is logged
	 * and reported as false.
	 */
	private static boolean createDirs() {
		try {
			// The application dir must be assigned first, because the other getters build on
			// sApplicationDir.
			boolean created = (sApplicationDir = getApplicationDir()).exists();
			// The single '&' evaluates every operand, so all four subfolders are assigned and
			// created even when an earlier one is missing. The mirror sync dir comes last because
			// it is built on the sync dir.
			created &= ((sApplicationDir == null) ||
					(( sDefaultWorkingDir = getDefaultWorkingDir()).exists() &
					(( sDefaultStorageDir = getDefaultStorageDir()).exists()) &
					(( sDefaultSyncDir = getDefaultSyncDir()).exists()) &
					(( sMirrorSyncDir = getMirrorSyncDir()).exists())));
			return created;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean areDirsCreated() {
		return (sApplicationDir != null && sApplicationDir.exists()) &&
		(sDefaultWorkingDir != null && sDefaultWorkingDir.exists()) &&
		(sDefaultStorageDir != null && sDefaultStorageDir.exists()) &&
		(sDefaultSyncDir != null && sDefaultSyncDir.exists()) &&
		(sMirrorSyncDir != null && sMirrorSyncDir.exists());
	}

	private static JavaFile getApplicationDir() {
		return getOrCreateDir(getPrimaryStorageRoot(), dir_default, sApplicationDir);
	}

	public static JavaFile getDefaultWorkingDir() {
		return getOrCreateDir(sApplicationDir, dir_default_working, sDefaultWorkingDir);
	}

	public static JavaFile getDefaultStorageDir() {
		return getOrCreateDir(sApplicationDir, dir_default_storage, sDefaultStorageDir);
	}

	public static JavaFile getDefaultSyncDir() {
		return getOrCreateDir(sApplicationDir, dir_default_sync, sDefaultSyncDir);
	}

	public static JavaFile getMirrorSyncDir() {
		return getOrCreateDir(getDefaultSyncDir(), dir_mirror_sync, sMirrorSyncDir);
	}

	/**
	 * Returns the cached dir when set, recreating it if it was deleted. Otherwise builds
	 * parent/name and creates it. Returns null when the parent is null or creation fails.
	 */
	private static JavaFile getOrCreateDir(JavaFile parentDir, String name, JavaFile defaultDir) {
		if(defaultDir == null) {
			if (parentDir == null) {return null;}
            JavaFile dir = new JavaFile(parentDir, name);
			if(!dir.exists()) {
				// mkdir is enough when the parent exists; otherwise mkdirs also creates the
				// missing parents.
				if (parentDir.exists()){
                    if(!dir.getMetaData().mkdir()) return null;
				}
				else {
                    if(!dir.getMetaData().mkdirs()) return null;
				}
			}
			return dir;
		}
		else {
			if (!defaultDir.exists() && !defaultDir.getMetaData().mkdirs()) return null;
			else return defaultDir;
		}
	}

	/** Check if working folder is empty.
	 * @return True if working folder is missing or empty.
	 */
	public static boolean isWorkingFolderEmpty() {
		IFile dir = getDefaultWorkingDir();
		// A missing working folder counts as empty.
		return dir == null || !dir.exists() || Utils.searchIn(dir, 100).isEmpty();
	}

	/** Check if uri contain path inside of application working dir.
	 * @return True if uri path contains working dir path and their lengths is different.
	 */
	public static boolean isInsideOfApplicationDir(Uri uri) {
		// sDefaultWorkingDir must be set by checkAndInit first. The match uses startsWith with a
		// trailing separator, so only paths below the working dir match. The length test excludes the
		// working dir itself: for working dir "/a/w", "/a/w" gives false and "/a/w/x" gives true.
		String uriPath = uri.getPath();
		return uriPath.startsWith(sDefaultWorkingDir.getAbsolutePath() + IFile.SEPARATOR) &&
				uriPath.length() > sDefaultWorkingDir.getAbsolutePath().length();
	}

	public static File getPrimaryStorage() {
		return Environment.getExternalStorageDirectory();
	}

	public static String getPrimaryStoragePath() {
		return getPrimaryStorage().getAbsolutePath();
	}

	public static JavaFile getPrimaryStorageRoot(){
		File file = getPrimaryStorage();
		// Returns null when external storage is absent, so callers must check for null.
		if (file.exists()) return new JavaFile(file);
		else return null;
	}
	public static File getAbsoluteRoot(){
		return new File(IFile.SEPARATOR);
	}

	/**
	 * Checks if user wants a folder that is acceptable for use
	 * @param folder folder to check
	 * @return true if the folder is within acceptable bounds, false otherwise.
	 */
	public static boolean isFolderAcceptable(IFile folder, Context context) {
		// The checks run in order and the first match wins. A null uri path skips the three
		// storage-prefix checks, but the cloud, share and content tests still apply.
		IFile primary = getPrimaryStorageRoot();
		if(primary != null && folder.getUri().getPath()!=null && folder.getUri().getPath().startsWith(primary.getAbsolutePath())) {
			return true;
		}
		else if(SecondaryCards.hasRemovableSdAccess() && folder.getUri().getPath()!=null &&
				folder.getUri().getPath().startsWith(SecondaryCards.getRemovableSd(context).getAbsolutePath())) {
			return true;
		}
		else if(SecondaryCards.hasUsbFlashAccess() && folder.getUri().getPath()!=null &&
				folder.getUri().getPath().startsWith(SecondaryCards.getUsbFlash(context).getAbsolutePath())) {
			return true;
		}
		else if(Clouds.hasCloudNature(folder.getUri())) {
			return true;
		}
		else if(Shares.hasShareNature(folder.getUri())) {
			return true;
		}
		else if("com.selberen.bestcrypt.nature.CONTENT_FILE".equals(folder.getUri().getQueryParameter("nature_parameter"))) {
			return true;
		}
		return false;
	}

	/** Check if user has root access on current device.
	 * @return True if root access is available and false otherwise.
	 */
	public static boolean isDeviceRooted() {
		// A randomly named file directly under the filesystem root can only be created with write
		// access to "/". Creation failing with IOException gives false.
		String path = IFile.SEPARATOR +Double.toString(Math.random());
		java.io.File file = new java.io.File(path);
		try {
			return file.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// Runs on every path, so the probe file never stays behind.
			if (file.exists()) file.delete();
		}
	}
}
