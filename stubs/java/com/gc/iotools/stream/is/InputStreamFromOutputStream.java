// Stand-in for InputStreamFromOutputStream of easystream (com.gc.iotools, not served by any
// registry): on the first read, produce() runs on another thread and writes into a pipe; this
// stream reads the other end. An exception from produce() is rethrown to the reader at the end of
// the data.
package com.gc.iotools.stream.is;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public abstract class InputStreamFromOutputStream<T> extends InputStream {

    private final PipedInputStream pipe = new PipedInputStream(65536);
    private Thread producer;
    private volatile Exception failure;

    protected abstract T produce(OutputStream sink) throws Exception;

    private synchronized void start() throws IOException {
        if (producer != null) {
            return;
        }
        final PipedOutputStream sink = new PipedOutputStream(pipe);
        producer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    produce(sink);
                } catch (Exception e) {
                    failure = e;
                } finally {
                    try {
                        sink.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "InputStreamFromOutputStream");
        producer.start();
    }

    @Override
    public int read() throws IOException {
        start();
        return check(pipe.read());
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        start();
        return check(pipe.read(b, off, len));
    }

    @Override
    public int available() throws IOException {
        return producer == null ? 0 : pipe.available();
    }

    @Override
    public void close() throws IOException {
        pipe.close();
    }

    private int check(int result) throws IOException {
        if (result < 0 && failure != null) {
            throw new IOException("produce() failed", failure);
        }
        return result;
    }
}
