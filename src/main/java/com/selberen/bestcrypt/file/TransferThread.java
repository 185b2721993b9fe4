/*
 * Copies every byte from an input stream to an output stream on its own thread, in chunks of up to
 * bufferSize bytes, until the input ends, an optional Interruption reports it is set, or an
 * exception is thrown. Progress and failures go to standard output and Android's log rather than
 * to the caller, so run yields no result. Once the thread runs, it owns both streams: they are
 * closed, with out flushed first, whatever the outcome.
 */
package com.selberen.bestcrypt.file;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferThread extends Thread {

    private InputStream in;
    private OutputStream out;
    private int bufferSize;
    /**
     * Optional. When it is null, as with the three-argument constructor, the copy stops only at
     * end of input or on an error.
     */
    private Interruption interruption;

    public TransferThread(InputStream in, OutputStream out, int bufferSize) {
        this.in = in;
        this.out = out;
        this.bufferSize = bufferSize;
    }

    public TransferThread(InputStream in, OutputStream out, int bufferSize, Interruption interruption) {
        this.in = in;
        this.out = out;
        this.bufferSize = bufferSize;
        this.interruption = interruption;
    }

    @Override
    public void run() {
        int len;
        // One buffer is reused for every chunk. Each write sends only the first len bytes, so
        // stale bytes left over from a longer earlier read are never written.
        byte[] buf = new byte[bufferSize];
        try {
            System.out.println("Allocation transferring file");
            // The first read happens before the loop so the condition can test its result. For
            // example, with bufferSize 4096 and a 10000-byte input, the reads return 4096, 4096,
            // 1808 and then -1, giving three writes.
            len = in.read(buf);
            System.out.println("Reading from InputStream transferring file");
            // -1 or a set interruption ends the copy. A read of 0 writes nothing and loops again.
            while (len >= 0 && (interruption == null || !interruption.isInterrupted())) {
                System.out.println("Writing loop transferring file");
                System.out.println("len = " + len + " transferring file");
                out.write(buf, 0, len);
                System.out.println("Writing to OutputStream transferring file");
                len = in.read(buf);
                System.out.println("Next reading from InputStream transferring file");
            }

            System.out.println("Successful exit from transferring file");

        } catch (Exception e) {
            // Any exception from reading or writing ends the copy here. It is printed, not
            // rethrown, and the finally block still closes both streams.
            System.out.println("Exception from InputStream reading transferring file");
            System.out.println(" reading transferring" + e.getMessage());
        } finally {
            // Runs after success or failure. Each stream is closed on its own, so a failure closing
            // in still flushes and closes out.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Exception from finally section of transferring file", e);
            }
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Exception from finally section of transferring file", e);
            }
        }
    }

    private void writePartially(byte[] data, OutputStream out) {
        InputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(data);

            while (true) {
                byte[] buffer = new byte[8192];

                int read = inputStream.read(buffer);

                if (read > 0) {
                    out.write(buffer, 0, read);
                } else {
                    inputStream.close();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
