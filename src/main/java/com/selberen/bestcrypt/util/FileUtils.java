/*
 * Static helpers that work on the IFile abstraction for naming, measuring, copying, moving,
 * truncating and deleting files and folders, for opening a file in an internal or external viewer,
 * and for finding removable SD card and USB volumes. To open a file, the viewer paths first
 * register the file with FileFactory.putMetadata and then hand out a URI for it: a content URI
 * under the app's provider authority, or a localhost URI served by a SimpleWebServer. That server
 * is a single shared instance, created on first use and reused after that. Space checks go through
 * CopyService.getRemainingSpace, and bulk copies and moves are passed to CopyService. Truncation
 * writes a shortened sibling copy and renames it over the original.
 */
package com.selberen.bestcrypt.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.common.io.Files;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.OptionsActivity;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.fragment.SimpleFileListFragment;
import com.selberen.bestcrypt.imageviewer.PermissionImageActivity;
import com.selberen.bestcrypt.mediaplayer.PermissionMediaActivity;
import com.selberen.bestcrypt.ottobus.message.CopyToSDCardMessage;
import com.selberen.bestcrypt.server.ISimpleWebServer;
import com.selberen.bestcrypt.server.nano.ServerRunner;
import com.selberen.bestcrypt.server.nano.SimpleWebServer;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.texteditor.PermissionEditorActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some file utility functions
 */
public class FileUtils {
    public static final String NOMEDIA_FILE_NAME = ".nomedia";

    public final static String MIMETYPE_APK = "application/vnd.android.package-archive";

    /**
     * Upper bound for the copy buffers in copyToSDCard and copyTruncated; copyTruncated uses a
     * smaller buffer when the expected length is below it.
     */
    private static final int MAX_BUFFER_LENGTH = 1024 * 1024; // 1 MiB

    private static final int X_OK = 1;

    /**
     * SimpleDateFormat pattern for getConflictFileName; the time part uses hyphens, so the stamp
     * contains no colons.
     */
    public static final String CONFLICT_TIME_STAMP = "yyyy-MM-dd HH-mm-ss";

    /**
     * @return true if scheme if not http
     */
    public static boolean isLocal(String url) {
        return (url != null && !url.startsWith("http://"));
    }

    /**
     * @return The file extension including the dot, an empty string if the file has no extension, null if path is null
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }


        // Takes the last dot anywhere in the string, so "/x/photo.JPG" gives ".JPG", "name" gives
        // "", and ".nomedia" gives the whole name.
        int ext = path.lastIndexOf(".");
        return ext >= 0 ? path.substring(ext) : "";
    }

    /**
     * Prefix match against the internal and external audio and video MediaStore content URIs; str
     * must not be null.
     */
    public static boolean isMediaUri(String str) {
        return str.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) || str.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
                || str.startsWith(android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()) || str.startsWith(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }

    public static Intent getViewIntentFor(FileHolder fileHolder, Context context) {
        IFile file = fileHolder.getFile();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file.getUri(), fileHolder.getMimeType());

        return intent;
    }

    /**
     * True only for the system chooser entry that a package query can return in place of a real
     * handler.
     */
    public static boolean isResolverActivity(ResolveInfo info) {
        return "android".equals(info.activityInfo.packageName) && "com.android.internal.app.ResolverActivity".equals(info.activityInfo.name);
    }

    public static String formatSize(Context context, long bytes) {
        return Utils.getFormattedSize(context, bytes);
    }

    /**
     * Adds file lengths and recurses into subfolders; a folder whose listing returns null adds
     * nothing.
     */
    public static long folderSize(IFile iFile) {
        long length = 0;
        IFile[] files = iFile.listFiles();
        if (files != null) {
            for (IFile file : files) {
                length += file.isFile() ? file.length() : folderSize(file);
            }
        }

        return length;
    }

    /*
    * Time Stamp
    * */

    public static String formatDate(Context context, long timeInMillis) {
        // Short date in the format the user's device settings pick for the given context.
        return DateFormat.getDateFormat(context).format(new Date(timeInMillis));
    }

    public static boolean checkIfZipArchive(IFile file) {
        // The extension check is case-sensitive, so "a.ZIP" is not treated as an archive.
        return (file.isFile() && getExtension(file.getAbsolutePath()).equals(".zip"));
    }

    /**
     * Counts files only. Anything that is not a directory counts as one, an empty or unlistable
     * directory as zero, and directories themselves add nothing.
     */
    public static int getFileCount(IFile file) {
        int count = 0;
        if (file.isDirectory()) {
            IFile[] files = file.listFiles();
            if (files != null) {
                for (IFile currentFile : files) {
                    count += getFileCount(currentFile);
                }
            } else {
                return 0;
            }
        } else {
            count++;
        }
        return count;
    }

    /**
     * Tries candidate names in a fixed order and returns the first one that does not exist yet.
     * First comes the plain name, but only if "<name>.<copy suffix>" is also free. After that
     * comes a timestamped conflict name for shared folders, or the copied_file_name form
     * otherwise. Last come numbered forms from 2 to 499. Returns null for a blank name or when
     * every candidate is taken.
     */
    public static IFile createUniqueCopyName(Context context, IFile where, IFile what, boolean isSharedFileDir) {
        String oldName = what.getName();
        if (oldName == null || oldName.trim().isEmpty()) {
            return null;
        }

        IFile tempUniqueNameFile;
        if (what.isDirectory()) {
            tempUniqueNameFile = FileFactory.getDirectory(where, oldName);
        } else {
            tempUniqueNameFile = FileFactory.getFile(where, oldName);
        }

        String copiedSuffix = context.getString(R.string.protection_suffix_copy);
        // The suffixed sibling is the name copyTruncated uses for its temporary copy, so a plain
        // name is skipped while such a copy is present.
        String uniqueCopiedNameWithSuffix = oldName + "." + copiedSuffix;
        IFile tempUniqueCopiedNameWithSuffixFile = FileFactory.getFile(where, uniqueCopiedNameWithSuffix);
        if (tempUniqueNameFile != null && !tempUniqueNameFile.exists()
                && tempUniqueCopiedNameWithSuffixFile != null && !tempUniqueCopiedNameWithSuffixFile.exists()) {
            return tempUniqueNameFile;
        }

        String ext = "";
        // Splits off the extension only when the dot is not the first character, so ".nomedia"
        // keeps its whole name as the base and gets an empty ext.
        int pos = oldName.lastIndexOf('.');
        if (pos > 0) {
            ext = oldName.substring(pos);
            oldName = oldName.substring(0, pos);
            // A name that already ends in the copy suffix drops it and takes the extension before
            // it, so "report.pdf.<suffix>" yields base "report" and ext ".pdf".
            if (ext.equals("." + copiedSuffix)) {
                pos = oldName.lastIndexOf('.');
                ext = pos > 0 ? oldName.substring(pos) : "";
                if (pos > 0) oldName = oldName.substring(0, pos);
            }
        }

        IFile tempSyncFile = null;
        if (isSharedFileDir) {
            tempSyncFile = FileFactory.getFile(where, getConflictFileName(oldName, ext, context));
        } else if (what.isDirectory()) {
            tempSyncFile = FileFactory.getDirectory(where, context.getString(R.string.copied_file_name, oldName) + ext);
        } else {
            tempSyncFile = FileFactory.getFile(where, context.getString(R.string.copied_file_name, oldName) + ext);
        }


        if (tempSyncFile != null && !tempSyncFile.exists()) {
            return tempSyncFile;
        }

        // Loop bound: i runs from 2 to 499, so at most 498 numbered names are tried before giving
        // up.
        final int maxNumbers = 500;
        for (int i = 2; i < maxNumbers; i++) {
            IFile tempCopyFile = null;
            if (what.isDirectory()) {
                tempCopyFile = FileFactory.getDirectory(where, context.getString(R.string.copied_file_name_2, i, oldName) + ext);
            } else {
                tempCopyFile = FileFactory.getFile(where, context.getString(R.string.copied_file_name_2, i, oldName) + ext);
            }

            if (tempCopyFile != null && !tempCopyFile.exists()) {
                return tempCopyFile;
            }
        }

        return null;
    }

    /**
     * Builds a conflict file name for a shared file directory from the original name,
     * a time stamp in {@link #CONFLICT_TIME_STAMP} format and the extension.
     */
    public static String getConflictFileName(String name, String ext, Context context) {
        // Locale.ENGLISH keeps the digits Western. The stamp goes after the formatted name and
        // before ext, so "report" with ".pdf" becomes the copied_file_name_sync text, then the
        // stamp, then ".pdf".
        String dateStamp = new SimpleDateFormat(CONFLICT_TIME_STAMP, Locale.ENGLISH).format(new Date(System.currentTimeMillis()));
        return context.getString(R.string.copied_file_name_sync, name).concat(dateStamp).concat(ext);
    }

    public static Long spaceRemainingAfterCopy(List<IFile> sourceFiles, IFile targetFolder, Context context) {
        // Sums the bytes the sources need. Folders use folderSize, files use length(), and a
        // negative length is treated as unknown and estimated from the stream.
        long requiredSize = 0;

        for (IFile sourceFile : sourceFiles) {
            if (sourceFile.isDirectory()) {
                requiredSize += folderSize(sourceFile);
            } else if (sourceFile.length() >= 0L) {
                requiredSize += sourceFile.length();
            } else if (sourceFile.length() < 0L) {
                try {
                    InputStream is = context.getContentResolver().openInputStream(sourceFile.getUri());
                    // available() is only an estimate of readable bytes. If opening the stream
                    // throws, the item adds nothing to the total.
                    requiredSize += is.available();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The list's hashCode is passed along with the total. The result may be null, and callers
        // treat null as "no decision".
        return CopyService.getRemainingSpace(sourceFiles.hashCode(), requiredSize, targetFolder, context);
    }

    /**
     * @param file file inside primary encrypted storage.
     * @return copied file.
     */
    public static JavaFile copyToSDCard(IFile file) {
        // The free space is measured in the default working directory, not at the destination. A
        // null result returns null without copying or showing any message.
        IFile tempDir = PrimaryStorage.getDefaultWorkingDir();
        List<IFile> sourceFiles = new ArrayList<>();
        sourceFiles.add(file);

        JavaFile fileToCopyOnSDCard = JavaFile.getFileToCopyOnSDCard(file.getUri().getPath());
        // Parent directories are created only when the target file is missing, so an existing copy
        // is overwritten in place.
        if (!fileToCopyOnSDCard.exists()) {
            fileToCopyOnSDCard.getParentFile().mkdirs();
        }

        InputStream in = null;
        OutputStream out = null;
        Context context = AppContext.getContext();
        Long remainDiskSpace = spaceRemainingAfterCopy(sourceFiles, tempDir, context);
        if (remainDiskSpace != null) {
            if (remainDiskSpace > 0L) {
                //the same can be done using CopyService
                try {
                    in = file.getInputStream(context.getContentResolver()); //todo can this fail if some subfolder inside already exist? or if folder can't be created?
                    out = fileToCopyOnSDCard.getOutputStream(context.getContentResolver());
                    byte[] buf = new byte[MAX_BUFFER_LENGTH];
                    int len;
                    // A plain stream copy through a 1 MiB buffer. Any exception during the copy
                    // returns null, and the finally block still closes both streams.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (out != null) out.close();
                        if (in != null) in.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                return fileToCopyOnSDCard;
            } else if (getFileCount(tempDir) > 0) {
                //output folder is full, while some empty spaces could appear if don't clear tempDir after usage
                deleteDirectory(tempDir);
                // When space has run out but the working directory still holds files, the whole
                // directory is wiped and the copy is tried again.
                return copyToSDCard(file);
            } else {
                // When space has run out and there is nothing left to clear, the user is told the
                // storage is full and null is returned.
                Toast.makeText(context, R.string.full_sd_for_view, Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    /**
     * Saves the original file to destination (target) BestCrypt Location including directories.
     * If destination already exist, the method deletes old file and calls CopyService to overwrite.
     *
     * @param origin      - TEMP file.
     * @param destination - destination (target) BestCrypt location file.
     */
    public static void saveToDestination(IFile origin, IFile destination) {
        // Deletes an existing destination first, so the copy has no name conflict. When there is
        // nothing to delete, it creates the parent folders, which the copy then targets.
        IFile folder = destination.getParentFile();

        if (destination.exists()) {
            destination.delete();
        } else {
            folder.mkdirs();
        }

        List<FileHolder> files = new ArrayList<>();
        files.add(new FileHolder(origin));

        CopyService.copyTo(AppContext.getContext(), files, folder);
    }

    /**
     * Check if exists such file in root of primary storage.
     * If exists - delete it and move given.
     * If doesn't exist - create directory and move.
     *
     * @param from    - temp file
     * @param context - context.
     */
    public static void moveToInternalMemoryRoot(IFile from, Context context) {
        // Same pattern as saveToDestination, but the target is the primary storage root and the
        // file is moved rather than copied.
        IFile root = PrimaryStorage.getPrimaryStorageRoot();
        IFile target = FileFactory.getFile(root, from.getName());

        if (target.exists()) {
            target.delete();
        } else {
            root.mkdirs();
        }

        List<FileHolder> files = new ArrayList<>();
        files.add(new FileHolder(from));

        CopyService.moveTo(context, files, root);
    }

    public static void openFile(FileHolder fileHolder, OptionsFragment.PlayerTypes playerType, Activity activity, boolean isUriFromStorageProvider) {
        // The user's chosen player type decides the route. The internal viewer shows a toast when
        // no internal viewer fits. The copy-to-SD-card route runs as a task, and its outcome is
        // not handled here.
        switch (playerType) {
            case INTERNAL: {
                boolean opened = sendToInternalViewer(fileHolder, activity);
                if (!opened) {
                    Toast.makeText(activity, R.string.playback_impossible, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case EXTERNAL_OVER_STREAM: {
                sendToExternalViewers(fileHolder, activity);
            }
            break;
            case EXTERNAL_OVER_HTTP: {
                openFileOverHttp(fileHolder, activity);
            }
            break;
            case EXTERNAL_FROM_COPY_TO_SD_CARD: {
                final CopyToSDCardTask task = new CopyToSDCardTask(fileHolder, activity);
                task.execute();
            }
            break;
        }
    }

    public static void onCopyToSDCardTaskResult(CopyToSDCardMessage ottoMessage, Activity activity) {
        JavaFile file = ottoMessage.getCopiedFile();
        // A cloud-backed file cannot be saved back, so the user is warned. The copy still opens in
        // an external viewer; only local copies get the activity attached as their observer.
        if(ottoMessage.isFileFromStorageOnCloud()) {
            Toast.makeText(activity, activity.getResources().getString(R.string.saving_impossible), Toast.LENGTH_LONG).show();
        } else {
            file.setObserver(activity);
        }
        sendToExternalViewers(new FileHolder(file, activity), activity);
    }

    /**
     * Picks an app activity by media kind, checked in this order: audio/video, then text, then
     * image. Returns false when none fits, and openFile then shows a toast. context must be an
     * Activity, because both launches cast it.
     */
    public static boolean sendToInternalViewer(FileHolder fileHolder, Context context) {
        IFile ifile = fileHolder.getFile();
        Uri data = ifile.getUri();

        Intent internalViewerIntent = null;
        FileFactory.putMetadata(ifile);
        // Audio and video are streamed over the local HTTP server. MIDI is excluded: it takes the
        // audio branch, builds no intent, and so returns false.
        if (fileHolder.isVideoSupportedByAndroid() || fileHolder.isAudioSupportedByAndroid()) {
            if (!fileHolder.getMimeType().equals("audio/midi")) {
                executeServer(context);
                // Rewrites the file URI to its localhost form, keeping the path and the
                // nature_parameter query.
                data = getHttpContentUri(data);
                internalViewerIntent = new Intent(context, PermissionMediaActivity.class);
                internalViewerIntent.setData(data);
                ((Activity) context).startActivityForResult(internalViewerIntent, SimpleFileListFragment.REQUEST_CODE_VIEWER_HTTP);
                return true;
            }
        } else if (fileHolder.isTextSupportedByAndroid()) {
            internalViewerIntent = new Intent(context, PermissionEditorActivity.class);
            // The editor gets the IFile object itself as an extra, not a URI.
            internalViewerIntent.putExtra("org.openintents.extra.FILE", ifile);
            FileFactory.putMetadata(ifile);
        } else if (fileHolder.isImageSupportedByAndroid()) {
            internalViewerIntent = new Intent(context, PermissionImageActivity.class);
            internalViewerIntent.putExtra("org.openintents.extra.SHOW_CONTROL", false);
            internalViewerIntent.setData(data);
        }

        if (internalViewerIntent != null) {
            ((Activity)context).startActivityForResult(internalViewerIntent, SimpleFileListFragment.REQUEST_CODE_VIEWER);
            return true;
        }
        return false;
    }

    private static Uri getHttpContentUri(Uri fileFactoryUri) {
        // Keeps the normalised path and the nature_parameter, and swaps the scheme and host for
        // ISimpleWebServer.LOCAL_HOST; getFileUriFromHttp reverses this.
        String path = Utils.fixSlashes(fileFactoryUri.getPath());
        return Uri.parse(ISimpleWebServer.LOCAL_HOST).buildUpon()
                .path(path)
                .appendQueryParameter("nature_parameter", fileFactoryUri.getQueryParameter("nature_parameter"))
                .build();

    }

    public static Uri getFileUriFromHttp(Uri httpUri) {
        String path = Utils.fixSlashes(httpUri.getPath());
        return Uri.parse("file:").buildUpon()
                .authority("")
                .path(path)
                .appendQueryParameter("nature_parameter", httpUri.getQueryParameter("nature_parameter"))
                .build();
    }

    public static Uri getFileUriFromHttp(Uri httpUri, String authority) {
        // Same reversal, but produces a content URI under the given provider authority.
        String path = Utils.fixSlashes(httpUri.getPath());
        return Uri.parse("content:").buildUpon()
                .authority(authority)
                .path(path)
                .appendQueryParameter("nature_parameter", httpUri.getQueryParameter("nature_parameter"))
                .build();
    }

    private static void executeServer(Context context) {
        // The server is built with the application context, not the activity that asked for it. A
        // new one is started only when no shared instance exists.
        final Context appContext = context.getApplicationContext();

        final SimpleWebServer server = SimpleWebServer.getServer();
        if (server == null) {
            final SimpleWebServer newServer = new SimpleWebServer(appContext);
            // The cast requires the application object to be an AppContext, which supplies the
            // MIME type table.
            ServerRunner.executeInstance(newServer, appContext.getContentResolver(), ((AppContext)appContext).getMimeTypes());
            SimpleWebServer.setServer(newServer);
        }
    }

    public static void sendToExternalViewers(FileHolder fileHolder, Activity activity) {
        IFile ifile = fileHolder.getFile();
        final Uri oldUri = ifile.getUri();
        final String nature = oldUri.getQueryParameter("nature_parameter");
        // Metadata is registered under the exact content URI that goes into the intent, so the
        // same key is used when the viewer asks for that URI.
        FileFactory.putMetadata(Utils.buildUri(ContentResolver.SCHEME_CONTENT, "com.selberen.bestcrypt.filemanager", oldUri.getPath(), nature), ifile);

        Intent externalViewerIntent = new Intent(Intent.ACTION_VIEW);
        externalViewerIntent.setDataAndType(Utils.buildUri(ContentResolver.SCHEME_CONTENT, "com.selberen.bestcrypt.filemanager", oldUri.getPath(), nature), fileHolder.getMimeType());
        // The read grant lets the receiving app open the app's content URI. Request code 3 marks
        // this route when a result comes back.
        externalViewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        launchFileIntent(externalViewerIntent, activity, 3);
    }

    private static void openFileOverHttp(FileHolder fileHolder, Activity activity) {
        final Intent externalViewerIntent = new Intent(Intent.ACTION_VIEW);

        IFile ifile = fileHolder.getFile();
        final Uri oldUri = ifile.getUri();

        final String mimeType = fileHolder.getMimeType();
        if ("*/*".equals(mimeType)) {
            Toast.makeText(activity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Here the metadata is keyed by the original URI, from which the HTTP URI is derived.
        // Request code 7 marks this route.
        FileFactory.putMetadata(oldUri, ifile);

        executeServer(activity);

        externalViewerIntent.setDataAndType(getHttpContentUri(oldUri), mimeType);
        externalViewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        launchFileIntent(externalViewerIntent, activity, 7);
    }

    private static void launchFileIntent(Intent intent, Activity activity, int requestCode) {
        try {
            final PackageManager pm = activity.getPackageManager();
            final List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            // Treats "no handler" and "only this app handles it" the same. In that case storage
            // MIME types launch nothing and return silently, while other types get a toast.
            if (activities.size() == 0 || (activities.size() == 1
                    && activity.getApplicationInfo().packageName.equals(activities.get(0).activityInfo.packageName))) {
                if (!Storages.isStorageMimeType(intent.getType())) {
                    Toast.makeText(activity.getApplicationContext(), R.string.application_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // Storage MIME types launch without waiting for a result; every other type uses
                // startActivityForResult with the route's request code.
                if (Storages.isStorageMimeType(intent.getType())) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
                return;
            }
        } catch (ActivityNotFoundException innerE) {
            /*there is no Intent.ACTION_VIEW receiver in the system.*/
        } catch (SecurityException innerE) {
            Toast.makeText(activity.getApplicationContext(), R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getNameWithoutExtension(IFile file) {
        int nameLength = file.getName().length();
        int extensionLength = getExtension(file.getName()).length();
        // Removes as many characters as getExtension returns, so "a.tar.gz" gives "a.tar" and
        // ".nomedia" gives "".
        return file.getName().substring(0, nameLength - extensionLength);
    }

    /**
    * Recursively delete everything in {@code dir}.
    */
    // TODO: better to move to new DocumentsContract.deleteDocument();
    public static void deleteDirectory(IFile dir) {
        // Deletes children before their parent, because most file systems refuse to delete a
        // non-empty directory. Also works when dir is a plain file, and the result of each delete
        // is ignored.
        if (dir.isDirectory()) {
            IFile[] files = dir.listFiles();
            if (files != null) {
                for (IFile file : files) {
                    deleteDirectory(file);
                }
            }
        }
        dir.delete();
    }

    public static void cleanDirectory(IFile dir) {
        // Same recursion as deleteDirectory, except the folder itself is kept.
        if (dir.isDirectory()) {
            IFile[] files = dir.listFiles();
            if (files != null) {
                for (IFile file : files) {
                    deleteDirectory(file);
                }
            }
        }
    }

    /**
     * Removes all empty folder in the path specified (it is assumed as subdirectory of protected storage)
     * @param dirToRemove - folder path to remove empty folders on
     */
    public static void removeEmptyDirsOnPath(IFile dirToRemove) {
        // Climbs from dirToRemove toward the default working directory, deleting each empty
        // directory on the way. It stops at the working directory, which is never deleted, or at
        // the first item that is not an empty directory.
        IFile tempDir = PrimaryStorage.getDefaultWorkingDir();

        while (!dirToRemove.equals(tempDir)) {
            boolean isEmptyDirectory = false;
            if (dirToRemove.isDirectory()) {
                IFile[] children = dirToRemove.listFiles();
                // A directory whose listing returns null is treated as empty. For example, for
                // working/a/b where b is empty and a holds only b, b is deleted, then a, then the
                // loop stops at the working directory.
                isEmptyDirectory = children == null || children.length == 0;
            }
            if (isEmptyDirectory) {
                IFile parentDirectory = dirToRemove.getParentFile();
                dirToRemove.delete();
                dirToRemove = parentDirectory;
            } else {
                return;
            }
        }
    }

    public static void copyFromAssets(AssetManager assetManager, String assetRelativePath, OutputStream output) throws IOException {
        // Closes both the asset stream and the caller's output stream, so output cannot be used
        // after this call.
        InputStream in = assetManager.open(assetRelativePath);
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }


    public static void copyFrom(IFile file, IFile dest, ContentResolver contentResolver) throws IOException {
        // The input is opened before the try block, so if opening the output throws, the finally
        // block still closes the input.
        InputStream input = file.getInputStream(contentResolver);
        OutputStream output = null;

        try {
            output = dest.getOutputStream(contentResolver);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            if (output != null) output.close();
            input.close();
        }
    }

    public static boolean move(File file, File dest) {
        try {
            // Uses Guava Files.move. An IOException is logged and reported as false; any other
            // exception reaches the caller.
            Files.move(file, dest);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getTemplateFile(String mimeType, AssetManager mng, String templateDir, Context context) {
        try {
            // Returns the first asset in templateDir whose MIME type, derived from its file name,
            // equals mimeType. Returns null when nothing matches or the listing throws.
            String[] files = mng.list(templateDir);
            for (String fileName : files) {
                if (Utils.getMimeType(context, fileName).equals(mimeType)) return fileName;
            }
        } catch ( IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static boolean writeStringToFile(String text, OutputStream stream) {
        try {
            // Encodes as UTF-8 through an 8 KiB buffer. Closing the writer also closes the
            // caller's stream.
            final BufferedOutputStream bos = new BufferedOutputStream(stream, 8192);
            final OutputStreamWriter out = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
            out.write(text);
            out.flush();
            out.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isFileInsideOfFolder(IFile file, IFile folder) {
        if (file != null && folder != null) {
            String filePath = file.getUri().getPath();
            String folderPath = folder.getUri().getPath();
            // A plain prefix match is not enough: the next character must be a path separator. So
            // "/a/bc" is not inside "/a/b", "/a/b/c" is, and equal paths give false.
            if (filePath.startsWith(folderPath)) {
                return filePath.length() > folderPath.length()
                        && (folderPath.endsWith("/") || filePath.charAt(folderPath.length()) == '/');
            }
        }
        return false;
    }

    public static String parseExtension(IFile file) {
        String name = Utils.getLastPathSegment(file.getUri());
        // The dot must be neither the first nor the last character: "Photo.JPG" gives "jpg", while
        // ".nomedia" and "file." give "".
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < name.length() - 1) {
            return name.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Get extension from display name
     *
     * @param name display name to parse
     * @return lowercase extension without dot. Empty string if unable to parse
     */
    public static String parseExtension(String name) {
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < name.length() - 1) {
            return name.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    public static IFile restoreFileFromDocumentSd(DocumentFile restoredDocument) {
        SafFileSd ifile = null;
        List<DocumentFile> actualDocuments = new ArrayList<>();
        DocumentFile documentFile = restoredDocument;
        // Walks up through the parent documents and inserts each at the front, so the list runs
        // from the topmost document down to restoredDocument.
        while (documentFile != null) {
            actualDocuments.add(0, documentFile);
            documentFile = documentFile.getParentFile();
        }
        File root = null;
        // The removable SD volume path is used only if it exists on disk; otherwise the top
        // SafFileSd is built without a root File.
        String externalPath = OptionsActivity.getRemovableSdVolumePath(AppContext.getContext());
        if (externalPath != null) {
            root = new File(externalPath);
            if (!root.exists()) {
                root = null;
            }
        }
        // Builds the wrappers from top to bottom, passing each new SafFileSd the one before as its
        // parent. The last one built is returned, or null if restoredDocument was null.
        for (int i = 0; i < actualDocuments.size(); i++) {
            // only the topmost document gets the volume root
            ifile = i == 0 && root != null
                    ? new SafFileSd(actualDocuments.get(i), ifile, root)
                    : new SafFileSd(actualDocuments.get(i), ifile);
        }
        return ifile;
    }

    public static IFile restoreFileFromDocumentUsb(DocumentFile restoredDocument) {
        SafFileUsb ifile = null;
        List<DocumentFile> actualDocuments = new ArrayList<>();
        DocumentFile documentFile = restoredDocument;
        while (documentFile != null) {
            actualDocuments.add(0, documentFile);
            documentFile = documentFile.getParentFile();
        }
        // Same top-down chain as the SD version, but no volume root is attached to the top
        // document.
        for (DocumentFile internDocument : actualDocuments) {
            ifile = new SafFileUsb(internDocument, ifile);
        }
        return ifile;
    }

    /**
     * Restores original bytes count inside of file and deletes the tail.
     * Usage: if the file already has been encrypted and residing inside some container with non aligned offset and size
     * and if the file then will appear on some media with clusters(or pages), the tail with 0 bytes creates cluster
     * (or page), that has the size bigger than the original file.
     * Example - SSD page is 8-16 KBs.
     * Result - free space will be less.
     *
     * @param file If truncation failed and the resulted file equals source file, the source file will be restored.
     *             Source file has to have TAIL and CGData that was not changed.
     */
    public static boolean truncate(IFile file, long expectedLength) {
        // Leaves the file untouched and returns false unless the parent is writable and has room
        // for a full copy of expectedLength bytes.
        IFile parentFir = file.getParentFile();
        if (parentFir.canWrite()) {
            if (isSpaceEnoughForTruncate(expectedLength, parentFir)) {
                return copyTruncated(file, expectedLength);
            }
        }
        return false;
    }

    /**
     * @param file            file to truncate
     * @param expectedLength: the length of the resulted file.
     * @return true if operation is successful
     */
    private static boolean copyTruncated(IFile file, long expectedLength) {
        Context context = AppContext.getContext();
        String copiedSuffix = context.getString(R.string.protection_suffix_copy);
        // The truncated copy is written next to the original as "<name>.<copy suffix>" and later
        // renamed over it, so the original stays intact until the copy is complete.
        IFile copyFile = FileFactory.getFile(file.getParentFile(), file.getName() + "." + copiedSuffix);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = file.getInputStream(context.getContentResolver());
            if (in != null) {
                // SafFile targets get the copy created explicitly first; the new object returned
                // by createNewFile replaces the placeholder.
                if (copyFile instanceof SafFile && !copyFile.exists()) {
                    //create the SAF copy explicitly before opening its output stream
                    copyFile = copyFile.createNewFile();
                }
                out = copyFile.getOutputStream(context.getContentResolver());

                // Starts with the smaller of expectedLength and 1 MiB. With expectedLength 0 the
                // buffer is empty, so the first read returns 0 and the copy stays empty.
                final int bufferSize = expectedLength < MAX_BUFFER_LENGTH ? (int) expectedLength : MAX_BUFFER_LENGTH;
                byte[] buf = new byte[bufferSize];
                int read;
                long currentCopied = 0;
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                    currentCopied += read;

                    if (currentCopied >= expectedLength) break;
                    // Shrinks the buffer when one more full read could pass expectedLength. For
                    // example, with 2.5 MiB expected: after 2 MiB copied, 2 + 1 > 2.5, so the
                    // buffer becomes 0.5 MiB, and the third read ends at exactly 2.5 MiB.
                    long bufferedWithRead = currentCopied + buf.length;
                    if (bufferedWithRead > expectedLength) {
                        buf = new byte[(int) (expectedLength - currentCopied)];
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, metadata is refreshed so exists() sees the partial copy, which is then
            // deleted before returning false.
            if (copyFile != null) {
                copyFile.loadFileMetadataIfExists();
                if (copyFile.exists()) copyFile.delete();
            }
            return false;
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            // Refreshes the copy's cached metadata after the streams close, so its length and
            // existence are current before the rename.
            if (copyFile != null) {
                copyFile.loadFileMetadataIfExists();
            }
        }
        //TODO: compare hashes of original and created copy to make sure it is the same
        copyFile.renameTo(file, false);
        return true;
    }

    private static boolean isSpaceEnoughForTruncate(long expectedLength, IFile fileInProtectedDirectory) {
        long usableSpace = fileInProtectedDirectory.getUsableSpace();
        // A negative value means the free space is unknown; otherwise strictly more than
        // expectedLength bytes must be free.
        if (usableSpace < 0) {
            return fileInProtectedDirectory instanceof SafFile; // because for SafFile we actually have no free space value
        }
    return usableSpace > expectedLength;
    }

    public static void fillWithZeroes(FileChannel channel, IFile file, long originalDecryptedSize) {
        long size = file.length();
        // Only a file longer than originalDecryptedSize is changed; files of that size or shorter
        // return at once.
        if (size <= originalDecryptedSize) return;

        int bufSize = SeekableByteChannel.DEFAULT_ZEROES_LENGTH;
        // Zeroes at most DEFAULT_ZEROES_LENGTH bytes, and never more than the excess. For example,
        // size 10 000 with original 9 000 and a larger default gives bufSize 1 000, covering bytes
        // 9 000 to 9 999.
        if (size < originalDecryptedSize + bufSize) {
            bufSize = (int) (size - originalDecryptedSize);
        }
        ByteBuffer buf = ByteBuffer.wrap(new byte[bufSize]);

        // The zeroes are written at the end of the file, overwriting its last bufSize bytes; an
        // I/O error is only logged.
        long startPositionZeroes = size - bufSize;
        try{
            channel.position(startPositionZeroes);
            channel.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Uri checkSanitySchemeFile(Uri inUri) {
        final Uri out;
        // File URIs become content URIs under the app's provider authority, keeping the path and
        // nature_parameter; any other scheme is returned as is.
        if (ContentResolver.SCHEME_FILE.equals(inUri.getScheme())) {
            String nature = inUri.getQueryParameter("nature_parameter");
            out = Utils.buildUri(ContentResolver.SCHEME_CONTENT, "com.selberen.bestcrypt.filemanager", inUri.getPath(), nature);
        } else {
            out = inUri;
        }
        return out;
    }

    /**
     * @return the removable SD card root, or null if it is not found
     */
    public static IFile getAlternaitveRemovableSd() {
        // Uses slot 0 of the path array, and only if that path exists on disk.
        String[] externalPathArray = getExternalStoragePathArray();
        if (externalPathArray != null && externalPathArray[0] != null) {
            File file = new File(externalPathArray[0]);
            if (file.exists()) {
                return new JavaFile(file);
            }
        }
        return null;
    }

    public static IFile getAlternaitveUsbOtg() {
        String[] externalPathArray = getExternalStoragePathArray();
        // Uses slot 1 of the path array, and only if that path exists on disk.
        if (externalPathArray != null && externalPathArray[1] != null) {
            File file = new File(externalPathArray[1]);
            if (file.exists()) {
                return new JavaFile(file);
            }
        }
        return null;
    }

    private static String extractSdCardRoot(String path) {
        if (path == null) return null;
        // Takes "/storage/" plus two four-character alphanumeric groups joined by a hyphen at the
        // start of the path. For example, "/storage/AB12-CD34/Android/data/x" gives
        // "/storage/AB12-CD34", and "/storage/emulated/0/..." gives null.
        Matcher matcher = Pattern.compile("^(/storage/[A-Za-z0-9]{4}-[A-Za-z0-9]{4})").matcher(path);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String extractUsbOtgRoot(String path) {
        if (path == null) return null;
        // Same pattern and result as extractSdCardRoot.
        Matcher matcher = Pattern.compile("^(/storage/[A-Za-z0-9]{4}-[A-Za-z0-9]{4})").matcher(path);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String[] getExternalStoragePathArray() {
        // Returns a two-slot array, with null in any slot whose volume was not found.
        final String[] result = new String[2]; //index 0 is path to sd card, and index 1 is path to usb otg

        // On newer Android, each volume is classified by the text of its description. Volumes with
        // no directory or no description are skipped, and a later match overwrites an earlier one
        // in the same slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) AppContext.getContext().getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                for (StorageVolume volume : storageVolumes) {
                    File volDir = volume.getDirectory();
                    if (volDir == null) continue;
                    String volPath = volDir.getAbsolutePath();
                    String description = volume.getDescription(AppContext.getContext());

                    if (description == null) continue;
                    String toLowerDescription = description.toLowerCase();
                    if (toLowerDescription.contains("usb") || toLowerDescription.contains("otg")) {
                        result[1] = volPath;
                    } else if (toLowerDescription.contains("sd") || toLowerDescription.contains("memory card")) {
                        result[0] = volPath;
                    }
                }
            }
        } else {
            // On older Android, one entry or none means only primary storage is present, and the
            // method returns null.
            File[] externalFiles = AppContext.getContext().getExternalFilesDirs(null);
            if (externalFiles != null && externalFiles.length > 1) {
                for (File file : externalFiles) {
                    if (file == null) continue;
                    String path = file.getAbsolutePath();
                    String toLowerCase = path.toLowerCase();

                    // Both kinds of volume have the same form of root, so the first removable one is
                    // taken as the SD card and the next as the USB drive.
                    if (result[0] == null) {
                        // The primary volume's path does not match the root pattern, so it leaves
                        // slot 0 null, and the next entry is tried for the SD card.
                        result[0] = extractSdCardRoot(path);
                    } else if (result[1] == null) {
                        result[1] = extractUsbOtgRoot(path);
                    }
                }
            } else {
                return null;
            }
        }

        return result;
    }

    /**
     * @param device described externally attached hardware
     * @return true if can be this attached hardware is USB memory
     */
    public static boolean isUsbMassStorage(UsbDevice device) {
        // Null means no device, so the answer is false.
        if (device == null) return false;

        // see if the device has the mass storage USB class or an interface with it
        if (device.getDeviceClass() == android.hardware.usb.UsbConstants.USB_CLASS_MASS_STORAGE) {
            return true;
        }

        // Many devices report class 0 at device level and declare their class per interface, so
        // every interface is checked as well.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            int interfaceClass = usbInterface.getInterfaceClass();
            if (interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSdCard(Uri sdCardUri) {
        if (sdCardUri == null) return false;
        // Only file URIs count. matches() needs the whole path to equal a volume root, so
        // "/storage/AB12-CD34" is true and "/storage/AB12-CD34/dir" is false.
        if (!ContentResolver.SCHEME_FILE.equals(sdCardUri.getScheme())) return false;
        String path = sdCardUri.getPath();
        if (path == null) return false;
        Matcher matcher = Pattern.compile("^(/storage/[A-Za-z0-9]{4}-[A-Za-z0-9]{4})").matcher(path);
        return matcher.matches();
    }
}
