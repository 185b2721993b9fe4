/*
 * Provides a seekable byte channel over a file on an SMB disk share. The channel keeps its own
 * read/write position and passes it as the offset of each smbj read and write. The smbj File
 * handle is opened lazily on the first read, write or truncate, through openFile. openFile looks
 * the file's URI up in the Shares registry, so a channel already registered for that URI can hand
 * over its handle. Opening tries read-write access first and falls back to read-only, after which
 * write returns -1. Truncation is only recorded, and the file tail zeroed, until close() cuts the
 * file; channelLock serialises access to the position, the handle and the truncation state.
 */
package com.selberen.bestcrypt.channel;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.File;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.file.share.wrapper.SmbConnection;
import com.selberen.bestcrypt.mediaplayer.FileRefreshTask;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;

public class ShareChannel implements SeekableByteChannel {

    private final ShareFile channelFile;
    /**
     * Held by read, write, both position methods, size and truncate; close and isReadOnly do not
     * take it.
     */
    private final Object channelLock = new Object();

    private long position;
    /**
     * -1 means no truncation is pending; any other value is the length size() reports and close()
     * cuts the file to.
     */
    private long truncatePosition = -1;
    /**
     * Set to true only when the read-write open fails and the read-only open is used instead.
     */
    private boolean isReadOnly;

    /**
     * Null until the first read, write or truncate opens it; another channel's openFile may also
     * read it through getOpenFile or fill it through setOpenFile.
     */
    private File openFile;

    public ShareChannel(ShareFile file) {
        // A zero-length file with no path is refreshed first. get() blocks the constructing thread
        // until the task finishes, and if it is interrupted or fails, the original file is kept.
        if (file.length() == 0 && file.getPath() == null) {
            try {
                ShareFile newFile = (ShareFile) new FileRefreshTask(file).execute().get();
                file = newFile;
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        channelFile = file;
        this.isReadOnly = false;
    }

    private File openFile(ShareFile file){
        // There are three cases. If a registered channel's file is open, that channel's handle is
        // shared, and one is opened for it if it has none. If the channel is registered but its
        // file is not, this channel opens its own handle. Otherwise a handle is opened and this
        // channel is registered.
        if(Shares.getInstance().isChannelOpen(file.getUri())) {
            if (Shares.getInstance().isFileOpen(file.getUri())) {
                File openFile = ((ShareChannel) Shares.getInstance().getChannel(file)).getOpenFile();
                if(openFile == null){
                    openFile = provideOpenFile(file);
                    ((ShareChannel) Shares.getInstance().getChannel(file)).setOpenFile(openFile);
                }
                return openFile;
            } else {
                return provideOpenFile(file);
            }
        }
        File openFile = provideOpenFile(file);
        Shares.getInstance().addChannel(this);
        return openFile;
    }

    /**
     * On any exception from the read-write open, the channel becomes read-only for good and
     * retries with read access only; an exception from that retry reaches the caller.
     */
    private File provideOpenFile(ShareFile file){
        File openFile;
        try {
            openFile = provideOpenFile(file, true);
        } catch (Exception e){
            isReadOnly = true;
            openFile = provideOpenFile(file, false);
        }
        return openFile;
    }

    private File provideOpenFile(ShareFile file, boolean isReadWrite){
        String serviceTitle = Shares.getInstance().getShareTitle(file.getUri());
        String pathToFile;
        // One leading slash is removed, so "/docs/a.txt" becomes "docs/a.txt", relative to the
        // share root.
        if(file.getPathInShare().startsWith("/")) {
           pathToFile = file.getPathInShare().substring(1);
        } else {
            pathToFile = file.getPathInShare();
        }
        SmbConnection service = Shares.getInstance().getService(serviceTitle);
        EnumSet<AccessMask> writeAccess;
        if(isReadWrite) {
            writeAccess = EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE);
        } else {
            writeAccess = EnumSet.of(AccessMask.GENERIC_READ);
        }
        // FILE_OPEN opens only an existing file; sharing read and write lets other handles to the
        // same file stay open alongside this one.
        File newOpenFile = service.getDiskShare().openFile(pathToFile, writeAccess,
                null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_RANDOM_ACCESS));
        // Each new handle is passed to Shares.addOpenFile under the file's URI.
        Shares.getInstance().addOpenFile(file.getUri(), newOpenFile);
        return newOpenFile;
    }

    private void setOpenFile(File file){
        openFile = file;
    }


    @Override
    public String getPath() {
        return channelFile.getAbsolutePath();
    }

    @Override
    public void close() throws IOException {
        // The deferred truncation runs only if the file is still longer than the recorded length
        // and the channel is writable. A failure is printed and thrown as an IOException.
        Shares.getInstance().closeChannel(channelFile.getUri());
        // closeChannel runs before the truncation, so it happens even when the truncation throws;
        // the length is read afterwards from channelFile.
        long fileSize = channelFile.length();
        if (truncatePosition != -1 && !isReadOnly) {
            if (fileSize > truncatePosition) {
                try {
                    if (!FileUtils.truncate(channelFile, truncatePosition))
                        throw new IOException("Truncation to " + truncatePosition + " failed");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(e);
                }
            }
        }
    }

    @Override
    public boolean isOpen() {
        // Reflects the registry state for the URI rather than whether this instance holds a
        // handle, so a channel that has never read or written can report open.
        return Shares.getInstance().isChannelOpen(channelFile.getUri())
                && Shares.getInstance().isFileOpen(channelFile.getUri());
    }

    @Override
    public int read(ByteBuffer dst) {
        // Reads up to capacity() bytes at the current position and advances the position by the
        // number of bytes read; returns -1 at end of file. If the open or the read throws, nothing is
        // put and -1 is returned.
        int dataLength = dst.capacity();
        byte[] data;
        try {
            synchronized (channelLock) {
                if(openFile == null) {
                    openFile = openFile(channelFile);
                }
                data = new byte[dataLength];
                try {
                    byte[] readBuffer = new byte[dataLength];
                    // The handle is read at the channel's own offset, so position is advanced by
                    // hand below.
                    int bytesRead = openFile.read(readBuffer, position);
                    if (bytesRead < 0) {
                        return -1;
                    }
                    data = readBuffer;
                    dataLength = bytesRead;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }

                // Only the bytes actually read are put: with capacity 4096 and 1000 bytes left in
                // the file, 1000 bytes are put and position grows by 1000.
                dst.put(data, 0, dataLength);

                position += dataLength;

                return dataLength;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int write(ByteBuffer src) {
        if(isReadOnly){
            return -1;
        }
        int writtenBytes;
        try {
            synchronized (channelLock) {
                if (openFile == null) {
                    openFile = openFile(channelFile);
                }
                // src is drained into a copy before the second read-only check, so a rejected
                // write still consumes the buffer.
                byte[] data = new byte[src.remaining()];
                src.get(data);
                // Opening the handle just above may have fallen back to read-only, so the check is
                // repeated before writing.
                if(isReadOnly) {
                    return -1;
                }
                // smbj returns the count as a long; it is narrowed to int for the channel's return
                // type.
                writtenBytes = Long.valueOf(openFile.write(data, position)).intValue();
                System.out.println("Written bytes: " + writtenBytes);

                position += writtenBytes;

                // A write past a pending truncation length moves that length forward so close()
                // keeps the new bytes. With truncatePosition 100, 50 bytes written at 80 end at
                // 130, and truncatePosition becomes 130.
                if(truncatePosition != -1 && position > truncatePosition){
                    truncatePosition = position;
                }
                return writtenBytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public long position() {
        synchronized (channelLock){
            return this.position;
        }
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        synchronized (channelLock) {
            // Any value is accepted without checks; it only becomes the offset of the next read or
            // write.
            this.position = newPosition;
            return this;
        }
    }

    @Override
    public long size() {
        synchronized (channelLock) {
            // Stays -1 when the file is missing and nothing is pending. A pending truncation
            // length replaces the file length either way, so after truncate(500) on a 2000-byte
            // file this returns 500.
            long size = -1;
            if (channelFile != null && channelFile.exists()) {
                size = this.channelFile.length();
            }
            if (truncatePosition != -1) {
                size = truncatePosition;
            }
            return size;
        }
    }

    @Override
    public long truncate(long newLength) {
        synchronized (channelLock){
            // The real cut is left to close(); here only the tail of the file is overwritten with
            // zeros.
            truncatePosition = newLength;
            long fileSize = channelFile.length();
            // A length at or beyond the file's size is only recorded, and nothing is written.
            if (fileSize > truncatePosition){
                int amountOfZeros = DEFAULT_ZEROES_LENGTH;
                // If the file extends less than 256 bytes past the new length, exactly that span
                // is zeroed: length 1000 and newLength 900 write 100 zeros at offset 900.
                // Otherwise DEFAULT_ZEROES_LENGTH zeros are written so that they end at the
                // current end of file.
                if(fileSize < truncatePosition + 256){
                    amountOfZeros = Long.valueOf(fileSize - truncatePosition).intValue();
                }
                byte[] zerosBuffer = new byte[amountOfZeros];
                if (openFile == null) {
                    openFile = openFile(channelFile);
                }
                openFile.write(zerosBuffer, fileSize - amountOfZeros);
            }
            return truncatePosition;
        }
    }

    @Override
    public void force(boolean metaData) {

    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

    @Override
    public void setCacheEnabled(boolean value) {

    }

    @Override
    public void setReadOnly(boolean value) {

    }

    @Override
    public ShareFile getChannelFile() {
        return channelFile;
    }

    public File getOpenFile() {
        return openFile;
    }
}
