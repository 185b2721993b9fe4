/*
 * Watches one file inside a storage by observing its parent directory. Each time that file is
 * closed after writing, it copies the file to its cloud mirror, taken from
 * Clouds.getFileToCopyMirrorOnCloud, through FileUtils.saveToDestination. No option setting gates
 * this copy. After add(), observers sit in a static map keyed by full path; isObserved() queries
 * it, and stopAllFileObserversOnPath() stops and removes every observer at or below a path.
 * Construction alone neither registers nor starts watching.
 */
package com.selberen.bestcrypt.filewatcher;

import android.os.FileObserver;
import android.util.Log;

import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StorageFileObserver extends FileObserver {

    public static final String ACTION_SHOW_CORNER_PROGRESS = "com.selberen.bestcrypt.action.SHOW_CORNER_PROGRESS";
    public static final String ACTION_HIDE_CORNER_PROGRESS = "com.selberen.bestcrypt.action.HIDE_CORNER_PROGRESS";

    /**
     * Shared across all instances and keyed by full file path. Adding an observer for an already
     * registered path replaces the earlier map entry.
     */
    private static Map<String, StorageFileObserver> fileObserversMap = new HashMap<String, StorageFileObserver>();

    private String directoryPath;
    private String fileName;

    public StorageFileObserver(IFile path, int mask) {
        // path.getParentFile() must be non-null. The directory is watched rather than the file,
        // and events are filtered by name.
        super(path.getParentFile().getAbsolutePath(), mask);

        directoryPath = path.getParentFile().getAbsolutePath();
        this.fileName = path.getName();
    }

    public static boolean isObserved(String path) {
        return fileObserversMap.get(path) != null;
    }

    @Override
    public void onEvent(int i, String s) {

        // Only events naming this file are handled; those with a null name are skipped.
        if (s != null && s.equals(fileName)) {
            String fullPath = directoryPath + IFile.SEPARATOR + s;

            // Clears bits outside ALL_EVENTS, so a CLOSE_WRITE carrying an extra high flag bit
            // still matches its case below.
            int actionRequest = i & FileObserver.ALL_EVENTS;

            switch (actionRequest) {
                case FileObserver.ACCESS:
                    Log.i("RecursiveFileObserver", "ACCESS: " + fullPath);
                    break;
                case FileObserver.MODIFY:
                    Log.i("RecursiveFileObserver", "MODIFY: " + fullPath);
                    break;
                case FileObserver.ATTRIB:
                    Log.i("RecursiveFileObserver", "ATTRIB: " + fullPath);
                    break;
                case FileObserver.CLOSE_WRITE:
                    Log.i("RecursiveFileObserver", "CLOSE_WRITE: " + fullPath);
                    // Every close after writing triggers a full copy to the cloud mirror, even if
                    // nothing changed.
                    JavaFile file = new JavaFile(new File(fullPath));
                    IFile fileToCopy = Clouds.getFileToCopyMirrorOnCloud(file);

                    FileUtils.saveToDestination(file, fileToCopy);
                    break;
                case FileObserver.CLOSE_NOWRITE:
                    Log.i("RecursiveFileObserver", "CLOSE_NOWRITE: " + fullPath);
                    break;
                case FileObserver.OPEN:
                    Log.i("RecursiveFileObserver", "OPEN: " + fullPath);
                    break;
                case FileObserver.MOVED_FROM:
                    Log.i("RecursiveFileObserver", "MOVED_FROM: " + fullPath);
                    break;
                case FileObserver.MOVED_TO:
                    Log.i("RecursiveFileObserver", "MOVED_TO: " + fullPath);
                    break;
                case FileObserver.CREATE:
                    Log.i("RecursiveFileObserver", "CREATE: " + fullPath);
                    break;
                case FileObserver.DELETE:
                    Log.i("RecursiveFileObserver", "DELETE: " + fullPath);
                    break;
                case FileObserver.DELETE_SELF:
                    Log.i("RecursiveFileObserver", "DELETE_SELF: " + fullPath);
                    break;
                case FileObserver.MOVE_SELF:
                    Log.i("RecursiveFileObserver", "MOVE_SELF: " + fullPath);
                    break;
                default:
                    // Logs the masked code, so flag bits cleared above are not shown.
                    Log.i("RecursiveFileObserver", "DEFAULT(" + actionRequest + ";) : " + fullPath);
                    break;
            }
        }
    }

    public void add() {
        // Needed before isObserved or stopAllFileObserversOnPath can see this observer.
        fileObserversMap.put(directoryPath + IFile.SEPARATOR + fileName, this);
    }

    public static void stopAllFileObserversOnPath(IFile path) {
        Iterator<Map.Entry<String, StorageFileObserver>> it = fileObserversMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, StorageFileObserver> entry = it.next();
            // Matches the path itself or anything below it, so "/a/b" does not match "/a/bc/file".
            // Entries are removed through the iterator to avoid ConcurrentModificationException.
            String basePath = path.getAbsolutePath();
            if (entry.getKey().equals(basePath) || Storages.isInsideOf(basePath, entry.getKey())) {
                // Each match is stopped and then removed through the iterator, so the loop can
                // keep going safely.
                entry.getValue().stopWatching();
                it.remove();
            }
        }
    }
}
