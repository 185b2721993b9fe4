package com.selberen.bestcrypt.file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Passes reads through to the wrapped stream until the interruption is set; from then on every
 * read throws, which stops a copy, upload or decode that is no longer wanted.
 */
public class InterruptibleInputStream extends FilterInputStream {
    private final Interruption interruption;

    public InterruptibleInputStream(InputStream in, Interruption interruption) {
        super(in);
        this.interruption = interruption;
    }

    private void check() throws InterruptedIOException {
        if (interruption != null && interruption.isInterrupted()) {
            throw new InterruptedIOException("Reading interrupted");
        }
    }

    @Override
    public int read() throws IOException {
        check();
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        check();
        return super.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        check();
        return super.skip(n);
    }
}
