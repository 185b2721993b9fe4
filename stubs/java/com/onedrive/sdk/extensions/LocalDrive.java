// Stand-in for the request builders of the OneDrive SDK for Android (drive, item, children,
// content, copy, upload session; not served by any registry). Each builder's buildRequest() returns
// the builder itself, and the requests work at once on a folder of this machine
// (localcloud.LocalCloudRoot, service "onedrive"): an item's id is its path relative to that
// folder, and "root" is the folder itself.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.AsyncMonitor;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.Option;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Each request runs at once on the calling thread against the local folder, and fails with a
 * ClientException when nobody is signed in, because signedIn() or existing() runs before any work.
 */
public class LocalDrive {

    private static final String ROOT_ID = "root";

    private final java.io.File root;
    private final MSAAuthenticator authenticator;

    LocalDrive(java.io.File root, MSAAuthenticator authenticator) {
        this.root = root;
        this.authenticator = authenticator;
    }

    public ItemBuilder getItems(String id) {
        return new ItemBuilder(id);
    }

    public ItemBuilder getRoot() {
        return new ItemBuilder(ROOT_ID);
    }

    public LocalDrive buildRequest() {
        return this;
    }

    public Drive get() {
        signedIn();
        Drive drive = new Drive();
        drive.quota = new Drive.Quota();
        // The remaining quota is the free space of the disk that holds the folder, not the
        // account's quota as the service reports it.
        drive.quota.remaining = root.getUsableSpace();
        return drive;
    }

    private void signedIn() {
        if (authenticator.getAccountInfo() == null) {
            throw new ClientException("Not signed in", null);
        }
    }

    private java.io.File file(String id) {
        return ROOT_ID.equals(id) ? root : new java.io.File(root, id);
    }

    private java.io.File existing(String id) {
        signedIn();
        java.io.File file = file(id);
        if (id == null || !file.exists()) {
            throw new ClientException("Item not found: " + id, null);
        }
        return file;
    }

    private static java.io.File free(java.io.File folder, String name) {
        if (!folder.isDirectory() || name == null || name.length() == 0 || name.contains("/")
                || name.equals(".") || name.equals("..")) {
            throw new ClientException("Bad name or parent: " + name, null);
        }
        java.io.File file = new java.io.File(folder, name);
        if (file.exists()) {
            throw new ClientException("Name already exists: " + name, null);
        }
        return file;
    }

    private String idOf(java.io.File file) {
        return file.equals(root) ? ROOT_ID : file.getPath().substring(root.getPath().length() + 1);
    }

    private Item item(java.io.File file, boolean withChildren) {
        Item item = new Item();
        item.id = idOf(file);
        item.name = file.equals(root) ? ROOT_ID : file.getName();
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        if (file.isDirectory()) {
            java.io.File[] children = file.listFiles();
            item.size = 0L;
            item.folder = new Folder();
            item.folder.childCount = children == null ? 0 : children.length;
            if (withChildren) {
                List<Item> page = new ArrayList<>();
                if (children != null) {
                    Arrays.sort(children);
                    for (java.io.File child : children) {
                        page.add(item(child, false));
                    }
                }
                item.children = new ItemCollectionPage(page);
            }
        } else {
            item.size = file.length();
            item.file = new File();
            item.file.mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        if (!file.equals(root)) {
            java.io.File parent = file.getParentFile();
            // parentReference.driveId is never set here, whereas the service fills it in.
            item.parentReference = new ItemReference();
            item.parentReference.id = idOf(parent);
            item.parentReference.path = "/drive/root:" + (parent.equals(root) ? "" : "/" + idOf(parent));
        }
        return item;
    }

    private static void delete(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new ClientException("Cannot delete " + file.getName(), null);
        }
    }

    private static long copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[65536];
        long done = 0;
        int read;
        while (done < limit && (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit - done))) > 0) {
            out.write(buffer, 0, read);
            done += read;
        }
        return done;
    }

    private static void copyTree(java.io.File source, java.io.File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.mkdir()) {
                throw new IOException("Cannot create " + target.getName());
            }
            String[] names = source.list();
            for (String name : names == null ? new String[0] : names) {
                copyTree(new java.io.File(source, name), new java.io.File(target, name));
            }
        } else {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                copy(in, out, Long.MAX_VALUE);
            }
        }
    }

    /** Writes the stream to a temporary file beside the drive's folder, then moves it to target. */
    private Item store(InputStream in, java.io.File target, long size, int chunk, IProgressCallback<?> progress) throws IOException {
        java.io.File temp = java.io.File.createTempFile("upload", ".part", root.getParentFile());
        try {
            long done = 0;
            try (OutputStream out = new FileOutputStream(temp)) {
                long read;
                do {
                    read = copy(in, out, chunk);
                    done += read;
                    if (progress != null && read > 0) {
                        progress.progress(done, size);
                    }
                } while (read == chunk);
            }
            if (size >= 0 && done != size) {
                throw new ClientException("Upload of " + done + " bytes, " + size + " declared", null);
            }
            if (target.isDirectory() || target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new ClientException("Cannot write " + target.getName(), null);
            }
            return item(target, false);
        } finally {
            temp.delete();
        }
    }

    public class ItemBuilder {
        private final String id;
        private String expand = "";

        ItemBuilder(String id) {
            this.id = id;
        }

        public ItemBuilder buildRequest() {
            return this;
        }

        /** Only "children" is honoured. */
        public ItemBuilder expand(String expand) {
            this.expand = expand;
            return this;
        }

        public Item get() {
            return item(existing(id), expand.startsWith("children") || expand.contains(",children"));
        }

        public void delete() {
            if (ROOT_ID.equals(id)) {
                throw new ClientException("The root cannot be deleted", null);
            }
            // The item and everything under it are removed from disk at once, whereas the service
            // moves a deleted item to its recycle bin.
            LocalDrive.delete(existing(id));
        }

        /** Renames and/or moves: a null name or parent reference keeps the old one. */
        public Item update(Item changes) {
            java.io.File source = existing(id);
            java.io.File parent = changes.parentReference != null && changes.parentReference.id != null
                    ? existing(changes.parentReference.id) : source.getParentFile();
            java.io.File target = new java.io.File(parent, changes.name != null ? changes.name : source.getName());
            if (ROOT_ID.equals(id)) {
                throw new ClientException("The root cannot be moved", null);
            }
            if (!target.equals(source)) {
                target = free(parent, target.getName());
                if (!source.renameTo(target)) {
                    throw new ClientException("Cannot move " + id, null);
                }
            }
            return item(target, false);
        }

        public ChildrenBuilder getChildren() {
            return new ChildrenBuilder(id);
        }

        public ContentBuilder getContent() {
            return new ContentBuilder(id);
        }

        public CopyBuilder getCopy(String name, ItemReference parent) {
            return new CopyBuilder(id, name, parent);
        }

        public ItemBuilder getItemWithPath(String path) {
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            return new ItemBuilder(ROOT_ID.equals(id) ? path : id + "/" + path);
        }

        public SessionBuilder getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
            // The descriptor is ignored, so no item properties it carries reach the session.
            return new SessionBuilder(id);
        }
    }

    public class ChildrenBuilder {
        private final String parentId;

        ChildrenBuilder(String parentId) {
            this.parentId = parentId;
        }

        public ChildrenBuilder buildRequest() {
            return this;
        }

        public ItemBuilder byId(String name) {
            return new ItemBuilder(ROOT_ID.equals(parentId) ? name : parentId + "/" + name);
        }

        /** Creates a folder (the only kind of child the app creates this way). */
        public Item create(Item child) {
            java.io.File folder = free(existing(parentId), child.name);
            if (child.folder == null || !folder.mkdir()) {
                throw new ClientException("Cannot create " + child.name, null);
            }
            return item(folder, false);
        }
    }

    public class ContentBuilder {
        private final String id;
        private List<Option> options;

        ContentBuilder(String id) {
            this.id = id;
        }

        public ContentBuilder buildRequest() {
            return this;
        }

        public ContentBuilder buildRequest(List<Option> options) {
            this.options = options;
            return this;
        }

        /** The content, or the part that a "Range: bytes=from-to" header option names. */
        public InputStream get() {
            java.io.File file = existing(id);
            try {
                if (options != null) {
                    for (Option option : options) {
                        if ("Range".equalsIgnoreCase(option.getName()) && option.getValue().startsWith("bytes=")) {
                            String[] range = option.getValue().substring(6).split("-", -1);
                            long from = Long.parseLong(range[0]);
                            // The requested part is read whole into memory before it is returned,
                            // whereas the service streams the range from the server.
                            long to = range[1].length() > 0 ? Math.min(Long.parseLong(range[1]), file.length() - 1) : file.length() - 1;
                            byte[] part = new byte[(int) Math.max(0, to - from + 1)];
                            try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
                                in.seek(from);
                                in.readFully(part);
                            }
                            return new java.io.ByteArrayInputStream(part);
                        }
                    }
                }
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new ClientException("Download failed: " + id, e);
            }
        }

        public Item put(byte[] content) {
            java.io.File target = file(id);
            existing(idOf(target.getParentFile()));
            try {
                return store(new java.io.ByteArrayInputStream(content), target, content.length, Math.max(content.length, 1), null);
            } catch (IOException e) {
                throw new ClientException("Upload failed: " + id, e);
            }
        }
    }

    public class CopyBuilder {
        private final String id;
        private final String name;
        private final ItemReference parent;

        CopyBuilder(String id, String name, ItemReference parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }

        public CopyBuilder buildRequest() {
            return this;
        }

        public void create(ICallback<AsyncMonitor<Item>> callback) {
            java.io.File target;
            try {
                java.io.File source = existing(id);
                target = free(existing(parent.id), name != null ? name : source.getName());
                // The whole tree is copied before the callback runs, so the monitor already holds
                // the finished copy, whereas the service copies in the background and reports
                // through polling.
                copyTree(source, target);
            } catch (IOException e) {
                callback.failure(new ClientException("Copy failed: " + id, e));
                return;
            } catch (ClientException e) {
                callback.failure(e);
                return;
            }
            callback.success(new AsyncMonitor<>(item(target, false)));
        }
    }

    public class SessionBuilder {
        private final String id;

        SessionBuilder(String id) {
            this.id = id;
        }

        public SessionBuilder buildRequest() {
            return this;
        }

        public UploadSession post() {
            signedIn();
            return new UploadSession(id);
        }
    }

    public class UploadSession {
        private final String id;

        UploadSession(String id) {
            this.id = id;
        }

        public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream in, int size, Class<T> type) {
            // The client argument is ignored, and the provider writes straight into the local
            // folder.
            return new ChunkedUploadProvider<>(id, in, size, type);
        }
    }

    public class ChunkedUploadProvider<T> {
        private final String id;
        private final InputStream in;
        private final int size;
        private final Class<T> type;

        ChunkedUploadProvider(String id, InputStream in, int size, Class<T> type) {
            this.id = id;
            this.in = in;
            this.size = size;
            this.type = type;
        }

        /** Sends the stream in chunks (320 KiB unless given) and creates missing parent folders. */
        public void upload(List<Option> options, IProgressCallback<T> callback, int... chunkSize) throws IOException {
            java.io.File target = file(id);
            Item item;
            try {
                signedIn();
                target.getParentFile().mkdirs();
                // The options argument is ignored here; the service sends them with each chunk
                // request.
                item = store(in, target, size, chunkSize.length > 0 ? chunkSize[0] : 320 * 1024, callback);
            } catch (ClientException e) {
                callback.failure(e);
                return;
            } finally {
                in.close();
            }
            callback.success(type.cast(item));
        }
    }
}
