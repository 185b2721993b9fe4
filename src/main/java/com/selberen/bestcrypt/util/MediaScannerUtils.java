package com.selberen.bestcrypt.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the media library about changed local files. The scanner adds files that exist, drops the
 * ones that are gone, and hides folders holding a ".nomedia" file. Files in containers, on clouds
 * or on shares are never reported.
 */
public final class MediaScannerUtils {

    private MediaScannerUtils() {
    }

    public static void informItemAdded(Context context, IFile file) {
        scan(context, file, false);
    }

    public static void informItemDeleted(Context context, IFile file) {
        scan(context, file, false);
    }

    public static void informFolderAdded(Context context, IFile folder) {
        scan(context, folder, true);
    }

    public static void informFolderDeleted(Context context, IFile folder) {
        scan(context, folder, true);
    }

    private static void scan(Context context, IFile file, boolean withContent) {
        if (!(file instanceof JavaFile)) {
            return;
        }
        List<String> paths = new ArrayList<>();
        collect(file, withContent, paths);
        MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
    }

    private static void collect(IFile file, boolean withContent, List<String> paths) {
        paths.add(file.getAbsolutePath());
        if (withContent && Boolean.TRUE.equals(file.isDirectory())) {
            IFile[] children = file.listFiles();
            if (children != null) {
                for (IFile child : children) {
                    collect(child, true, paths);
                }
            }
        }
    }
}
