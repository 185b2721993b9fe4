/*
 * Copies the content behind an IFile to an output stream on its own thread, opening the input
 * through a weakly held ContentResolver, then removes the file's metadata through FileFactory. The
 * resolver is looked up at the start of run, and if it has already been collected, run returns
 * without opening, writing to or closing anything. Otherwise the chunked copy matches
 * TransferThread's loop: it runs until end of input, a set Interruption or an exception, then
 * closes both streams and removes the metadata keyed by the file's URI, whatever the outcome.
 */
package com.selberen.bestcrypt.file;

import android.content.ContentResolver;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class TransferThreadMod extends Thread {

    /**
     * The weak reference lets the resolver be garbage collected while the thread waits to run, so
     * run must handle get returning null.
     */
    private WeakReference<ContentResolver> resolverWeak;
    private IFile file;
    private OutputStream out;
    private int bufferSize;
    private Interruption interruption;

    public TransferThreadMod(IFile file, ContentResolver resolver, OutputStream out, int bufferSize) {
        resolverWeak = new WeakReference<>(resolver);
        this.file = file;
        this.out = out;
        this.bufferSize = bufferSize;
    }

    public TransferThreadMod(IFile file, ContentResolver resolver, OutputStream out, int bufferSize, Interruption interruption) {
        // Delegates to the four-argument constructor so the shared fields are set in one place.
        this(file, resolver, out, bufferSize);
        this.interruption = interruption;
    }

    @Override
    public void run() {
        byte[] buf = new byte[bufferSize];
        System.out.println("Allocation transferring file");
        ContentResolver resolver = resolverWeak.get();
        if(resolver != null) {
            InputStream in = null;
            try {
                in = file.getInputStream(resolver);
                // A null stream skips the copy, but the finally block still flushes and closes out
                // and removes the metadata.
                if(in != null) {
                    int len = in.read(buf);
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
                } else {
                    System.out.println("InputStream is null transferring file");
                }

            } catch (Exception e) {
                // The exception is swallowed with only a fixed message, so the caller cannot tell
                // a failed copy from a finished one.
                System.out.println("Exception from InputStream reading transferring file");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "Exception from finally section of transferring file", e);
                }
                // Runs after the streams are closed, on success, failure or interruption alike,
                // but only on the path where the resolver was still available.
                FileFactory.removeMetadata(file.getUri());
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
