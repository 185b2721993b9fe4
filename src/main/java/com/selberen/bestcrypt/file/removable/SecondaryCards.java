/*
 * Finds removable SD card and USB flash storage and manages the app's access to them. On Lollipop
 * and higher, an SD card is detected from the app's external cache directories. Below that, the
 * output of the `mount` command is parsed and the single remaining mount point is taken. The IFile
 * getters choose a source by API level. From R they use FileUtils; from Lollipop they build
 * SAF-backed folders recorded by OptionsActivity; earlier they wrap a plain path stored by
 * OptionsFragment in a JavaFile. clearAssignedPermissions closes storages opened under each
 * registered volume, broadcasts that the volume became inaccessible, clears the stored names and
 * then rescans for storages.
 */
package com.selberen.bestcrypt.file.removable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.provider.DocumentFile;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.activity.OptionsActivity;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SecondaryCards {

	/**
	 * Always returns false, so callers take their KitKat-and-later branches.
	 */
	public static boolean isPreKitkat() {
		return false;
	}

	public static boolean isNougatMR1AndLower() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
	}

	public static boolean isMarshmallowAndHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isLollipopAndHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isRemovableSdFound() {
		// On Lollipop and higher this only counts cache directories and has no side effect. The
		// older branch also saves the found path and volume name to preferences.
		return isLollipopAndHigher() ? isRemovableSdCardPossibleByApi() : isRemovableSdFoundByHack();
	}

	private static boolean isRemovableSdCardPossibleByApi() {
		// ContextCompat returns one cache directory per mounted external volume with the primary
		// one first, so a second entry means a secondary volume is present.
		File[] files = ContextCompat.getExternalCacheDirs(AppContext.getContext());
		return files.length > 1;
	}

	/**
	 * Tries the cache-directory method first and parses `mount` output only when that gives null.
	 * In both cases a path is returned only when exactly one candidate survives filtering;
	 * otherwise the result is null.
	 */
	public static String getRemovableSdCardPath() {
		String path = null;
		if ((path = getRemovableSdCardPathByApi()) == null) {

			Set<String> storages = new HashSet<>();
			Process process = null;
			try {
				process = Runtime.getRuntime().exec("mount");
				InputStream inputStream = process.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				// Lines mentioning secure, asec or firmware are dropped. For a line with fat or
				// fuse, the second whitespace-separated field, the mount point, is kept; for
				// example "/dev/x /storage/sdcard1 vfat rw" adds "/storage/sdcard1".
				while ((line = bufferedReader.readLine()) != null) {
					System.out.println(line);
					if (line.contains("secure")) continue;
					if (line.contains("asec")) continue;
					if (line.contains("firmware")) continue;
					if (line.contains("fat")) {
						String[] parts = line.split("\\s");
						if (parts.length>1) {
							storages.add(parts[1]);
						}
					} else if (line.contains("fuse")) {
						String[] parts = line.split("\\s");
						if (parts.length>1) {
							storages.add(parts[1]);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (process != null) {
					process.destroy();
				}
			}

			// The primary external storage is also mounted via fuse, so it is removed here to keep
			// it from counting as removable.
			storages.remove(Environment.getExternalStorageDirectory().getAbsolutePath());

			if (!storages.isEmpty()) {
				//keep only existing paths outside of emulated storage whose last element mentions neither usb nor otg
				for (Iterator<String> iterator = storages.iterator(); iterator.hasNext(); ) {
					String path1 = iterator.next();
					String last = Utils.getLastPathElement(path1);
					// A path survives only if its last element mentions neither "usb" nor "otg",
					// it exists on disk, and it is not under "/emulated"; this separates an SD
					// card from USB sticks and emulated storage.
					if (!last.contains("usb") && !last.contains("otg") && new File(path1).exists() && !path1.contains("/emulated")) {
						continue;
					} else {
						iterator.remove();
					}
				}
			}
			// No candidates, or several, leave path null because the card cannot be picked
			// unambiguously.
			if (storages.size() == 1) {
				path = storages.iterator().next();
			}

		}
		return path;
	}

	public static void clearAssignedPermissions(Context context) {
		// The USB volume and the SD volume are each handled the same way, and only when a volume
		// name is stored for it.
		String usbName = OptionsActivity.getUsbFlashVolumeName(context);
		if (usbName != null) {
			IFile usb = SecondaryCards.getUsbFlash(context);
			// Open storages inside the volume are closed before the volume is reported
			// inaccessible.
			Storages.closeStorages(Storages.getOpenStoragesInsideOfFolder(usb), context);

			// From Tiramisu the notice goes through LocalBroadcastManager inside the process;
			// earlier versions send a sticky broadcast restricted to this package.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE").setPackage(context.getPackageName()).putExtra("VOLUME_NAME_USB", usbName));
			} else {
				context.sendStickyBroadcast(new Intent("com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE").setPackage(context.getPackageName()).putExtra("VOLUME_NAME_USB", usbName));
			}
		}
		// The stored name is cleared even when none was set.
		OptionsActivity.clearUsbFlashVolumeName(context);

		String sdName = OptionsActivity.getRemovableSdVolumeName(context);
		if (sdName != null) {
			IFile removableSd = SecondaryCards.getRemovableSd(context);
			Storages.closeStorages(Storages.getOpenStoragesInsideOfFolder(removableSd), context);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE").setPackage(context.getPackageName()).putExtra("VOLUME_NAME_SD", sdName));
			} else {
				context.sendStickyBroadcast(new Intent("com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE").setPackage(context.getPackageName()).putExtra("VOLUME_NAME_SD", sdName));
			}
		}
		OptionsActivity.clearRemovableSdVolumeName(context);

		// Rescans storages only after both volume names are cleared, so the removed volumes are
		// not picked up again.
		Storages.findExistingStorages();
	}

	public static void revokeRemovableSdPermission(Context context) {
		// Returns early when getRemovableSd resolves to null. Otherwise it releases the write
		// grant of each persisted tree URI whose document name equals the stored SD volume name.
		if (!hasRemovableSdAccess()) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String volume = prefs.getString("VOLUME_NAME_SD", null);
		List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
		for (UriPermission permission : permissions) {
			DocumentFile file = DocumentFile.fromTreeUri(context, permission.getUri());
			if (volume.equals(file.getName())) {
				context.getContentResolver().releasePersistableUriPermission(permission.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
	}

	public static boolean hasPermissionsAssigned(Context context) {
		// True when any persisted URI grant exists, whichever volume it belongs to.
		boolean has = true;
		List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();
		if (persistedPermissions.isEmpty()) {
			has = false;
		}
		return has;
	}

	public static void revokeUsbFlashPermission(Context context) {
		// Works like revokeRemovableSdPermission but matches the stored USB volume name.
		if (!hasUsbFlashAccess()) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String volume = prefs.getString("VOLUME_NAME_USB", null);
		List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
		for (UriPermission permission : permissions) {
			DocumentFile documentFile = DocumentFile.fromTreeUri(context, permission.getUri());
			if (volume.equals(documentFile.getName())) {
				context.getContentResolver().releasePersistableUriPermission(permission.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
	}

	private static boolean isRemovableSdFoundByHack() {
		// On success, stores the path and its last element as the SD volume name so later lookups
		// can find the card without parsing `mount` again.
		String path = getRemovableSdCardPath();
		if (path != null) {
			OptionsFragment.setRemovableSdPath(AppContext.getContext(), path);
			OptionsActivity.saveRemovableSdVolumeName(Utils.getLastPathElement(path), null, AppContext.getContext());
			return true;
		}
		return false;
	}

	private static String getRemovableSdCardPathByApi() {
		File[] files = ContextCompat.getExternalCacheDirs(AppContext.getContext());
		// A null array, an empty array or a single entry means only the primary volume is
		// available.
		if (files == null || files.length == 0 || files.length == 1) {
			return null;
		}
		else {
			Set<String> paths = new HashSet<>();
			// Starts at 1 to skip the primary storage entry.
			for (int i = 1; i < files.length; i++) {
				File file = files[i];
				// A null entry stands for a volume that is not currently available.
				if (file == null)
					continue;
				String state = EnvironmentCompat.getStorageState(file);
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// Maps the app-specific cache folder up to the root of its volume.
					String rootPath = getRootOfInnerSdCardFolder(files[i]);
					System.out.println("Path number " + i + ": " + rootPath);
					paths.add(rootPath);
				}
			}
			// Drops the primary storage root in case it also appears among the secondary roots.
			paths.remove(Environment.getExternalStorageDirectory().getAbsolutePath());

			if (paths.size() == 1) {
				return paths.iterator().next();
			}
		}
		return null;
	}

	// climbs up while the parent lies on the same volume (same total space)
	private static String getRootOfInnerSdCardFolder(File file) {
		// For example, from "/storage/sdcard1/Android/data/app/cache" it walks up while each
		// parent reports the same total space. It stops at "/storage/sdcard1" when "/storage"
		// reports a different total, or at the filesystem root when no parent is left.
		if (file == null) return null;
		long totalSpace = file.getTotalSpace();
		while (true) {
			File parentFile = file.getParentFile();
			if (parentFile == null || parentFile.getTotalSpace() != totalSpace) return file.getAbsolutePath();
			file = parentFile;
		}
	}

	public static IFile getRemovableSd(Context context) {
		// From R the SD card comes from FileUtils; from Lollipop from the SAF folder granted
		// earlier; below that from the stored plain path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return FileUtils.getAlternaitveRemovableSd();
		} else	if (isLollipopAndHigher()) {
			return getRemovableSdUpperFolder(context);
		}
		else {
			return getRemovableSdRoot();
		}
	}

	public static IFile getUsbFlash(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return FileUtils.getAlternaitveUsbOtg();
		} else if (isLollipopAndHigher()) {
			return getUsbFlashUpperFolder(context);
		}
		else {
			return getUsbFlashRoot();
		}
	}

	/**
	 * Only checks that a handle can be built, not that the volume is mounted; isRemovableSdExist
	 * adds an exists() check.
	 */
	public static boolean hasRemovableSdAccess() {
		IFile file = getRemovableSd(AppContext.getContext());
		return file != null;
	}

	public static boolean isRemovableSdExist() {
		IFile file = getRemovableSd(AppContext.getContext());
		return file != null && file.exists();
	}


	public static boolean hasUsbFlashRegistered(Context context) {
		// "Registered" means, by API level: FileUtils finds the device, a volume name is stored,
		// or a plain path is stored.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? FileUtils.getAlternaitveUsbOtg() != null : (isLollipopAndHigher() ? OptionsActivity.getUsbFlashVolumeName(context) : OptionsFragment.getUsbFlashPath(context)) != null;
	}

	public static boolean hasRemovableSdRegistered(Context context) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? FileUtils.getAlternaitveRemovableSd() != null : (isLollipopAndHigher() ? OptionsActivity.getRemovableSdVolumeName(context) : OptionsFragment.getRemovableSdPath(context)) != null;
	}


	public static boolean hasUsbFlashAccess() {
		IFile file = getUsbFlash(AppContext.getContext());
		return file != null;
	}

	public static boolean isUsbFlashExist() {
		IFile file = getUsbFlash(AppContext.getContext());
		return file != null && file.exists();
	}

	private static IFile getRemovableSdUpperFolder(Context context) {
		// Returns null until an upper folder has been granted. After that it returns a SafFileSd,
		// given the local File only when the stored volume path exists on disk.
		DocumentFile folder = OptionsActivity.getRemovableSdUpperFolder(context);
		if (folder == null) {
			return null;
		}
		String path = OptionsActivity.getRemovableSdVolumePath(AppContext.getContext());
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) return new SafFileSd();
			return new SafFileSd(file);
		}
		else {
			return new SafFileSd();
		}
	}

	private static IFile getUsbFlashUpperFolder(Context context) {
		// Same scheme as getRemovableSdUpperFolder, using the USB settings and SafFileUsb.
		DocumentFile folder = OptionsActivity.getUsbFlashUpperFolder(context);
		if (folder == null) {
			return null;
		}
		String path = OptionsActivity.getUsbFlashVolumePath(AppContext.getContext());
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) return new SafFileUsb();
			return new SafFileUsb(file);
		}
		else {
			return new SafFileUsb();
		}
	}


	private static IFile getRemovableSdRoot() {
		// The stored path is wrapped without checking that it exists; null only when no path was
		// saved.
		String path = OptionsFragment.getRemovableSdPath(AppContext.getContext());
		if (path == null) {
			return null;
		}
		File file = new File(path);
		return new JavaFile(file);
	}

	private static IFile getUsbFlashRoot() {
		String path = OptionsFragment.getUsbFlashPath(AppContext.getContext());
		if (path == null) {
			return null;
		}
		File file = new File(path);
		return new JavaFile(file);
	}

	public static boolean isRemovableMediaOnKitkat(IFile file) {
		// True only on KitKat and only for files outside the primary storage root.
		return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !FileUtils.isFileInsideOfFolder(file, PrimaryStorage.getPrimaryStorageRoot());
	}
}
