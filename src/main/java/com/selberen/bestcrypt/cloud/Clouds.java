/*
 * Enumerates the supported cloud services, each bound to its ICloud singleton, and routes app-wide
 * lookups to them. Instance methods delegate to that backend or do path arithmetic on its root
 * URI. Static helpers find a cloud by the "nature_parameter" query value, by a path prefix, by a
 * string resource id or by an activity request code; they return the first match in declaration
 * order, or null. Mirror helpers map a local file under PrimaryStorage's mirror sync directory to
 * a cloud URI by removing that directory's path and choosing the nature from what remains.
 */
package com.selberen.bestcrypt.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.box.BoxFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.dropbox.DropboxFile;
import com.selberen.bestcrypt.file.googledrive.GoogleDriveFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.onedrive.OneDriveFile;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.util.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * List of cloud services.
 */
public enum Clouds {
    /**
     * Each backend's getInstance runs while the enum initialises, and declaration order fixes the
     * ordinals that getRoot(int) indexes by.
     */
    GOOGLE_DRIVE(GoogleDriveCloud.getInstance()),
    DROPBOX(DropboxCloud.getInstance()),
    ONE_DRIVE(OneDriveCloud.getInstance()),
    BOX(BoxCloud.getInstance());

    private final ICloud cloud;

    Clouds(ICloud c) {
        cloud = c;
    }

    public ICloud getInstance() {
        return cloud;
    }

    public void closeChannel(Context context) {
        cloud.logout(context);
    }

    public boolean isCloud(Uri uri) {
        return cloud.getRoot().getUri().equals(uri);
    }

    public boolean isInside(Uri uri) {
        String cloudRoot = cloud.getRoot().getUri().getPath();
        // With root path R, a path made of R, SEPARATOR and a name is inside; R itself, or R
        // followed directly by other characters, is not.
        return uri.getPath().startsWith(cloudRoot + IFile.SEPARATOR)
                && uri.getPath().length() > cloudRoot.length();
    }

    public Intent getConnectionIntent(Activity activity, Uri directory, boolean select, boolean allowListMode) {
        Intent intent = getInstance().getCloudActivityIntent(activity);
        // The three arguments go under these extra keys exactly as paired here, so the cloud
        // activity has to read each value under the same key.
        intent.putExtra("org.openintents.extra.DIALOG_IS_DIRECTORY", directory);
        intent.putExtra("org.openintents.extra.DIALOG_URI", select);
        intent.putExtra("org.openintents.extra.DIALOG_NEED_PARENT", allowListMode);
        return intent;
    }

    public String getInternalPath(String fileUri) {
        String cloudPath = getRootPath();
        // indexOf finds the root path anywhere in the string, so a scheme or authority before it
        // is skipped along with the root; getPathInCloud, by contrast, removes only a leading
        // prefix.
        int pos = fileUri.indexOf(cloudPath) + cloudPath.length();
        return fileUri.substring(pos);
    }

    public String getRootPath() {
        return IFile.SEPARATOR + cloud.getCloudType();
    }

    /** The path below this cloud's root: only the leading root path is removed. */
    public String getPathInCloud(String canonicalPath) {
        String rootPath = getRootPath();
        return canonicalPath.startsWith(rootPath) ? canonicalPath.substring(rootPath.length()) : canonicalPath;
    }

    public IFile getSyncFolder() {
        return FileFactory.getDirectory(PrimaryStorage.getMirrorSyncDir(), cloud.getCloudType());
    }

    public boolean isSyncFolderEmpty() {
        IFile syncRoot = getSyncFolder();
        // A missing sync folder counts as empty. Otherwise the folder is empty when Storages finds
        // no mirrors in it, with a fresh set passed on each call.
        return !syncRoot.exists() || Storages.getMirrorsInSyncFolder(syncRoot, new HashSet<>()).isEmpty();
    }

    // True when the given folder is the root of this cloud and the cloud is not connected
    public boolean isRootOfDisconnectedService(IFile newParentFolder) {
        IFile cloudRoot = cloud.getRoot();
        return newParentFolder.getUri().getPath().equals(cloudRoot.getAbsolutePath()) && !cloud.isConnected();
    }

    public ICloudFile getFile(Uri fileUri, Boolean isDirectory) {
        return cloud.getFileInsideOfCloud(fileUri, isDirectory);
    }

    public IFile getFile(IFile parent, String name, Boolean isDirectory) {
        return cloud.getFileInsideOfCloud(parent, name, isDirectory);
    }

    public boolean isFileFromStorageOnCloud(IFile file) {
        return file instanceof NativeFile && this.isInside(file.getUri());
    }

    public GoogleDriveCloud getGoogleDrive() {
        // Each of these casts throws ClassCastException when called on a constant whose backend is
        // another type, for example getBox() on DROPBOX.
        return (GoogleDriveCloud) cloud;
    }

    public DropboxCloud getDropbox() {
        return (DropboxCloud) cloud;
    }

    public OneDriveCloud getOneDrive() {
        return (OneDriveCloud) cloud;
    }

    public BoxCloud getBox() {
        return (BoxCloud) cloud;
    }

    public static ICloudFile getRoot(int typeMenuId) {
        // Indexes by ordinal, so 3 selects BOX; a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return Clouds.values()[typeMenuId].getInstance().getRoot();
    }

    private static Set<String> getCloudNatureSet() {
        // A new set is built on each call.
        return new HashSet<>(Arrays.asList(
                "com.selberen.bestcrypt.nature.cloud.DROPBOX_FILE",
                "com.selberen.bestcrypt.nature.cloud.GOOGLE_DRIVE_FILE",
                "com.selberen.bestcrypt.nature.cloud.BOX_FILE",
                "com.selberen.bestcrypt.nature.cloud.ONE_DRIVE_FILE"
        ));
    }

    public static Set<Integer> getCloudTypeResIdSet() {
        return new HashSet<>(Arrays.asList(
                DropboxCloud.CLOUD_TYPE_RES_ID,
                GoogleDriveCloud.CLOUD_TYPE_RES_ID,
                BoxCloud.CLOUD_TYPE_RES_ID,
                OneDriveCloud.CLOUD_TYPE_RES_ID
        ));
    }

    public static boolean hasCloudNature(Uri uri) {
        // A URI without nature_parameter gives null, which the set never contains, so the result
        // is false.
        return isCloudNature(uri.getQueryParameter("nature_parameter"));
    }

    public static boolean hasCloudSambaNature(Uri uri) {
        return isCloudSambaNature(uri.getQueryParameter("nature_parameter"));
    }

    public static boolean isCloudNature(String nature) {
        return getCloudNatureSet().contains(nature);
    }

    public static boolean isCloudSambaNature(String nature) {
        return getCloudNatureSet().contains(nature);
    }

    public static Clouds getCloudByUri(Uri uri) {
        for (Clouds cloudItem : Clouds.values()) {
            // The cloud is picked by equal nature values, not by path.
            String cloudNature = uri.getQueryParameter("nature_parameter");
            Uri cloudPath = cloudItem.getInstance().getRoot().getUri();
            if (cloudPath.getQueryParameter("nature_parameter").equals(cloudNature)) {
                return cloudItem;
            }
        }
        return null;
    }

    public static String getNatureByPath(String path) {
        for (Clouds cloudItem : Clouds.values()) {
            Uri cloudPath = cloudItem.getInstance().getRoot().getUri();
            // A plain string prefix check on each root path, tried in declaration order; the first
            // match wins.
            if (path.startsWith(cloudPath.getPath())) {
                return cloudItem.getInstance().getNature();
            }
        }
        return null;
    }

    public static void closeAllChannels(Context context) {
        for (Clouds cloudItem : Clouds.values()) {
            // Logs out every backend, not only the connected ones.
            cloudItem.closeChannel(context);
        }
    }

    public static void clearAllCredentials(Context context) {
        for (Clouds cloudItem : Clouds.values()) {
            cloudItem.getInstance().clearCredentials(context);
        }
    }

    public static boolean atLeastOneIsConnected() {
        boolean atLeastOneIsConnected = false;
        for (Clouds cloud : Clouds.values()) {
            // |= keeps querying every cloud rather than stopping at the first connected one.
            atLeastOneIsConnected |= cloud.getInstance().isConnected();
        }
        return atLeastOneIsConnected;
    }

    public static Clouds getCloudByTypeResId(int cloudTypeResId) {
        for (Clouds cloud : values()) {
            if (cloud.getInstance().getCloudTypeResId() == cloudTypeResId) {
                return cloud;
            }
        }
        return null;
    }

    public static Clouds getCloudByServiceRequestCode(int flag) {
        for (Clouds cloud : values()) {
            // With BoxCloud's codes, 104 maps to BOX here, and 304 does in
            // getCloudBySyncRequestCode.
            if (cloud.getInstance().getRequestCodeService() == flag) {
                return cloud;
            }
        }
        return null;
    }

    public static boolean isRequestCodeCloudService(int flag) {
        return getCloudByServiceRequestCode(flag) != null;
    }

    public static Clouds getCloudBySyncRequestCode(int flag) {
        for (Clouds cloud : values()) {
            if (cloud.getInstance().getRequestCodeSync() == flag) {
                return cloud;
            }
        }
        return null;
    }

    public static boolean isRequestCodeCloudSync(int flag) {
        return getCloudBySyncRequestCode(flag) != null;
    }

    public static boolean isCloudRoot(IFile testFile) {
        // Only ICloudFile instances can qualify; the file is compared by equals with its own
        // cloud's root.
        return testFile instanceof ICloudFile && ((ICloudFile) testFile).getCloud().getInstance().getRoot().equals(testFile);
    }

    public static void startCloudActivityForResult(Activity activity, Clouds cloud) {
        startCloudActivityForResult(activity, cloud, cloud.getInstance().getCloudActivityIntent(activity));
    }

    public static void startCloudActivityForResult(Activity activity, Clouds cloud, Intent intent) {
        int flag = cloud.getInstance().getRequestCodeService();
        // The service request code is used so that getCloudByServiceRequestCode can map the result
        // back to this cloud.
        activity.startActivityForResult(intent, flag);
    }

    public static ICloudFile getCloudFile(IFile parent, String name, boolean isDirectory) {
        // The cloud comes from the parent's nature parameter; null is returned when no cloud
        // matches.
        Clouds cloud = Clouds.getCloudByUri(parent.getUri());
        if (cloud == null) return null;
        switch (cloud) {
            case GOOGLE_DRIVE:
                return new GoogleDriveFile(parent, name, isDirectory);
            case DROPBOX:
                return new DropboxFile(parent, name, isDirectory);
            case BOX:
                return new BoxFile(parent, name, isDirectory);
            case ONE_DRIVE:
                return new OneDriveFile(parent, name, isDirectory);
        }
        return null;
    }

    public static IFile getFileToCopyMirrorOnCloud(IFile file) {
        Uri sourceFileUri = Clouds.getFileUriToCopyMirrorOnCloud(file);
        Clouds cloud = Clouds.getCloudByUri(sourceFileUri);
        if (cloud == null) return null;
        // The same URI is wrapped as a file here and as a folder in getFolderToCopyMirrorOnCloud.
        return cloud.getFile(sourceFileUri, false);
    }

    public static IFile getFolderToCopyMirrorOnCloud(IFile file) {
        Uri sourceFileUri = Clouds.getFileUriToCopyMirrorOnCloud(file);
        Clouds cloud = Clouds.getCloudByUri(sourceFileUri);
        if (cloud == null) return null;
        return cloud.getFile(sourceFileUri, true);
    }

    public static Uri getFileUriToCopyMirrorOnCloud(IFile file) {
        String pathToMirror = PrimaryStorage.getMirrorSyncDir().getAbsolutePath();
        // replace removes every occurrence of the mirror directory path, not just a leading one:
        // with mirror path "/m", "/m/T/a" becomes "/T/a". Its nature is then found by root-path
        // prefix, and if no cloud matches, the nature passed on is null.
        final String cloudPath = file.getAbsolutePath().replace(pathToMirror, "");
        return Utils.buildFromPath(cloudPath, Clouds.getNatureByPath(cloudPath));
    }

    public static Uri getFileUriToCopyMirrorOnCloud(String filePath) {
        String pathToMirror = PrimaryStorage.getMirrorSyncDir().getAbsolutePath();
        // Same mapping as the IFile overload, starting from a plain path string.
        String cloudPath = filePath.replace(pathToMirror, "");
        return Utils.buildFromPath(cloudPath, Clouds.getNatureByPath(cloudPath));
    }

    public static boolean isFileOnDisconnectedCloud(IFile file, Context context) {
        Clouds cloud = file instanceof ICloudFile ? ((ICloudFile) file).getCloud() : null;
        // True only when the file is an ICloudFile inside its cloud, that cloud reports connected,
        // and Connectivity finds no network connection.
        return ((cloud != null) && cloud.isInside(file.getUri())
                && cloud.getInstance().isConnected()
                && !Connectivity.isConnectionPresent(context));
    }

}
