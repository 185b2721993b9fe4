/*
 * Feeds a content Uri to the platform media player as a MediaDataSource over a forward-only
 * InputStream. The constructor opens the stream and works out the length, and readAt skips ahead
 * or reopens the stream to reach each requested position. All three overrides share one lock, so a
 * read, a size query and a close never interleave.
 */
package com.selberen.bestcrypt.mediaplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamDataSource extends MediaDataSource {
    private final Uri uri;
    /**
     * Used to clip reads and end them with -1; when the caller passes zero or less, it comes from
     * available() or the descriptor's stat size.
     */
    private long fileLength;
    private InputStream is;
    private ContentResolver resolver;
    /**
     * Offset just past the last byte read, which is where the open stream currently stands.
     */
    private long lastReadEndPosition;
    private final Object lock = new Object();

    public InputStreamDataSource(Uri uri, long fileLength, Context context) {
        this.uri = uri;
        this.fileLength = fileLength;
        resolver = context.getContentResolver();
        try {
            is = resolver.openInputStream(uri);
            // Checks the parameter, not the field, so a positive length from the caller is never
            // overwritten.
            if (is != null && fileLength <= 0) {
                this.fileLength = is.available();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // If the stream cannot be opened, the descriptor is used only to learn the size; is
            // stays null and readAt reopens it on first use.
            try {
                ParcelFileDescriptor parcelFileDescriptor =
                        resolver.openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null && fileLength <= 0) {
                    this.fileLength = parcelFileDescriptor.getStatSize();
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (is != null) {
                is.close();
            }
        }
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        synchronized (lock) {
            // A zero-size request answers 0 before the end-of-file check, so it never returns -1.
            if (size == 0) {
                return 0;
            }
            if (position >= fileLength) {
                return -1;
            }
            // Clips to the end: with fileLength 1000, position 900 and size 200, size becomes 100.
            if (position + size > fileLength) {
                size -= (position + size) - fileLength;
            }
            // The stream cannot go back, so an earlier position reopens it from the start, as does
            // a stream that failed to open.
            if (is == null) {
                lastReadEndPosition = 0;
                is = resolver.openInputStream(uri);
            } else if (position < lastReadEndPosition) {
                is.close();
                System.out.println("***** Position: closed, is: @" + is.hashCode());
                lastReadEndPosition = 0;
                is = resolver.openInputStream(uri);
            }
            // lastReadEndPosition is where the stream stands; skipping the gap brings it to
            // position. A skip cut short by the end of the stream answers -1.
            if (IOUtils.skip(is, position - lastReadEndPosition) == position - lastReadEndPosition) {
                int result = is.read(buffer, offset, size);
                // Moves the recorded stream position to the end of this read, ready for the next
                // call's skip.
                lastReadEndPosition = position + result;
                return result;
            }
            return -1;
        }
    }

    @Override
    public long getSize() throws IOException {
        synchronized (lock) {
            return fileLength;
        }
    }
}
