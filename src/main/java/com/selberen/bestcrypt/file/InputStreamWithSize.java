package com.selberen.bestcrypt.file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A download stream that knows the size of its content: available() reports the bytes not yet
 * read, since a network stream alone cannot tell.
 */
public class InputStreamWithSize extends FilterInputStream {
    private final int size;
    private int position;

    public InputStreamWithSize(InputStream in, int size) {
        super(in);
        this.size = size;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += (int) skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return Math.max(0, size - position);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
