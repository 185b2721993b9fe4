package com.selberen.bestcrypt.service.copy;

import android.content.Context;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.util.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The clipboard of copied or cut items. Paste hands the items to CopyService and empties it.
 */
public class CopyHelper {

    public enum Operation {
        COPY,
        CUT
    }

    private final List<FileHolder> clipboard = new ArrayList<>();
    private Operation operation = Operation.COPY;

    public synchronized void copy(List<FileHolder> items) {
        set(items, Operation.COPY);
    }

    public synchronized void copy(FileHolder item) {
        set(single(item), Operation.COPY);
    }

    public synchronized void cut(List<FileHolder> items) {
        set(items, Operation.CUT);
    }

    public synchronized void cut(FileHolder item) {
        set(single(item), Operation.CUT);
    }

    private static List<FileHolder> single(FileHolder item) {
        List<FileHolder> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private void set(List<FileHolder> items, Operation operation) {
        clipboard.clear();
        clipboard.addAll(items);
        this.operation = operation;
    }

    public synchronized boolean canPaste() {
        return !clipboard.isEmpty();
    }

    public synchronized int getItemCount() {
        return clipboard.size();
    }

    public synchronized Operation getOperationType() {
        return operation;
    }

    public synchronized List<FileHolder> getCopiedFileList() {
        return new ArrayList<>(clipboard);
    }

    public synchronized void clear() {
        clipboard.clear();
    }

    /**
     * True when the target is one of the clipped folders or lies inside one, where pasting would
     * copy a folder into itself.
     */
    public synchronized boolean isRecursive(IFile target) {
        for (FileHolder holder : clipboard) {
            IFile file = holder.getFile();
            if (file.equals(target) || FileUtils.isFileInsideOfFolder(target, file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies or moves the clipped items into the target folder and empties the clipboard.
     */
    public synchronized void paste(Context context, IFile target) {
        if (clipboard.isEmpty()) return;
        List<FileHolder> items = new ArrayList<>(clipboard);
        if (operation == Operation.CUT) {
            CopyService.moveTo(context, items, target);
        } else {
            CopyService.copyTo(context, items, target);
        }
        clipboard.clear();
    }

    /**
     * Drops the clipped item that the incompletely copied file ("name.suffix") stands for.
     */
    public synchronized boolean removeByName(IFile incompleteFile, String suffix) {
        String name = incompleteFile.getName();
        String ending = "." + suffix;
        if (name.endsWith(ending)) {
            name = name.substring(0, name.length() - ending.length());
        }
        for (Iterator<FileHolder> it = clipboard.iterator(); it.hasNext(); ) {
            if (name.equals(it.next().getFile().getName())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Drops items inside the given storage, which is being closed.
     */
    public synchronized void removeStorageFiles(IStorage storage) {
        for (Iterator<FileHolder> it = clipboard.iterator(); it.hasNext(); ) {
            IFile file = it.next().getFile();
            if (file instanceof NativeFile && Storages.isInsideOf(storage.getPath(), file.getUri().getPath())) {
                it.remove();
            }
        }
    }

    /**
     * Drops every item inside a storage, when all storages close.
     */
    public synchronized void removeAllStorageFiles() {
        for (Iterator<FileHolder> it = clipboard.iterator(); it.hasNext(); ) {
            if (it.next().getFile() instanceof NativeFile) {
                it.remove();
            }
        }
    }

    /**
     * Drops items on a removable card, which is being ejected.
     */
    public synchronized void removeSecondaryCardFiles() {
        for (Iterator<FileHolder> it = clipboard.iterator(); it.hasNext(); ) {
            if (it.next().getFile() instanceof SafFile) {
                it.remove();
            }
        }
    }
}
