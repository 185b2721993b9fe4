/*
 * Reads a share file through its own input stream and ties the file handle's life to that
 * stream's.
 */
package com.selberen.bestcrypt.file.share.wrapper;

import com.hierynomus.smbj.share.File;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads an open share file; closing the stream closes the handle.
 */
public class SmbInputStream extends FilterInputStream {

    private final File file;

    public SmbInputStream(File file) {
        super(file.getInputStream());
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // In finally, so the handle closes even when closing the stream throws.
            file.close();
        }
    }
}
