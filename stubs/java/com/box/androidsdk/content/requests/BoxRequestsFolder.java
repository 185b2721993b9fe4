// Stand-in for the folder requests of the Box Android content SDK (not served by any registry),
// done on the local folder described in BoxRequest.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxListItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxVoid;

import java.io.File;
import java.util.Arrays;

/**
 * GetFolderItems returns every child in one list, sorted by path, where Box serves a folder
 * listing a page at a time. DeleteFolder removes the tree from disk instead of moving it to Box's
 * trash.
 */
public class BoxRequestsFolder {

    public static class GetFolderItems extends BoxRequest<BoxListItems, GetFolderItems> {
        public GetFolderItems(BoxSession session, String id) {
            super(session, id);
        }

        @Override
        public BoxListItems send() throws BoxException {
            File[] children = existing(id, true).listFiles();
            BoxListItems items = new BoxListItems();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    items.add(item(child));
                }
            }
            return items;
        }
    }

    public static class GetFolderInfo extends BoxRequest<BoxFolder, GetFolderInfo> {
        public GetFolderInfo(BoxSession session, String id) {
            super(session, id);
        }

        @Override
        public BoxFolder send() throws BoxException {
            return (BoxFolder) item(existing(id, true));
        }
    }

    public static class DeleteFolder extends BoxRequest<BoxVoid, DeleteFolder> {
        private boolean recursive;

        public DeleteFolder(BoxSession session, String id) {
            super(session, id);
        }

        public DeleteFolder setRecursive(boolean recursive) {
            this.recursive = recursive;
            return this;
        }

        @Override
        public BoxVoid send() throws BoxException {
            File folder = existing(id, true);
            String[] children = folder.list();
            if (ROOT_ID.equals(id) || !recursive && children != null && children.length > 0) {
                throw new BoxException("Folder cannot be deleted: " + id);
            }
            delete(folder);
            return new BoxVoid();
        }
    }

    public static class CreateFolder extends BoxRequest<BoxFolder, CreateFolder> {
        private final String name;

        public CreateFolder(BoxSession session, String parentId, String name) {
            super(session, parentId);
            this.name = name;
        }

        @Override
        public BoxFolder send() throws BoxException {
            File folder = free(existing(id, true), name);
            if (!folder.mkdir()) {
                throw new BoxException("Cannot create " + name);
            }
            return (BoxFolder) item(folder);
        }
    }

    public static class UpdateFolder extends BoxRequest<BoxFolder, UpdateFolder> {
        private String name;
        private String parentId;

        public UpdateFolder(BoxSession session, String id) {
            super(session, id);
        }

        public UpdateFolder setName(String name) {
            this.name = name;
            return this;
        }

        public UpdateFolder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        @Override
        public BoxFolder send() throws BoxException {
            if (ROOT_ID.equals(id)) {
                throw new BoxException("The root folder cannot be moved");
            }
            return (BoxFolder) update(true, name, parentId);
        }
    }
}
