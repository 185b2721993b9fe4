// Stand-in for the request base of the Box Android content SDK (not served by any registry). The
// requests work on the session's folder of this machine (localcloud.LocalCloudRoot): an item's id
// is its path relative to that folder, and "0" is the folder itself (Box's root folder id).
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests act on files in the signed-in session's folder: existing() resolves an id to a file or
 * throws BoxException, and item() turns a file into a BoxFile or BoxFolder. Unlike Box, which
 * reports a folder's size as the total of its contents, item() gives every folder a size of 0 and
 * marks every item active.
 */
public abstract class BoxRequest<T, R extends BoxRequest<T, R>> {

    static final String ROOT_ID = "0";

    private final BoxSession session;
    final String id;

    BoxRequest(BoxSession session, String id) {
        this.session = session;
        this.id = id;
    }

    public abstract T send() throws BoxException;

    public BoxSession getSession() {
        return session;
    }

    /** All fields are always sent. */
    @SuppressWarnings("unchecked")
    public R setFields(String... fields) {
        return (R) this;
    }

    File root() throws BoxException {
        if (session.getAuthInfo() == null) {
            throw new BoxException("Not signed in");
        }
        return session.getRoot();
    }

    /** The existing file (folder == false) or folder (folder == true) with this id. */
    File existing(String itemId, boolean folder) throws BoxException {
        File root = root();
        File file = ROOT_ID.equals(itemId) ? root : new File(root, itemId);
        if (itemId == null || !file.exists() || file.isDirectory() != folder) {
            throw new BoxException("Item not found: " + itemId);
        }
        return file;
    }

    /** A name that is still free in a folder. */
    static File free(File folder, String name) throws BoxException {
        if (name == null || name.length() == 0 || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new BoxException("Bad name: " + name);
        }
        File file = new File(folder, name);
        if (file.exists()) {
            throw new BoxException("Item name in use: " + name);
        }
        return file;
    }

    BoxItem item(File file) throws BoxException {
        File root = root();
        Map<String, Object> map = new LinkedHashMap<>();
        boolean folder = file.isDirectory();
        map.put("type", folder ? BoxFolder.TYPE : BoxFile.TYPE);
        map.put("id", idOf(root, file));
        map.put("name", file.equals(root) ? "All Files" : file.getName());
        map.put("size", folder ? 0L : file.length());
        map.put("modified_at", new Date(file.lastModified()));
        map.put("item_status", "active");
        if (!file.equals(root)) {
            Map<String, Object> parent = new LinkedHashMap<>();
            File parentFile = file.getParentFile();
            parent.put("type", BoxFolder.TYPE);
            parent.put("id", idOf(root, parentFile));
            parent.put("name", parentFile.equals(root) ? "All Files" : parentFile.getName());
            map.put("parent", new BoxFolder(parent));
        }
        return folder ? new BoxFolder(map) : new BoxFile(map);
    }

    private static String idOf(File root, File file) {
        return file.equals(root) ? ROOT_ID : file.getPath().substring(root.getPath().length() + 1);
    }

    /** Renames and/or moves the item; a null name or parent id keeps the old one. */
    BoxItem update(boolean folder, String name, String parentId) throws BoxException {
        File source = existing(id, folder);
        File parent = parentId != null ? existing(parentId, true) : source.getParentFile();
        File target = new File(parent, name != null ? name : source.getName());
        if (!target.equals(source)) {
            target = free(parent, target.getName());
            if (!source.renameTo(target)) {
                throw new BoxException("Cannot move " + id);
            }
        }
        return item(target);
    }

    static void delete(File file) throws BoxException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new BoxException("Cannot delete " + file.getName());
        }
    }

    /** Copies in to out; with a listener, reports the bytes done after each buffer. */
    static long copy(InputStream in, OutputStream out, long limit, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[65536];
        long done = 0;
        int read;
        while (done < limit && (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit - done))) > 0) {
            out.write(buffer, 0, read);
            done += read;
            if (listener != null) {
                listener.onProgressChanged(done, done + in.available());
            }
        }
        return done;
    }

    /** Writes the stream to a temporary file beside the folder, then moves it to target. */
    BoxFile store(InputStream in, File target, ProgressListener listener) throws BoxException {
        File temp = null;
        try {
            temp = File.createTempFile("upload", ".part", root().getParentFile());
            try (OutputStream out = new FileOutputStream(temp)) {
                copy(in, out, Long.MAX_VALUE, listener);
            } finally {
                in.close();
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new BoxException("Cannot write " + target.getName());
            }
            return (BoxFile) item(target);
        } catch (IOException e) {
            throw new BoxException("Upload failed", e);
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    static void copyFile(File source, File target) throws BoxException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out, Long.MAX_VALUE, null);
        } catch (IOException e) {
            target.delete();
            throw new BoxException("Copy failed", e);
        }
    }
}
