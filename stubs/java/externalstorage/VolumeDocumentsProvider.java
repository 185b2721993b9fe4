// Stand-in for the system's external storage documents provider (authority
// com.android.externalstorage.documents, the one whose trees the folder picker grants): it serves
// removable volumes, each a folder of this machine, under document ids "<volume id>:<path inside
// the volume>" as the system names them. The host mounts a volume (mount) and registers the
// provider under AUTHORITY; taking a card out is unmount. The documents protocol is Android's own
// DocumentsProvider (the inner Documents); this outer provider hands each call to it, queries in
// the Bundle form that Android uses (the test runner's resolver calls the older form).
package externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Volumes live in a static map shared by every instance, so mount and unmount take effect for
 * every provider object at once.
 */
public class VolumeDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    private static final Map<String, File> VOLUMES = new ConcurrentHashMap<>();

    public static void mount(String volumeId, File folder) {
        VOLUMES.put(volumeId, folder);
    }

    public static void unmount(String volumeId) {
        VOLUMES.remove(volumeId);
    }

    private final Documents documents = new Documents();

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        documents.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sort order are dropped, so children come back in the order the file system
        // lists them.
        return documents.query(uri, projection, new Bundle(), null);
    }

    @Override
    public String getType(Uri uri) {
        return documents.getType(uri);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return documents.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return documents.openFile(uri, mode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static class Documents extends DocumentsProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            MatrixCursor result = new MatrixCursor(projection != null ? projection
                    : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
            for (String volume : VOLUMES.keySet()) {
                // The title is the volume id and no free-space column is given, whereas the system
                // provider titles a root with the volume's description and reports available
                // bytes.
                result.newRow().add(Root.COLUMN_ROOT_ID, volume).add(Root.COLUMN_DOCUMENT_ID, volume + ":")
                        .add(Root.COLUMN_TITLE, volume).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
            }
            return result;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
            addRow(result, documentId, existing(documentId));
            return result;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
                throws FileNotFoundException {
            MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
            File[] children = existing(parentDocumentId).listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(result, childId(parentDocumentId, child.getName()), child);
                }
            }
            return result;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(existing(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName)
                throws FileNotFoundException {
            File file = new File(existing(parentDocumentId), displayName);
            try {
                // A name that already exists makes creation fail here, whereas the system provider
                // picks a unique name instead.
                if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile())) {
                    throw new IllegalStateException("Failed to create " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return childId(parentDocumentId, displayName);
        }

        @Override
        public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
            File file = existing(documentId);
            File target = new File(file.getParentFile(), displayName);
            if (target.exists() || !file.renameTo(target)) {
                throw new IllegalStateException("Failed to rename " + file);
            }
            return childId(documentId.substring(0, documentId.lastIndexOf(documentId.contains("/") ? '/' : ':') + 1), displayName);
        }

        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            if (!delete(existing(documentId))) {
                throw new IllegalStateException("Failed to delete " + documentId);
            }
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
        }

        private static boolean delete(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            return file.delete();
        }

        private static String childId(String parentId, String name) {
            return parentId.endsWith(":") || parentId.endsWith("/") ? parentId + name : parentId + "/" + name;
        }

        /** The file a document id names; FileNotFoundException when its volume is out or it is gone. */
        private static File existing(String documentId) throws FileNotFoundException {
            int colon = documentId.indexOf(':');
            File volume = colon < 0 ? null : VOLUMES.get(documentId.substring(0, colon));
            File file = volume == null ? null : new File(volume, documentId.substring(colon + 1));
            if (file == null || !file.exists()) {
                throw new FileNotFoundException("Missing document " + documentId);
            }
            return file;
        }

        private static void addRow(MatrixCursor result, String documentId, File file) {
            boolean isRoot = documentId.endsWith(":");
            String name = isRoot ? documentId.substring(0, documentId.length() - 1) : file.getName();
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
            result.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, name)
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                            : type != null ? type : "application/octet-stream")
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_FLAGS, flags | (isRoot ? 0 : Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME));
        }
    }
}
