/*
 * Watches one file by observing its parent directory and discarding events for other names. When
 * the file is closed after writing or moved into the directory, and auto-save was on at
 * construction, it copies the file to the destination given by getFileToCopyOnStorage through
 * FileUtils.saveToDestination. After add(), a static map keyed by full path lets isObserved() look
 * up a path. stopAllFileObserversOnPath() stops and drops every observer at or below a path.
 * Neither the constructor nor add() starts watching; that happens through
 * FileObserver.startWatching.
 */
package com.selberen.bestcrypt.filewatcher;

import android.app.Activity;
import android.os.FileObserver;
import android.util.Log;

import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SingleFileObserver extends FileObserver {

    private static final int MAX_BUFFER_LENGTH = 1048576;

    /**
     * Read once in the constructor, so changing the option later does not affect an existing
     * observer.
     */
    private boolean isAutoSaveChecked;

    /**
     * Shared by all instances and keyed by directoryPath + SEPARATOR + fileName. A second add()
     * for the same path replaces the earlier entry, which is then no longer reachable through the
     * map.
     */
    private static Map<String, SingleFileObserver> fileObserversMap = new HashMap<String, SingleFileObserver>();

    private String directoryPath;
    private String fileName;

    public SingleFileObserver(IFile path, int mask, Activity context) {
        // path.getParentFile() must be non-null. The whole parent directory is watched, because
        // events are matched to the file by name in onEvent.
        super(path.getParentFile().getAbsolutePath(), mask);

        isAutoSaveChecked = OptionsFragment.getAutoSaveMode(context);
        directoryPath = path.getParentFile().getAbsolutePath();
        this.fileName = path.getName();
    }

    public static boolean isObserved(String path) {
        return fileObserversMap.get(path) != null;
    }

    @Override
    public void onEvent(int i, String s) {
        // Events with no name, or for other files in the same directory, are ignored.
        if (s != null && s.equals(fileName)) {
            String fullPath = directoryPath + IFile.SEPARATOR + s;
            // The raw event code is compared without masking, so a code that carries extra flag
            // bits falls through to the default case and triggers no save.
            switch (i) {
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
                    // Saves each time a writer closes the file.
                    saveFile(fullPath);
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
                    // A file moved in under the watched name counts as a new version and is saved
                    // too.
                    saveFile(fullPath);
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
                    Log.i("RecursiveFileObserver", "DEFAULT(" + i + ";) : " + fullPath);
                    break;
            }
        }
    }

    /**
     * Registers the observer under its full path so isObserved and stopAllFileObserversOnPath can
     * find it.
     */
    public void add() {
        fileObserversMap.put(directoryPath + IFile.SEPARATOR + fileName, this);
    }

    public static void stopAllFileObserversOnPath(IFile path) {
        Iterator<Map.Entry<String, SingleFileObserver>> it = fileObserversMap.entrySet().iterator();
        String basePath = path.getAbsolutePath();

        while (it.hasNext()) {
            Map.Entry<String, SingleFileObserver> entry = it.next();
            // Matches the path itself or any key under it as a directory; "/a/b" does not match
            // "/a/bc/file".
            if (entry.getKey().equals(basePath) || Storages.isInsideOf(basePath, entry.getKey())) {
                entry.getValue().stopWatching();
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
            }
        }
    }

    /**
     * Does nothing when auto-save was off at construction; otherwise it copies the file on every
     * call.
     */
    private void saveFile(String path) {
        if (isAutoSaveChecked) {
            JavaFile file = new JavaFile(new File(path));
            IFile fileToCopy = file.getFileToCopyOnStorage();

            FileUtils.saveToDestination(file, fileToCopy);
        }
    }
}
