/*
 * Performs the same chunked stream copy as TransferThread, but as a Runnable, so the caller
 * chooses the thread or executor that runs it. Data flows from in to out in chunks of up to
 * bufferSize bytes until the input ends, the Interruption reports it is set, or an exception is
 * thrown. Both streams are closed when run finishes, so one instance serves a single copy.
 */
package com.selberen.bestcrypt.file;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferThreadRunnable implements Runnable {

    private InputStream in;
    private OutputStream out;
    private int bufferSize;
    /**
     * May be null, meaning the copy is never stopped early. Otherwise it is polled after each
     * read, so a chunk already read when it becomes set is dropped rather than written.
     */
    private Interruption interruption;

    public TransferThreadRunnable(InputStream in, OutputStream out, int bufferSize, Interruption interruption) {
        this.in = in;
        this.out = out;
        this.bufferSize = bufferSize;
        this.interruption = interruption;
    }

    @Override
    public void run() {
        int len;
        byte[] buf = new byte[bufferSize];
        try {
            System.out.println("Allocation transferring file");
            len = in.read(buf);
            System.out.println("Reading from InputStream transferring file");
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
            // Exceptions stop the copy and are printed rather than thrown, since run cannot
            // declare checked exceptions.
            System.out.println("Exception from InputStream reading transferring file");
            System.out.println(" reading transferring" + e.getMessage());
        } finally {
            // Each stream is closed on its own, so a failure closing in still flushes and closes
            // out. Errors from closing are only logged, never passed to the caller.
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
}
