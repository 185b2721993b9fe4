/*
 * Serves an IFile through an AsyncHttpServer response. It sets a Content-Type header only if none
 * is present, guessing it from the file path and falling back to application/octet-stream. It then
 * streams the file and its length through a 64 KiB buffer. If the file cannot be opened, the
 * response ends with status 404.
 */
package com.selberen.bestcrypt.server.koush;

import android.content.ContentResolver;

import com.selberen.bestcrypt.file.IFile;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SimpleWebServerResponse {

    private AsyncHttpServerResponse res;

    public SimpleWebServerResponse(AsyncHttpServerResponse res) {
        this.res = res;
    }

    public void sendFile(IFile file, ContentResolver contentResolver) {
        try {

            String contentType = res.getHeaders().get("Content-Type");
            if (contentType == null) {
                contentType = AsyncHttpServer.tryGetContentType(file.getAbsolutePath());
                if (contentType == null)
                    contentType = "application/octet-stream";
                res.getHeaders().set("Content-Type", contentType);
            }

            InputStream is = file.getInputStream(contentResolver);
            res.sendStream(new BufferedInputStream(is, 65536), file.length());
        } catch (FileNotFoundException e) {
            res.code(404);
            res.end();
        }
    }
}
