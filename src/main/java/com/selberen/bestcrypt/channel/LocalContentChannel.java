/*
 * Reads a content-provider document through a descriptor opened in "r" mode, wrapped in a
 * FileInputStream and its FileChannel. The channel keeps its own position and seeks the
 * FileChannel to it before each read, then copies the FileChannel's new position back, so
 * position(long) only changes a field until the next read. Writing, truncation and syncing are not
 * supported. If opening throws FileNotFoundException, the handles stay null, and read, size and
 * isOpen report -1, -1 and false.
 */
package com.selberen.bestcrypt.channel;

import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.content.ContentFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LocalContentChannel implements SeekableByteChannel {

    private boolean isReadOnly;
    private ContentFile channelFile;
    private ParcelFileDescriptor pfd;
    private FileInputStream fis;
    private FileChannel fch;
    private long position;

    public LocalContentChannel(ContentFile channelFile, ContentResolver resolver) {
        this.channelFile = channelFile;
        // Fixed to true; setReadOnly does not change it.
        this.isReadOnly = true;
        try {
            this.pfd = channelFile.openFile("r", resolver);
            this.fis = new FileInputStream(pfd.getFileDescriptor());
            this.fch = fis.getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCacheEnabled(boolean isCacheEnabled) {

    }

    @Override
    public int read(ByteBuffer buf) {
        // A channel whose open failed has no FileChannel, so reads report -1.
        if (fch == null) return -1;
        try {
            // The seek is needed because position(long) only stores the value.
            fch.position(this.position);
            int numberOfBytes = fch.read(buf);
            // At end of data the read returns -1 and the FileChannel position, and so this
            // position, does not change.
            this.position = fch.position();
            return numberOfBytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int write(ByteBuffer buf) {
        // Writing is never allowed here, so -1 is returned for every buffer.
        return -1;
    }

    @Override
    public long position() {
        return this.position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        this.position = newPosition;
        return this;
    }

    @Override
    public long size() {
        long size = -1;
        if(fch != null){
            try {
                size = fch.size();
            } catch (IOException e) {
                e.printStackTrace();
                size = -1;
            }
        }
        return size;
    }

    @Override
    public long truncate(long size) {
        return -1;
    }

    @Override
    public void force(boolean metaData) {

    }

    @Override
    public void setReadOnly(boolean isReadOnly) {

    }

    @Override
    public String getPath() {
        return this.channelFile.getAbsolutePath();
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

    @Override
    public IFile getChannelFile() {
        return this.channelFile;
    }

    @Override
    public boolean isOpen() {
        return (this.fch != null && this.fch.isOpen());
    }

    @Override
    public void close() throws IOException {
        // Closes channel, stream and descriptor in that order; each one is null-checked because a
        // failed open leaves the later ones unset.
        if (fch != null) fch.close();
        if (fis != null) fis.close();
        if (pfd != null) pfd.close();
    }
}
