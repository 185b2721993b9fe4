package com.selberen.bestcrypt.channel;

import com.selberen.bestcrypt.file.IFile;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * The channel the app reads and writes through for every kind of storage. Apart from close,
 * methods declare no IOException, so implementations report failure through return values such as
 * 0 or -1.
 */
public interface SeekableByteChannel extends ByteChannel {

    int DEFAULT_ZEROES_LENGTH = 256;

    /**
     * Only implementations that keep a read cache act on this. The others ignore it.
     */
    void setCacheEnabled(boolean isCacheEnabled);

    /**
     * Each implementation returns the path form of its own file, either an absolute path or a URI
     * path.
     */
    String getPath();

    /**
     * Each implementation decides this independently, either from a flag or from the file's
     * current write permission.
     */
    boolean isReadOnly();

    IFile getChannelFile();

    /**
     * <p>
     * Reads data from this channel into the given buffer, returning the number of bytes actually read.
     * Reading starts at position {@link #position},
     * and that position is incremented by the number of bytes read.
     * </p>
     *
     * @param buf - The buffer that is used as the data's destination
     * @return number of bytes read
     */
    int read(ByteBuffer buf);

    /**
     * <p>
     * Writes data to this channel from the given buffer, returning the number of bytes actually written.
     * Writing starts at position {@link #position},
     * and that position is incremented by the number of bytes written.
     * </p>
     *
     * @param buf - The buffer from which data should be copied to the channel
     * @return The number of bytes actually written
     */
    int write(ByteBuffer buf);

    /**
     * <p>
     * Get current position in the channel.
     *
     * @return zero-based position in a channel
     */
    long position();

    /**
     * <p>
     * Set current position for the next reading/writing in the channel.
     * Note, method doesn't check requested position for available out of channel memory.
     *
     * @param newPosition An amount of channel's memory to be skipped before reading next data
     * @return this channel
     */
    SeekableByteChannel position(long newPosition);

    /**
     * <p>
     * File size in the channel
     *
     * @return file size in bytes
     */
    long size();

    /**
     * <p>
     * Truncate file to requested size.
     *
     * @param size Amount of memory to save
     * @return current size of channel
     */
    long truncate(long size);

    /**
     * <p>
     * Force any updates to this channel's file to be written to the storage device that contains it.
     *
     * @param metaData If {@code true} then this method is required to force changes to both the file's content and metadata to be written to storage;
     *                 otherwise, it need only force content changes to be written
     */
    void force(boolean metaData);

    /**
     * <p>
     * Set read only flag in current channel.
     * Updates channel properties only, leaves file properties on filesystem unchanged
     *
     * @param isReadOnly if {@code true} - channel will be opened for reading only
     */
    void setReadOnly(boolean isReadOnly);

}
