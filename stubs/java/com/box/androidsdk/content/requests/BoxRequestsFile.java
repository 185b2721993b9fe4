// Stand-in for the file requests of the Box Android content SDK (not served by any registry), done
// on the local folder described in BoxRequest.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxVoid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every request acts on local files when send() runs, and DeleteFile removes the file from disk at
 * once, while Box by default moves a deleted item to its trash, where it can still be restored.
 */
public class BoxRequestsFile {

    public static class DownloadFile extends BoxRequest<BoxDownload, DownloadFile> {
        private final OutputStream target;
        private long from = 0;
        private long to = Long.MAX_VALUE - 1;

        public DownloadFile(BoxSession session, String id, OutputStream target) {
            super(session, id);
            this.target = target;
        }

        /** Both ends are inclusive, as in an HTTP Range header. */
        public DownloadFile setRange(long from, long to) {
            this.from = from;
            this.to = to;
            return this;
        }

        @Override
        public BoxDownload send() throws BoxException {
            File file = existing(id, false);
            try (InputStream in = new FileInputStream(file)) {
                long skipped = 0;
                while (skipped < from) {
                    long n = in.skip(from - skipped);
                    if (n <= 0) break;
                    skipped += n;
                }
                // A range that starts past the end of the file gives an empty download with no
                // error, where an HTTP server would answer 416 Range Not Satisfiable; when to is
                // below from, the limit is zero or negative and nothing is written.
                copy(in, target, to - from + 1, null);
                target.flush();
            } catch (IOException e) {
                throw new BoxException("Download failed", e);
            }
            return new BoxDownload();
        }
    }

    public static class UploadFile extends BoxRequest<BoxFile, UploadFile> {
        private final InputStream in;
        private final String name;
        private ProgressListener listener;

        public UploadFile(BoxSession session, InputStream in, String name, String parentId) {
            super(session, parentId);
            this.in = in;
            this.name = name;
        }

        public UploadFile setProgressListener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            return store(in, free(existing(id, true), name), listener);
        }
    }

    public static class UploadNewVersion extends BoxRequest<BoxFile, UploadNewVersion> {
        private final InputStream in;
        private ProgressListener listener;

        public UploadNewVersion(BoxSession session, InputStream in, String id) {
            super(session, id);
            this.in = in;
        }

        public UploadNewVersion setProgressListener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            return store(in, existing(id, false), listener);
        }
    }

    public static class DeleteFile extends BoxRequest<BoxVoid, DeleteFile> {
        public DeleteFile(BoxSession session, String id) {
            super(session, id);
        }

        @Override
        public BoxVoid send() throws BoxException {
            delete(existing(id, false));
            return new BoxVoid();
        }
    }

    public static class CopyFile extends BoxRequest<BoxFile, CopyFile> {
        private final String parentId;

        public CopyFile(BoxSession session, String id, String parentId) {
            super(session, id);
            this.parentId = parentId;
        }

        @Override
        public BoxFile send() throws BoxException {
            File source = existing(id, false);
            File target = free(existing(parentId, true), source.getName());
            copyFile(source, target);
            return (BoxFile) item(target);
        }
    }

    public static class GetFileInfo extends BoxRequest<BoxFile, GetFileInfo> {
        public GetFileInfo(BoxSession session, String id) {
            super(session, id);
        }

        @Override
        public BoxFile send() throws BoxException {
            return (BoxFile) item(existing(id, false));
        }
    }

    public static class UpdateFile extends BoxRequest<BoxFile, UpdateFile> {
        private String name;
        private String parentId;

        public UpdateFile(BoxSession session, String id) {
            super(session, id);
        }

        public UpdateFile setName(String name) {
            this.name = name;
            return this;
        }

        public UpdateFile setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            return (BoxFile) update(false, name, parentId);
        }
    }
}
