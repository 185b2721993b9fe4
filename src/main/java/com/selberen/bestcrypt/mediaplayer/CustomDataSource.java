/*
 * A MediaDataSource that serves reads from a fixed 8 KiB in-memory buffer and reports the stream's
 * available() count as its size.
 */
package com.selberen.bestcrypt.mediaplayer;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public class CustomDataSource extends MediaDataSource {
    private InputStream inputStream;
    private final byte[] videoBuffer = new byte[1024 * 8];

    public CustomDataSource(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        synchronized (videoBuffer) {
            if (position >= videoBuffer.length) {
                return -1;
            }
            // Clips the read to the buffer's end: position 8000 with size 500 gives 8192 - 8000 =
            // 192 bytes.
            if (position + size > videoBuffer.length) {
                size -= (position + size) - videoBuffer.length;
            }
            System.arraycopy(videoBuffer, (int) position, buffer, offset, size);
            return size;
        }
    }

    @Override
    public synchronized long getSize() throws IOException {
        return inputStream.available();
    }

    @Override
    public synchronized void close() throws IOException {

    }
}
