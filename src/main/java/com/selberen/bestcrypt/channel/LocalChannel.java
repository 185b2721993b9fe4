/*
 * Wraps a local file path in a RandomAccessFile and its FileChannel and hands reads, writes,
 * seeks, size, truncation and syncing to that FileChannel, so the position lives in the
 * FileChannel. The mode comes from the file's writability: "rws" when writable, which makes each
 * update reach storage synchronously, and "r" otherwise. The public constructor keeps the object
 * even when opening fails and leaves the handles null, whereas getChannel returns null in that
 * case. I/O errors are printed and turned into -1 or null results rather than thrown.
 */
package com.selberen.bestcrypt.channel;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LocalChannel implements SeekableByteChannel {

    private static final String MODE_READ_ONLY = "r";
    private static final String MODE_READ_WRITE_SYNCHRONOUSLY = "rws";
    private static final String GOOGLE_DRIVE_PRIVATE_FOLDER = "/data/data/com.google.android.apps.docs/files";

    private boolean isReadOnly;
    private IFile channelFile;
    private RandomAccessFile raf;
    private FileChannel fch;

    public LocalChannel(JavaFile channelFile) {
        this.channelFile = channelFile;
        // Read-only status is taken once from canWrite; setReadOnly can change the flag later, but
        // the file stays open in the mode chosen here.
        this.isReadOnly = !channelFile.canWrite();
        String mode =  !isReadOnly ? MODE_READ_WRITE_SYNCHRONOUSLY : MODE_READ_ONLY;
        try {
            // The RandomAccessFile is opened on the path part of the file's URI.
            raf = new RandomAccessFile(channelFile.getUri().getPath(), mode);
            fch = raf.getChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private LocalChannel(JavaFile channelFile, RandomAccessFile raf, FileChannel fch, boolean isReadOnly) {
        this.channelFile = channelFile;
        this.raf = raf;
        this.fch = fch;
        this.isReadOnly = isReadOnly;
    }

    public static SeekableByteChannel getChannel(JavaFile channelFile) {
        boolean isReadOnly = !channelFile.canWrite();

        String mode =  !isReadOnly ? MODE_READ_WRITE_SYNCHRONOUSLY : MODE_READ_ONLY;

        RandomAccessFile raf = null;
        FileChannel fch = null;
        try {
            raf = new RandomAccessFile(channelFile.getUri().getPath(), mode);
            fch = raf.getChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null is returned when either handle could not be created, so callers must check before
        // use.
        return (raf != null && fch != null) ? new LocalChannel(channelFile, raf, fch, isReadOnly) : null;
    }

    @Override
    public void setCacheEnabled(boolean isCacheEnabled) {

    }

    @Override
    public String getPath() {
        return channelFile.getUri().getPath();
    }

    @Override
    public boolean isOpen() {
        return fch.isOpen();
    }

    @Override
    public int read(ByteBuffer buf) {
        try {
            int numberOfBytes = fch.read(buf);
            System.out.println("Received bytes " + buf.capacity() + "; [" + fch.position() + ", "+(fch.position()+buf.capacity()-1)+"]");
            return numberOfBytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int write(ByteBuffer buf) {
        if(!isReadOnly){
            try {
                return fch.write(buf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public long position(){
        try {
            return fch.position();
        } catch (IOException e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public SeekableByteChannel position(long newPosition){
        try {
            fch.position(newPosition);
            return this;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null rather than this when the seek fails, so chained calls need a null check.
        return null;
    }

    @Override
    public long size(){
        // Stays -1 when the channel was never opened or its size cannot be read.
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
        try {
            fch.truncate(size);
            // Returns the size after truncation: cutting a 10,000-byte file to 4,096 returns
            // 4,096, and a size at or above the current length leaves the file unchanged and
            // returns its current length.
            return fch.size();

        }catch (Exception e){
            // When truncation fails, -1 is returned.
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        // The channel is closed before the RandomAccessFile that owns it.
        fch.close();
        raf.close();
    }

    @Override
    public void force(boolean metaData) {
        try {
            // force flushes the channel, then sync on a still-valid descriptor asks the OS to push
            // its buffers to the device.
            fch.force(metaData);
            FileDescriptor fd = raf.getFD();
            if (fd.valid()) {
                fd.sync();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    public IFile getChannelFile() {
        return this.channelFile;
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }
}
