/*
 * Reads and writes a file held in an IStorage by passing an integer handle to the storage's file
 * calls. The constructor opens the file through the storage and takes the handle from the file
 * passed in, so position and seeking live in the storage. close releases the handle and sets it to
 * -1, which isOpen treats as closed.
 */
package com.selberen.bestcrypt.channel;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeChannel implements SeekableByteChannel {

    private IStorage storage;
    private NativeFile file;
    private int fileHandle = -1;

    public NativeChannel(NativeFile channelFile) {
        this.storage = channelFile.getStorage();
        // open mode: 2 - read/write, 1 - read only
        this.file = this.storage.openFile(channelFile, channelFile.canWrite() ? 2 : 1);
        this.fileHandle = channelFile.getHandle();
    }

    @Override
    public void setCacheEnabled(boolean isCacheEnabled) {

    }

    @Override
    public int read(ByteBuffer buf) {
        // Reads into the buffer's backing array from offset 0 up to its capacity, whatever the
        // buffer's own position, so the buffer must be array-backed; array() throws for a direct
        // buffer.
        return this.storage.readFile(this.fileHandle, buf.array(), 0, buf.capacity());
    }

    @Override
    public int write(ByteBuffer buf) {
        return this.storage.writeFile(this.fileHandle, buf.array(), 0, buf.capacity());
    }

    @Override
    public long position() {
        // origin 1: relative to the current position
        return this.storage.setFilePosition(this.fileHandle, -1, IStorage.SEEK_MODE_CURRENT_POSITION);
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        // origin 0: relative to the beginning of the file
        this.storage.setFilePosition(this.fileHandle, newPosition, IStorage.SEEK_MODE_FROM_BEGINNING);
        return this;
    }

    @Override
    public long size() {
        // The size comes from the file object that openFile returned, not the one passed to the
        // constructor.
        return this.file.length();
    }

    @Override
    public long truncate(long size) {
        // TODO: implement
        return 0;
    }

    @Override
    public void force(boolean metaData) {
        // TODO: implement
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {

    }

    @Override
    public String getPath() {
        return this.file.getAbsolutePath();
    }

    @Override
    public boolean isReadOnly() {
        // Read-only follows the opened file's writability; setReadOnly has no effect.
        return !this.file.canWrite();
    }

    @Override
    public IFile getChannelFile() {
        return this.file;
    }

    @Override
    public boolean isOpen() {
        // A handle of -1 means closed.
        return this.fileHandle >= 0;
    }

    @Override
    public void close() throws IOException {
        this.storage.closeFileByHandle(this.fileHandle);
        this.fileHandle = -1;
    }

}
