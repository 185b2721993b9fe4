// Stand-in for BoxApiFile of the Box Android content SDK (not served by any registry): makes the
// file requests of a session (see requests/BoxRequest for where they work).
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.InputStream;
import java.io.OutputStream;

public class BoxApiFile {

    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsFile.DownloadFile getDownloadRequest(OutputStream target, String id) {
        return new BoxRequestsFile.DownloadFile(session, id, target);
    }

    public BoxRequestsFile.UploadFile getUploadRequest(InputStream in, String name, String parentId) {
        return new BoxRequestsFile.UploadFile(session, in, name, parentId);
    }

    public BoxRequestsFile.UploadNewVersion getUploadNewVersionRequest(InputStream in, String id) {
        return new BoxRequestsFile.UploadNewVersion(session, in, id);
    }

    public BoxRequestsFile.DeleteFile getDeleteRequest(String id) {
        return new BoxRequestsFile.DeleteFile(session, id);
    }

    public BoxRequestsFile.CopyFile getCopyRequest(String id, String parentId) {
        return new BoxRequestsFile.CopyFile(session, id, parentId);
    }

    public BoxRequestsFile.GetFileInfo getInfoRequest(String id) {
        return new BoxRequestsFile.GetFileInfo(session, id);
    }

    public BoxRequestsFile.UpdateFile getUpdateRequest(String id) {
        return new BoxRequestsFile.UpdateFile(session, id);
    }
}
