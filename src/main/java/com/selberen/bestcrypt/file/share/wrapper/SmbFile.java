/*
 * Wraps one regular file path on an SMB share. Every operation asks the SmbConnection for the
 * current disk share, and each metadata getter makes its own server request. All opens go through
 * one helper, so the sharing and non-directory options are the same for every handle. Writes go
 * through an output stream that closes the server handle along with itself.
 */
package com.selberen.bestcrypt.file.share.wrapper;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.File;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

/**
 * A regular file of a share.
 */
public class SmbFile extends SmbItem {

    public SmbFile(SmbConnection smbConnection, String path) {
        super(smbConnection, path);
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isExisting() {
        return smbConnection.getDiskShare().fileExists(smbPath());
    }

    private File open(EnumSet<AccessMask> access, SMB2CreateDisposition disposition) {
        // Other clients may still read and write the file while it is open.
        // FILE_NON_DIRECTORY_FILE makes the open fail if the path is a folder.
        return smbConnection.getDiskShare().openFile(smbPath(), access, null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                disposition, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
    }

    public void createFile() {
        // Opening with FILE_OVERWRITE_IF and closing at once leaves an empty file, whether or not
        // one existed before.
        open(EnumSet.of(AccessMask.GENERIC_WRITE), SMB2CreateDisposition.FILE_OVERWRITE_IF).close();
    }

    public void deleteFile() {
        smbConnection.getDiskShare().rm(smbPath());
    }

    public long getFileSize() {
        // EndOfFile is the file's byte length; each call queries the server again.
        return smbConnection.getDiskShare().getFileInformation(smbPath()).getStandardInformation().getEndOfFile();
    }

    /**
     * Each time getter fetches fresh file information, so two getters mean two server requests.
     */
    public FileTime getChangeTime() {
        return smbConnection.getDiskShare().getFileInformation(smbPath()).getBasicInformation().getChangeTime();
    }

    public FileTime getLastWriteTime() {
        return smbConnection.getDiskShare().getFileInformation(smbPath()).getBasicInformation().getLastWriteTime();
    }

    /**
     * Copies this file onto the destination on the server itself; the destination is created or
     * overwritten.
     */
    public void copyFileViaServerSideCopy(SmbFile destination) throws Exception {
        // FILE_OPEN requires the source to exist; the destination is opened only after the source
        // opened successfully.
        File source = open(EnumSet.of(AccessMask.GENERIC_READ), SMB2CreateDisposition.FILE_OPEN);
        try {
            File target = destination.open(EnumSet.of(AccessMask.GENERIC_WRITE), SMB2CreateDisposition.FILE_OVERWRITE_IF);
            try {
                // The data is copied by the server, so it does not pass through the device; the
                // nested finally blocks close the target before the source, even on failure.
                source.remoteCopyTo(target);
            } finally {
                target.close();
            }
        } finally {
            source.close();
        }
    }

    public InputStream getInputStream() {
        return new SmbInputStream(open(EnumSet.of(AccessMask.GENERIC_READ), SMB2CreateDisposition.FILE_OPEN));
    }

    /**
     * Truncates or creates the file; closing the stream closes the handle.
     */
    public OutputStream getOutputStream() {
        // The handle is opened, and the file truncated, as soon as this method runs, before
        // anything is written.
        final File file = open(EnumSet.of(AccessMask.GENERIC_WRITE), SMB2CreateDisposition.FILE_OVERWRITE_IF);
        return new FilterOutputStream(file.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Passes whole blocks through, replacing FilterOutputStream's default of writing
                // one byte at a time.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                try {
                    // super.close flushes and closes the smbj stream; the finally block still
                    // closes the file handle if that throws.
                    super.close();
                } finally {
                    file.close();
                }
            }
        };
    }
}
