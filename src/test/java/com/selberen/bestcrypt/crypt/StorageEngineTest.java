/*
 * Runs the native storage engine through Storage on files in a temporary folder and checks its
 * integer results. Handles are zero or above, failures are negative, a wrong password gives -2 and
 * a file that is not a storage gives -3. storage() builds every Storage over a fresh
 * FileChannelOverRaf and records the channel, so a reopen is always a new Storage on a new channel
 * and the @After method releases them all. The tests cover creation, encrypted writing and
 * reading, directory records parsed by WindowsFileAttributes, rename and delete rules, password
 * change, the busy name and a growing archive.
 */
package com.selberen.bestcrypt.crypt;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.WindowsFileAttributes;
import com.selberen.bestcrypt.storagetask.StorageStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The storage engine behind Storage's native methods (libStorage.so, built from stubs/native),
 * called the way Storage and NativeFile call it, on a storage file in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageEngineTest {

    private static final String PASSWORD = "password1";
    /**
     * Open modes passed to openFile; the tests use them only by these names.
     */
    private static final int READ = 1, CREATE_NEW_FILE = 48, WRITE_CREATE_ALWAYS = 66;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by storage(), including channels for reopened storages, so closeChannels can close
     * each RandomAccessFile after the test.
     */
    private final List<FileChannelOverRaf> channels = new ArrayList<>();

    @Before
    public void loadLibraries() throws Exception {
        // Class.forName forces the static initializer to run even though no member of Storages is
        // used here.
        Class.forName(Storages.class.getName()); // its static block loads the native libraries
    }

    @After
    public void closeChannels() throws IOException {
        for (FileChannelOverRaf channel : channels) channel.close();
    }

    @Test
    public void createOpenAndPasswordChecks() throws Exception {
        File file = folder.newFile("c.jbc");
        Storage storage = storage(file);
        // 5 << 20 is 5,242,880 bytes, and the file is sized to exactly that on creation.
        int handle = storage.createNewStorage(PASSWORD, key(), 5 << 20);
        assertTrue(handle >= 0);
        assertEquals(5 << 20, file.length());
        assertEquals(0, storage.getOpenStorageType(handle));
        assertTrue(storage.getUsableSpace(handle) > 0);
        assertEquals(0, storage.closeStorage(handle));
        // Closing the same handle twice fails the second time, and a closed handle reports type
        // -1.
        assertTrue(storage.closeStorage(handle) < 0);
        assertEquals(-1, storage.getOpenStorageType(handle));

        // getStorageType reads the type from the file without opening it, 0 here, where the
        // archive test below gets 65536.
        storage = storage(file);
        assertEquals(0, storage.getStorageType());
        assertEquals(-2, storage.openStorage(false, "password2", true));
        assertTrue(storage.openStorage(false, PASSWORD, true) >= 0);

        // 8192 zero bytes are not recognised: type -1, open -3 and busy name -1.
        File other = folder.newFile("other.jbc");
        Files.write(other.toPath(), new byte[8192]);
        Storage foreign = storage(other);
        assertEquals(-1, foreign.getStorageType());
        assertEquals(-3, foreign.openStorage(false, PASSWORD, true));
        assertEquals(-1, foreign.getBusiedName(new byte[28]));
    }

    @Test
    public void fileWrittenInChunksReadsBackAfterReopenAndIsStoredEncrypted() throws Exception {
        File file = folder.newFile("c.jbc");
        Storage storage = storage(file);
        int handle = storage.createNewStorage(PASSWORD, key(), 5 << 20);
        // Fixed seeds make the data reproducible; the ASCII marker at offset 5000 gives the raw
        // file scan below a known plaintext to look for.
        byte[] data = new byte[300000];
        new Random(2).nextBytes(data);
        byte[] marker = "PLAINTEXT MARKER".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(marker, 0, data, 5000, marker.length);
        int fh = storage.openFile("/secret.bin", handle, WRITE_CREATE_ALWAYS);
        // 292 full 1024-byte writes plus a final one of 300000 - 299008 = 992 bytes, and each must
        // report its full length.
        for (int off = 0; off < data.length; off += 1024) {
            int len = Math.min(1024, data.length - off);
            assertEquals(len, storage.writeFile(fh, data, off, len));
        }
        assertEquals(0, storage.closeFile(fh));
        assertEquals(0, storage.closeStorage(handle));
        // ISO_8859_1 maps every byte to one char, so a substring search covers the raw bytes;
        // neither the marker nor the file name may appear.
        String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("PLAINTEXT MARKER"));
        assertFalse(raw.contains("secret.bin"));

        storage = storage(file);
        // Passing true as the first argument opens read-only, which the final assert of this test
        // relies on.
        handle = storage.openStorage(true, PASSWORD, true);
        fh = storage.openFile("/secret.bin", handle, READ);
        byte[] back = new byte[data.length];
        int read = 0, n;
        while ((n = storage.readFile(fh, back, read, Math.min(4000, data.length - read))) > 0) read += n;
        assertArrayEquals(data, back);
        assertEquals(0, storage.readFile(fh, back, 0, 10)); // at the end
        // Origin 2 counts from the end, so -10 lands at 300000 - 10 = 299990 and that position is
        // returned.
        assertEquals(data.length - 10, storage.setFilePosition(fh, -10, 2));
        assertEquals(data.length - 10, storage.setFilePosition(fh, -1, 1)); // the position getter
        // Only the 10 bytes left are returned although 100 are asked for.
        assertEquals(10, storage.readFile(fh, back, 0, 100));
        assertEquals(0, storage.closeFile(fh));
        assertTrue(storage.openFile("/new", handle, WRITE_CREATE_ALWAYS) < 0); // opened read-only
    }

    @Test
    public void readDirectoryRecordsParseAsWindowsFileAttributes() throws Exception {
        Storage storage = storage(folder.newFile("c.jbc"));
        int handle = storage.createNewStorage(PASSWORD, key(), 5 << 20);
        // createDirectory returns a directory handle that readDirectory and closeDirectory accept.
        int dh = storage.createDirectory("/Fotos", handle);
        assertTrue(dh >= 0);
        assertEquals(0, storage.readDirectory(new byte[6000], dh)); // the new folder's handle lists it
        assertEquals(0, storage.closeDirectory(dh));
        // The name holds a non-ASCII letter and an emoji, a surrogate pair in Java, so it checks
        // that the name survives the engine and fromFindData unchanged.
        int fh = storage.openFile("/Fotos/hé😀.txt", handle, CREATE_NEW_FILE);
        assertEquals(3, storage.writeFile(fh, new byte[3], 0, 3));
        byte[] attrs = new byte[300];
        assertEquals(0, storage.fileExists("/Fotos/hé😀.txt", handle, attrs)); // live while open
        // fromFindData parses the record that fileExists wrote into attrs, here one entry of size
        // 3.
        assertEquals(3, WindowsFileAttributes.fromFindData(attrs, 300).get(0).size());
        // closeDirectory refuses a file handle.
        assertTrue(storage.closeDirectory(fh) < 0);
        assertEquals(0, storage.closeFile(fh));
        // CREATE_NEW_FILE fails when the name already exists.
        assertTrue(storage.openFile("/Fotos/hé😀.txt", handle, CREATE_NEW_FILE) < 0);
        // Nineteen files plus Fotos give the 20 root entries counted below; each handle is closed
        // straight away.
        for (int i = 0; i < 19; i++) storage.closeFile(storage.openFile("/f" + i, handle, CREATE_NEW_FILE));

        List<WindowsFileAttributes> root = list(storage, handle, "/*");
        assertEquals(20, root.size());
        WindowsFileAttributes fotos = root.get(0);
        assertEquals("Fotos", fotos.name());
        assertTrue(fotos.isDirectory());
        // The folder's modification time must be within one minute of now.
        assertTrue(Math.abs(fotos.lastModifiedTime().toMillis() - System.currentTimeMillis()) < 60000);
        WindowsFileAttributes txt = list(storage, handle, "/Fotos/*").get(0);
        assertEquals("hé😀.txt", txt.name());
        assertTrue(txt.isFile());
        assertEquals(3, txt.size());
        // The empty path names the root, which is reported as a directory.
        assertEquals(0, storage.fileExists("", handle, attrs));
        assertTrue(WindowsFileAttributes.fromFindData(attrs, 300).get(0).isDirectory());
        // A zero-length buffer is enough when only the return code matters.
        assertNotEquals(0, storage.fileExists("/none", handle, new byte[0]));
        // Opening a listing under a missing folder returns -1.
        assertEquals(-1, storage.openDirectory("/none/*", handle));
    }

    @Test
    public void renameAndDeleteRules() throws Exception {
        Storage storage = storage(folder.newFile("c.jbc"));
        int handle = storage.createNewStorage(PASSWORD, key(), 5 << 20);
        storage.createDirectory("/a", handle);
        storage.createDirectory("/b", handle);
        storage.closeFile(storage.openFile("/a/f", handle, CREATE_NEW_FILE));

        assertTrue(storage.rename("/a", "/a/inner", handle) < 0);  // into itself
        assertTrue(storage.rename("/a/f", "/b", handle) < 0);      // onto an existing entry
        assertTrue(storage.rename("/a/f", "/x/f", handle) < 0);    // missing parent
        assertEquals(0, storage.rename("/a", "/b/moved", handle)); // with its subtree
        // After the move, f is found under the new path and no longer under /a.
        assertEquals(0, storage.fileExists("/b/moved/f", handle, new byte[0]));
        assertNotEquals(0, storage.fileExists("/a/f", handle, new byte[0]));

        assertTrue(storage.deleteFile("/b/moved", handle) < 0);    // not empty
        assertTrue(storage.deleteFile("", handle) < 0);            // the root
        // A folder can be deleted once its last file is gone, and deleting it again fails because
        // it no longer exists.
        assertTrue(storage.deleteFile("/b/moved/f", handle) >= 0);
        assertTrue(storage.deleteFile("/b/moved", handle) >= 0);
        assertTrue(storage.deleteFile("/b/moved", handle) < 0);
    }

    @Test
    public void changePasswordOnClosedStorageKeepsDataAndBusyName() throws Exception {
        File file = folder.newFile("c.jbc");
        Storage storage = storage(file);
        int handle = storage.createNewStorage(PASSWORD, key(), 5 << 20);
        int fh = storage.openFile("/f", handle, WRITE_CREATE_ALWAYS);
        storage.writeFile(fh, new byte[]{1, 2, 3}, 0, 3);
        storage.closeFile(fh);
        // The busy name is device and app joined by a colon, which getStatus splits back apart.
        storage.setBusiedName("Pixel:bestcrypt".getBytes(StandardCharsets.UTF_8));
        storage.closeStorage(handle);

        storage = storage(file);
        // changePassword works on a Storage that was never opened; a wrong old password gives -2
        // and leaves the password unchanged.
        assertEquals(-2, storage.changePassword("password2", "newpassword"));
        assertEquals(0, storage.changePassword(PASSWORD, "newpassword"));
        assertEquals(-2, storage.openStorage(false, PASSWORD, true));
        handle = storage.openStorage(false, "newpassword", true);
        fh = storage.openFile("/f", handle, READ);
        byte[] back = new byte[3];
        assertEquals(3, storage.readFile(fh, back, 0, 3));
        assertArrayEquals(new byte[]{1, 2, 3}, back);
        // The stored data and the busy name both survive the password change.
        assertEquals("Pixel", storage.getStatus().getBusierDevice());
    }

    @Test
    public void busyNameIsSetReadAndCleared() throws Exception {
        File file = folder.newFile("c.jbc");
        Storage storage = storage(file);
        int handle = storage.createNewStorage(PASSWORD, key(), 5 << 20);
        storage.setBusiedName("Pixel:bestcrypt".getBytes(StandardCharsets.UTF_8));
        // A second Storage on the same file sees the busy name set through the first, while the
        // first still holds the storage open.
        StorageStatus status = storage(file).getStatus();
        assertTrue(status.isBusy());
        assertEquals("Pixel", status.getBusierDevice());
        assertEquals("bestcrypt", status.getBusierApp());
        storage.setBusiedName(new byte[Storage.BUSIER_NAME_MAX_LENGTH]);
        // After setBusiedName with a zero-filled buffer, a fresh Storage's getBusiedName returns
        // 0.
        assertEquals(0, storage(file).getBusiedName(new byte[Storage.BUSIER_NAME_MAX_LENGTH]));
        assertEquals(0, storage.closeStorage(handle));
    }

    @Test
    public void sizeZeroCreatesAGrowingArchive() throws Exception {
        File file = folder.newFile("a.bca");
        Storage storage = storage(file);
        // Size 0 writes only an 8192-byte file, whose type is 0x10000 both on the open handle and
        // in the file.
        int handle = storage.createNewStorage(PASSWORD, key(), 0);
        assertEquals(8192, file.length());
        assertEquals(0x10000, storage.getOpenStorageType(handle));
        assertEquals(65536, storage.getStorageType());
        int fh = storage.openFile("/x", handle, WRITE_CREATE_ALWAYS);
        assertEquals(100000, storage.writeFile(fh, new byte[100000], 0, 100000));
        storage.closeFile(fh);
        storage.closeStorage(handle);
        // The file grows with the data, to at least 8192 + 100000 = 108192 bytes.
        assertTrue(file.length() >= 8192 + 100000);
        // After reopening read-only, used space equals exactly the 100000 bytes written.
        assertEquals(100000, storage.getUsedSpace(storage(file).openStorage(true, PASSWORD, true)));
    }

    /**
     * Opens a listing by pattern and reads 6000-byte batches, each parsed with its returned length
     * n. It keeps reading while a batch fills the whole buffer and stops after the first shorter
     * one. fromFindData may return null, which adds nothing.
     */
    private static List<WindowsFileAttributes> list(Storage storage, int handle, String path) {
        int dh = storage.openDirectory(path, handle);
        List<WindowsFileAttributes> all = new ArrayList<>();
        byte[] data = new byte[6000];
        int n;
        do {
            n = storage.readDirectory(data, dh);
            List<WindowsFileAttributes> some = WindowsFileAttributes.fromFindData(data, n);
            if (some != null) all.addAll(some);
        } while (n == data.length);
        assertEquals(0, storage.closeDirectory(dh));
        return all;
    }

    /**
     * Seed 1 makes the 128 key bytes the same on every run.
     */
    private static byte[] key() {
        byte[] key = new byte[128];
        new Random(1).nextBytes(key);
        return key;
    }

    /**
     * Every Storage gets its own channel, recorded for closing after the test.
     */
    private Storage storage(File file) throws IOException {
        FileChannelOverRaf channel = new FileChannelOverRaf(file);
        channels.add(channel);
        return new Storage(channel);
    }

    /** The app's channel interface over a RandomAccessFile, with no IFile behind it. */
    private static final class FileChannelOverRaf implements SeekableByteChannel {
        private final File file;
        private final RandomAccessFile raf;
        private final FileChannel fch;

        FileChannelOverRaf(File file) throws IOException {
            this.file = file;
            raf = new RandomAccessFile(file, "rw");
            fch = raf.getChannel();
        }

        /**
         * Cache and read-only requests are ignored; the file is always opened "rw", so isReadOnly
         * reports false.
         */
        @Override public void setCacheEnabled(boolean isCacheEnabled) { }
        @Override public String getPath() { return file.getPath(); }
        @Override public boolean isReadOnly() { return false; }
        @Override public IFile getChannelFile() { return null; }
        @Override public void setReadOnly(boolean isReadOnly) { }
        @Override public boolean isOpen() { return fch.isOpen(); }
        @Override public void close() throws IOException { raf.close(); }
        /**
         * Truncation is not offered and always returns -1.
         */
        @Override public long truncate(long size) { return -1; }

        @Override
        public int read(ByteBuffer buf) {
            // At end of file FileChannel.read returns -1, which is passed on, while an IOException
            // is returned as 0.
            try { return fch.read(buf); } catch (IOException e) { return 0; }
        }

        @Override
        public int write(ByteBuffer buf) {
            // Failures are turned into return values here and below: -1 for write, position and
            // size, and null from position(long).
            try { return fch.write(buf); } catch (IOException e) { return -1; }
        }

        @Override
        public long position() {
            try { return fch.position(); } catch (IOException e) { return -1; }
        }

        @Override
        public SeekableByteChannel position(long newPosition) {
            try { fch.position(newPosition); return this; } catch (IOException e) { return null; }
        }

        @Override
        public long size() {
            try { return fch.size(); } catch (IOException e) { return -1; }
        }

        @Override
        public void force(boolean metaData) {
            // Unlike the other methods, force rethrows a failure unchecked instead of returning a
            // value.
            try { fch.force(metaData); } catch (IOException e) { throw new RuntimeException(e); }
        }
    }
}
