/*
 * Gives read access to a remote cloud file as a seekable channel, serving reads from one in-memory
 * window of up to 4 MiB fetched through the file's cloud instance. The constructor may refresh the
 * file's metadata to learn its length, and that length bounds the window size. read asks
 * getByteArray for bytes at the current position; getByteArray returns a slice of the window when
 * the request fits inside it, and otherwise fetches a new window starting at the requested
 * position. The position is kept in this object, and the read-only flag is fixed to true, so write
 * returns -1.
 */
package com.selberen.bestcrypt.channel;

import com.selberen.bestcrypt.cloud.ICloud;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.mediaplayer.FileRefreshTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

public class CloudChannel implements SeekableByteChannel {

    /**
     * Upper bound for the cache window: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int CACHE_SIZE_IN_BYTES = 4 * 1024 * 1024; //in bytes

    private final ICloudFile channelFile;
    private final boolean isReadOnly;

    private long position;
    private final int cacheSize;
    /**
     * Bytes fetched starting at cacheStartPosition; null until the first cached read.
     */
    private byte[] cache;
    private long cacheStartPosition;
    private boolean isCacheEnabled;


    public CloudChannel(ICloudFile channelFile){
        // tmpFile may be replaced by a refreshed copy, while the field keeps the object that was
        // passed in.
        ICloudFile tmpFile = channelFile;
        this.channelFile = channelFile;
        // A zero length with no id is taken as metadata not yet loaded, so the refresh task runs
        // and get() blocks the calling thread until it finishes; on interruption or failure the
        // file passed in is used as is.
        if(tmpFile.length() == 0 && tmpFile.getId() == null) {
            try {
                tmpFile = (ICloudFile) new FileRefreshTask(tmpFile).execute().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        this.isCacheEnabled = true;
        // The window is the file length capped at the constant, and a zero length maps to the
        // constant: a 1,000-byte file gets a 1,000-byte window, and a 10 MiB file gets 4,194,304.
        this.cacheSize = (int)Math.min((tmpFile.length() == 0) ? CACHE_SIZE_IN_BYTES : tmpFile.length(), CACHE_SIZE_IN_BYTES);
        this.isReadOnly = true;
    }

    @Override
    public void setCacheEnabled(boolean isCacheEnabled) {
        this.isCacheEnabled = isCacheEnabled;
    }

    @Override
    public String getPath() {
        return channelFile.getAbsolutePath();
    }

    @Override
    public boolean isOpen() {
        // Openness is reported by the shared cloud instance, not per channel.
        return channelFile.getCloud().getInstance().isChannelOpen();
    }

    @Override
    public int read(ByteBuffer bb) {
        // The request length is the buffer's capacity, so a 4,096-byte buffer asks for 4,096 bytes
        // from the current position.
        int len = bb.capacity();
        byte[] bytes = null;
        try {
            bytes = getByteArray(channelFile, position, len);
            // An empty result for a non-empty request is reported as end of data (-1), and the
            // position does not move.
            if(bytes.length == 0 && len > 0) return -1;
            bb.put(bytes, 0, bytes.length);
            // The position advances by the bytes actually returned, which can be fewer than len
            // when a fresh window came back short.
            position += bytes.length;
            return bytes.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    @Override
    public int write(ByteBuffer src) {
        if(this.isReadOnly) return -1;
        ICloud cloud = this.channelFile.getCloud().getInstance();
        int bytesWritten = -1;
        try {
            // The position advances by the count writeBuffer returns; if it throws, bytesWritten
            // stays -1 and the position is unchanged.
            bytesWritten = cloud.writeBuffer(this.channelFile, position, src);
            position += bytesWritten;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesWritten;
    }

    /**
     * With caching off, each call goes straight to the cloud; otherwise the first call loads a
     * window at the requested position, a request inside the window is copied out of it, and any
     * other request re-anchors the window at the new position.
     */
    private byte[] getByteArray(ICloudFile f, long position, int length) throws IOException {
        ICloud cloud = f.getCloud().getInstance();
        if(!isCacheEnabled){
            return cloud.getByteRange(f, position, length);
        }
        byte[] res = null;
        if(cache == null){
            cache = cloud.getByteRange(f, position, this.cacheSize);
            if(cache == null){
                throw new IOException();
            }
            cacheStartPosition = position;
        }
        // Hit test example: with a window starting at 0 that holds 4,194,304 bytes, 300 bytes at
        // 4,194,000 end at 4,194,300 and are served from the cache, while 400 bytes would end at
        // 4,194,400 and cause a refetch at 4,194,000.
        if(position >= cacheStartPosition && (length + position) <= (cacheStartPosition + cache.length)){
            res = new byte[length];
            // The offset is the distance from the window start, which is below cache.length, so
            // the int cast holds.
            System.arraycopy(cache, (int)(position - cacheStartPosition), res, 0, length);
            return res;
        }
        cache = cloud.getByteRange(f, position, this.cacheSize);
        // A null fetch leaves cache null, so the next call loads a window from scratch.
        if(cache == null){
            throw new IOException();
        }
        // res is at most length bytes long. If the fetched window is shorter, res is cut to its length.
        res = new byte[(length > cache.length) ? cache.length : length];
        System.arraycopy(cache, 0, res, 0, res.length);
        cacheStartPosition = position;
        return res;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        position = newPosition;
        return this;
    }

    @Override
    public long size() {
        // Reports -1 when the file object is null or the file no longer exists.
        return (channelFile != null && channelFile.exists()) ? channelFile.length() : -1;
    }

    @Override
    public long truncate(long size) {
        return -1;
    }

    @Override
    public void force(boolean metaData) {
        //Nothing to do here
    }

    @Override
    public void setReadOnly(boolean active) {
        //Nothing to do here
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public IFile getChannelFile() {
        return this.channelFile;
    }

    public int getCacheSize() {
        return this.cacheSize;
    }
}
