/*
 * Wraps an IFile's input stream, adds up the bytes returned by the array read method, and reports
 * that running total with the file length to a Dropbox ProgressListener. The constructor opens the
 * stream at once. A FileNotFoundException is stored and thrown on the first read instead of from
 * the constructor. close closes the inner stream only if it was opened.
 */
package com.selberen.bestcrypt.file;

import android.content.ContentResolver;

import com.dropbox.client2.ProgressListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ByteCountingInputStream extends InputStream {

    private InputStream inputStream;
    private ProgressListener progressListener;
    private IFile file;
    private long lastTimeCall;
    private long totalBytes;
    /**
     * Set only when opening failed, so each read can throw this same exception.
     */
    private FileNotFoundException openError;

    public ByteCountingInputStream(IFile file, ProgressListener progressListener, ContentResolver contentResolver) {
        this.file = file;
        this.progressListener = progressListener;

        try {
            inputStream = file.getInputStream(contentResolver);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            openError = e;
        }
    }

    @Override
    public int read() throws IOException {
        if (inputStream == null && openError != null) throw openError;
        return inputStream.read();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (inputStream == null && openError != null) throw openError;
        int count = inputStream.read(buffer, byteOffset, byteCount);
        // End of stream returns -1, which must not lower the total.
        if (count > 0) totalBytes += count;
        // Report progress at most once per ten listener intervals
        if (System.currentTimeMillis() - lastTimeCall > 10L * progressListener.progressInterval()) {
            // lastTimeCall starts at zero, so the first array read reports at once; with an
            // interval of 500 ms, later reports come more than 5000 ms apart.
            progressListener.onProgress(totalBytes, file.length());
            // The time is read after the callback, so the gap is counted from when the report
            // finished.
            lastTimeCall = System.currentTimeMillis();
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        if (inputStream != null) inputStream.close();
    }
}
