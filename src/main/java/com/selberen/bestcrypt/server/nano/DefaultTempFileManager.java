/*
 * Creates temp files for a request in the system temp folder and remembers each one, so that clear
 * can close its stream and delete it. A file's stream exists only after open, and delete closes it
 * first.
 */
package com.selberen.bestcrypt.server.nano;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the temp files of one request (uploaded bodies) in the system temp folder and deletes
 * them all when the request is done.
 */
public class DefaultTempFileManager implements TempFileManager {

    private final File tmpdir = new File(System.getProperty("java.io.tmpdir"));
    private final List<TempFile> tempFiles = new ArrayList<>();

    @Override
    public TempFile createTempFile() throws Exception {
        // createTempFile picks a unique name and creates the file at once, so it exists before
        // open is called.
        final File file = File.createTempFile("NanoHTTPD-", "", tmpdir);
        TempFile tempFile = new TempFile() {
            private OutputStream stream;

            @Override
            public OutputStream open() throws Exception {
                stream = new FileOutputStream(file);
                return stream;
            }

            @Override
            public void delete() throws Exception {
                if (stream != null) stream.close();
                file.delete();
            }

            @Override
            public String getName() {
                return file.getAbsolutePath();
            }
        };
        tempFiles.add(tempFile);
        return tempFile;
    }

    @Override
    public void clear() {
        for (TempFile file : tempFiles) {
            try {
                // Failures are swallowed so one bad file does not keep the rest from being
                // deleted.
                file.delete();
            } catch (Exception ignored) {
            }
        }
        tempFiles.clear();
    }
}
