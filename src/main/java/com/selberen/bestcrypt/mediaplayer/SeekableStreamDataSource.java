/*
 * Serves the platform media player's random reads from a file's SeekableByteChannel. The length is
 * read once, in the constructor. Every call locks on the channel, so a seek and the read that
 * follows it stay paired.
 */
package com.selberen.bestcrypt.mediaplayer;

import android.content.Context;
import android.media.MediaDataSource;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.IFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SeekableStreamDataSource extends MediaDataSource {
    private final SeekableByteChannel channel;
    private long fileLength;

    public SeekableStreamDataSource(IFile file, Context context) {
        channel = file.getChannel(context.getContentResolver());
        fileLength = file.length();
    }

    @Override
    public int readAt(long l, byte[] bytes, int i, int size) throws IOException {
        synchronized (channel) {
            // l is the position in the file, i is the offset into the target array
            channel.position(l);
            // The seek happens before this check, so a read at or past the end still moves the
            // channel before answering -1.
            if (l >= fileLength) {
                return -1;
            }
            if (l + size > fileLength) {
                size -=  (l + size) - fileLength;
            }
            byte[] buffer = new byte[size];
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            int readBytes = channel.read(byteBuffer);
            System.arraycopy(buffer, 0, bytes, i, size);
            // Returns the count the channel reports, which can be below the clipped size.
            return readBytes;
        }
    }

    @Override
    public long getSize() throws IOException {
        synchronized (this.channel) {
            return fileLength;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this.channel) {
            this.channel.close();
        }
    }
}
