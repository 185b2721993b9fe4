/*
 * Gives read and write access to a Storage Access Framework document through two separate streams:
 * an input stream, opened from a resolved file path when one exists and otherwise from an "r"
 * descriptor, and an output stream on an "rw" descriptor. The channel keeps its own position and
 * seeks the FileChannel of the stream in use before each read or write. When truncation through
 * the descriptor throws, the channel records the requested size in truncatePosition, reports it as
 * the size, raises it as writes pass it, and on close asks CopyService to cut the file to it if
 * the file is still longer. On API 23, writes are spaced at least 200 ms apart.
 */
package com.selberen.bestcrypt.channel;

import android.content.ContentResolver;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LocalSafChannel implements SeekableByteChannel {

    private SafFile channelFile;
    private boolean isReadOnly;
    private ParcelFileDescriptor pfdInput;
    private ParcelFileDescriptor pfdOutput;
    private FileInputStream fis;
    private FileOutputStream fos;
    private long position;
    /**
     * Time in ms of the last successful write; 0 until the first one.
     */
    private long lastWriteTime;
    /**
     * -1 means no pending truncation; any other value is the logical length that size reports and
     * close enforces.
     */
    private long truncatePosition = -1;
    private ContentResolver resolver;

    public LocalSafChannel(SafFile channelFile, ContentResolver resolver) {
        this.resolver = resolver;
        this.channelFile = channelFile;
        // Starts writable; opening the input may set the flag from the device check, and a
        // SecurityException from either open leaves fos unassigned, so the channel becomes
        // read-only.
        this.isReadOnly = false;

        try {
            // The input opens first, and its device check sets isReadOnly before the output opens.
            this.fis = openFileInputStream();
            this.fos = openFileOutputStream();
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
            this.isReadOnly = (this.fos == null);
        }
    }

    private FileInputStream openFileInputStream() throws FileNotFoundException {
        DocumentFile documentMetadata = channelFile.getMetaData();

        Boolean isSufferedToSamsungEncryptionBug = Utils.isSufferedToSamsungEncryptionBug(channelFile);
        // The check returns a Boolean that may be null, and null counts as not affected.
        this.isReadOnly = (isSufferedToSamsungEncryptionBug != null && isSufferedToSamsungEncryptionBug);

        String convertedDocumentUriToPath = Utils.convertToPath(documentMetadata.getUri(), AppContext.getContext());
        // A resolved path opens the underlying file directly; otherwise the document's "r"
        // descriptor is opened and kept in pfdInput so close can release it.
        if(convertedDocumentUriToPath != null){
            this.fis = new FileInputStream(new File(convertedDocumentUriToPath));
        }else{
            pfdInput = channelFile.openFile("r", resolver);
            this.fis = new FileInputStream(pfdInput.getFileDescriptor());
        }

        return this.fis;
    }

    private FileOutputStream openFileOutputStream() throws FileNotFoundException {
        // The descriptor is kept so force can sync it and close can release it.
        this.pfdOutput = channelFile.openFile("rw", resolver);
        return new FileOutputStream(this.pfdOutput.getFileDescriptor());

    }

    @Override
    public void setCacheEnabled(boolean isCacheEnabled) {

    }

    @Override
    public int read(ByteBuffer buf) {
        if(fis != null) {
            try {
                FileChannel fch = fis.getChannel();
                fch.position(this.position);
                int numberOfBytes = fch.read(buf);
                this.position = fch.position();
                return numberOfBytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int write(ByteBuffer buf) {
        if(fos != null){
            try{
                // On API 23, a write within 200 ms of the previous one sleeps for the rest of the
                // gap: a write 150 ms later sleeps 50 ms. The first write, with lastWriteTime
                // still 0, never waits.
                if(lastWriteTime > 0 && Build.VERSION.SDK_INT == 23){
                    long currentTime = System.currentTimeMillis();
                    long delta = currentTime - lastWriteTime;
                    if(delta < 200)
                        Thread.sleep(200 - delta);
                }
                FileChannel fch = fos.getChannel();
                // The seek happens even when read-only, but the write is then skipped and -1
                // returned.
                fch.position(this.position);
                if(!isReadOnly){
                    int numberOfBytes = fch.write(buf);
                    this.position = fch.position();
                    // Keeps the logical length from falling behind the data: a write ending at
                    // 5,000 after a truncation to 4,096 raises truncatePosition to 5,000.
                    if(this.truncatePosition != -1 && this.position > this.truncatePosition)
                        this.truncatePosition = this.position;
                    lastWriteTime = System.currentTimeMillis();
                    return numberOfBytes;
                }
            }catch (IOException | InterruptedException e){
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public long position(){
        return this.position;
    }

    @Override
    public SeekableByteChannel position(long newPosition){
        this.position = newPosition;
        return this;
    }

    @Override
    public long size() {
        long size = -1;
        if(fis != null){
            FileChannel fch = fis.getChannel();
            if(fch != null){
                try {
                    size = fch.size();
                } catch (IOException e) {
                    e.printStackTrace();
                    size = -1;
                }
            }
            // A pending truncation overrides the size the channel reports, but only when an input
            // stream exists.
            if(this.truncatePosition != -1)
                return this.truncatePosition;
        }
        return size;
    }

    @Override
    public long truncate(long size) {
        FileOutputStream fos = this.fos;
        if(fos != null){
            FileChannel fch = fos.getChannel();
            try{
                fch.truncate(size);
                return fch.size();
            }catch (Exception e){
                this.truncatePosition = size;
                FileUtils.fillWithZeroes(fch, this.channelFile, size);
                return size;
            }
        }
        return -1;
    }

    @Override
    public void force(boolean metaData) {
        FileOutputStream fos = this.fos;
        if(fos != null){
            FileChannel fch = fos.getChannel();
            try {
                fch.force(metaData);
                // After force, sync on the output descriptor asks the OS to push its buffers to
                // storage.
                FileDescriptor fd = this.pfdOutput.getFileDescriptor();
                fd.sync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public IFile getChannelFile() {
        return this.channelFile;
    }

    @Override
    public String getPath() {
        return this.channelFile.getAbsolutePath();
    }

    @Override
    public boolean isOpen() {
        // Open only while both streams exist and both of their channels are open.
        return (this.fis != null) && (this.fos != null) && this.fos.getChannel().isOpen() && this.fis.getChannel().isOpen();
    }

    @Override
    public void close() throws IOException {
        long trueSize = -1;
        FileOutputStream fos = this.fos;
        if(fos != null){
            FileChannel fch = fos.getChannel();
            // The real size is read before closing and decides below whether a deferred truncation
            // is still needed.
            trueSize = fch.size();
            fch.close();
        }
        FileInputStream fis = this.fis;
        if(fis != null){
            fis.close();
        }
        if(this.pfdInput != null)
            this.pfdInput.close();
        if(this.fos != null){
            this.fos.flush();
            this.fos.close();
        }
        if(this.pfdOutput != null)
            this.pfdOutput.close();
        // Example: truncated to 4,096 while the file is still 10,000 bytes at close, so
        // CopyService.truncateTo cuts it to 4,096; this is skipped when read-only or when the file
        // is not longer than the recorded size.
        if(this.truncatePosition != -1 && !isReadOnly && trueSize > this.truncatePosition){
            CopyService.truncateTo(AppContext.getContext(), channelFile, this.truncatePosition);
        }
    }

}
