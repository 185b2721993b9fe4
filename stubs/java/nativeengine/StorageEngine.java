// Stand-in for the storage engine inside the app's native library libStorage.so, which is outside
// code that can't be had. stubs/native/storage.c forwards each native method of
// com.selberen.bestcrypt.crypt.Storage to the static method of the same name here, passing the
// Storage's `channel` first. Own format, not the original's: block 0 is a plaintext header with a
// PBKDF2-HMAC-SHA256 verifier and the wrapped master key; every other 4096-byte block is
// AES-256-XTS encrypted (tweak = block index). Files and folders are listed in one metadata blob,
// written copy-on-write at each commit. Result codes: -1 error, -2 wrong password, -3 not a storage,
// -4 no space. A size of 0 (or a channel path ending in .bca) creates a growing archive.
package nativeengine;

import com.selberen.bestcrypt.channel.SeekableByteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StorageEngine {

    static final int B = 4096;
    static final int ITERATIONS = 100000;
    static final int KIND_CONTAINER = 0, KIND_ARCHIVE = 1;
    static final int ARCHIVE_TYPE = 0x10000;
    private static final byte[] MAGIC = "SLBSTOR1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] META_MAGIC = "SLBMETA1".getBytes(StandardCharsets.US_ASCII);
    private static final int OFF_BUSY = 256, BUSY_LEN = 28, OFF_COMMIT = 512, RECORD = 300;
    private static final int WINDOW = 64;
    private static final long FILETIME_UNIX_EPOCH = 116444736000000000L;
    // open flags (IStorage)
    private static final int WRITE = 2, OPEN_ALWAYS = 16, CREATE_NEW = 32, CREATE_ALWAYS = 64;

    private static final Map<Integer, Store> stores = new HashMap<>();
    private static final Map<Integer, Handle> handles = new HashMap<>();
    private static int nextId = 1;

    private StorageEngine() {
    }

    /** One open storage. */
    static final class Store {
        SeekableByteChannel ch;
        boolean readOnly;
        int kind;
        long blockCount;            // container size in blocks; 0 for an archive
        Cipher k1enc, k1dec, k2enc; // XTS keys
        final List<Entry> entries = new ArrayList<>();
        final BitSet used = new BitSet();
        long generation, blobStart;
        int blobBlocks;
        boolean dirty;
    }

    /** A file (1) or directory (2) inside a storage; open handles point to the object itself. */
    static final class Entry {
        int type;
        String path;
        long size, ctime, mtime;
        final List<long[]> extents = new ArrayList<>(); // {first physical block, count}
        TreeMap<Long, Blk> cache;                        // logical block -> plaintext
        boolean deleted;
    }

    static final class Blk {
        long phys;
        byte[] data;
        boolean dirty;
    }

    /** A file handle (entry != null) or a directory handle (dir != null). */
    static final class Handle {
        Store store;
        Entry entry;
        long pos;
        String dir;
        List<Entry> listing;
        int cursor;
    }

    // ---------------------------------------------------------------- channel I/O (spec §2.1)

    static void readAt(SeekableByteChannel ch, long pos, byte[] dst, int off, int len) throws IOException {
        long size = ch.size();
        if (size < 0) throw new IOException("size unknown");
        int avail = (int) Math.max(0, Math.min(len, size - pos));
        Arrays.fill(dst, off + avail, off + len, (byte) 0);
        int done = 0;
        while (done < avail) {
            if (ch.position(pos + done) == null) throw new IOException("seek failed");
            ByteBuffer buf = ByteBuffer.allocate(avail - done);
            int n = ch.read(buf);
            if (n <= 0) throw new IOException("read failed");
            System.arraycopy(buf.array(), 0, dst, off + done, Math.min(n, avail - done));
            done += n;
        }
    }

    static void writeAt(SeekableByteChannel ch, long pos, byte[] src, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            if (ch.position(pos + done) == null) throw new IOException("seek failed");
            ByteBuffer buf = ByteBuffer.allocate(len - done);
            buf.put(src, off + done, len - done).rewind();
            int n = ch.write(buf);
            if (n <= 0) throw new IOException("write failed");
            done += n;
        }
    }

    // ---------------------------------------------------------------- crypto

    static byte[] hmac(byte[] key, byte[] data, int off, int len) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(data, off, len);
        return mac.doFinal();
    }

    /** PBKDF2-HMAC-SHA256 over the standard UTF-8 bytes of the password; 64 bytes = KEK | MACK. */
    static byte[] deriveKeys(String password, byte[] salt, int iterations) throws GeneralSecurityException {
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        // SecretKeySpec refuses an empty key; HMAC pads keys with zeros, so {0} stands for it
        mac.init(new SecretKeySpec(pw.length == 0 ? new byte[1] : pw, "HmacSHA256"));
        byte[] out = new byte[64];
        for (int block = 1; block <= 2; block++) {
            mac.update(salt);
            mac.update(new byte[]{0, 0, 0, (byte) block});
            byte[] u = mac.doFinal();
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < 32; j++) t[j] ^= u[j];
            }
            System.arraycopy(t, 0, out, (block - 1) * 32, 32);
        }
        return out;
    }

    static byte[] ecb(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, 0, 32, "AES"));
        return c.doFinal(data);
    }

    static void setKeys(Store s, byte[] mk) throws GeneralSecurityException {
        SecretKeySpec k1 = new SecretKeySpec(mk, 0, 32, "AES"), k2 = new SecretKeySpec(mk, 32, 32, "AES");
        s.k1enc = Cipher.getInstance("AES/ECB/NoPadding");
        s.k1enc.init(Cipher.ENCRYPT_MODE, k1);
        s.k1dec = Cipher.getInstance("AES/ECB/NoPadding");
        s.k1dec.init(Cipher.DECRYPT_MODE, k1);
        s.k2enc = Cipher.getInstance("AES/ECB/NoPadding");
        s.k2enc.init(Cipher.ENCRYPT_MODE, k2);
    }

    /** AES-256-XTS of one 4096-byte block in place; the tweak is the block index, little-endian. */
    static void xts(Store s, boolean encrypt, long blockNo, byte[] buf, int off) throws GeneralSecurityException {
        byte[] t = new byte[16];
        for (int i = 0; i < 8; i++) t[i] = (byte) (blockNo >>> (8 * i));
        t = s.k2enc.doFinal(t);
        byte[] tw = new byte[B];
        for (int j = 0; j < B; j += 16) {
            System.arraycopy(t, 0, tw, j, 16);
            int carry = 0;
            for (int i = 0; i < 16; i++) { // multiply by alpha in GF(2^128)
                int b = t[i] & 0xff;
                t[i] = (byte) ((b << 1) | carry);
                carry = b >>> 7;
            }
            if (carry != 0) t[0] ^= (byte) 0x87;
        }
        for (int i = 0; i < B; i++) buf[off + i] ^= tw[i];
        (encrypt ? s.k1enc : s.k1dec).doFinal(buf, off, B, buf, off);
        for (int i = 0; i < B; i++) buf[off + i] ^= tw[i];
    }

    // ---------------------------------------------------------------- header

    static ByteBuffer le(byte[] a) {
        return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reads the header block, or null when the channel holds no storage of this format. */
    static byte[] readHeader(SeekableByteChannel ch) throws IOException {
        if (ch == null || ch.size() < B) return null;
        byte[] h = new byte[B];
        readAt(ch, 0, h, 0, B);
        ByteBuffer b = le(h);
        boolean ok = Arrays.equals(Arrays.copyOf(h, 8), MAGIC) && b.getInt(8) == 1
                && (b.getInt(12) == KIND_CONTAINER || b.getInt(12) == KIND_ARCHIVE) && b.getInt(16) == B;
        return ok ? h : null;
    }

    /** Fills header bytes 20..159 (iterations, salt, wrapped key, verifier) for a password. */
    static void sealHeader(byte[] h, String password, byte[] mk, byte[] salt) throws GeneralSecurityException {
        byte[] dk = deriveKeys(password, salt, ITERATIONS);
        le(h).putInt(20, ITERATIONS);
        System.arraycopy(salt, 0, h, 32, 32);
        System.arraycopy(ecb(Cipher.ENCRYPT_MODE, dk, mk), 0, h, 64, 64);
        System.arraycopy(hmac(Arrays.copyOfRange(dk, 32, 64), h, 0, 128), 0, h, 128, 32);
    }

    /** The 64-byte master key, or null for a wrong password. */
    static byte[] unseal(byte[] h, String password) throws GeneralSecurityException {
        byte[] dk = deriveKeys(password, Arrays.copyOfRange(h, 32, 64), le(h).getInt(20));
        byte[] mac = hmac(Arrays.copyOfRange(dk, 32, 64), h, 0, 128);
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(h, 128, 160))) return null;
        return ecb(Cipher.DECRYPT_MODE, dk, Arrays.copyOfRange(h, 64, 128));
    }

    // ---------------------------------------------------------------- metadata

    static void commit(Store s) throws IOException, GeneralSecurityException {
        for (Entry e : s.entries) flush(s, e);
        int len = 12 + 32;
        List<byte[]> paths = new ArrayList<>();
        for (Entry e : s.entries) {
            byte[] p = e.path.getBytes(StandardCharsets.UTF_8);
            paths.add(p);
            len += 1 + 2 + p.length + 24 + 4 + 12 * e.extents.size();
        }
        int blocks = (len + B - 1) / B;
        byte[] blob = new byte[blocks * B];
        ByteBuffer b = le(blob);
        b.put(META_MAGIC).putInt(s.entries.size());
        for (int i = 0; i < s.entries.size(); i++) {
            Entry e = s.entries.get(i);
            b.put((byte) e.type).putShort((short) paths.get(i).length).put(paths.get(i));
            b.putLong(e.size).putLong(e.ctime).putLong(e.mtime).putInt(e.extents.size());
            for (long[] x : e.extents) b.putLong(x[0]).putInt((int) x[1]);
        }
        b.put(sha256(blob, len - 32));
        long start = findRun(s, blocks);
        if (start < 0) throw new IOException("no room for the metadata");
        for (int i = 0; i < blocks; i++) xts(s, true, start + i, blob, i * B);
        writeAt(s.ch, start * B, blob, 0, blob.length);
        byte[] ptr = new byte[24];
        le(ptr).putLong(s.generation + 1).putLong(start).putInt(blocks).putInt(len);
        writeAt(s.ch, OFF_COMMIT, ptr, 0, ptr.length);
        s.ch.force(true);
        s.used.clear((int) s.blobStart, (int) (s.blobStart + s.blobBlocks));
        s.used.set((int) start, (int) (start + blocks));
        s.generation++;
        s.blobStart = start;
        s.blobBlocks = blocks;
        s.dirty = false;
    }

    static byte[] sha256(byte[] a, int len) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(a, 0, len);
        return md.digest();
    }

    /** First free contiguous run of n blocks (the old blob stays allocated), or -1. */
    static long findRun(Store s, int n) {
        int i = s.used.nextClearBit(1);
        while (true) {
            int end = s.used.nextSetBit(i);
            if (end < 0 || end - i >= n) break;
            i = s.used.nextClearBit(end);
        }
        return s.kind == KIND_CONTAINER && i + (long) n > s.blockCount ? -1 : i;
    }

    static void loadMetadata(Store s, byte[] h) throws IOException, GeneralSecurityException {
        ByteBuffer hb = le(h);
        s.generation = hb.getLong(OFF_COMMIT);
        s.blobStart = hb.getLong(OFF_COMMIT + 8);
        s.blobBlocks = hb.getInt(OFF_COMMIT + 16);
        int len = hb.getInt(OFF_COMMIT + 20);
        if (s.blobBlocks <= 0 || len < 44 || len > s.blobBlocks * (long) B) throw new IOException("bad metadata pointer");
        byte[] blob = new byte[s.blobBlocks * B];
        readAt(s.ch, s.blobStart * B, blob, 0, blob.length);
        for (int i = 0; i < s.blobBlocks; i++) xts(s, false, s.blobStart + i, blob, i * B);
        if (!MessageDigest.isEqual(sha256(blob, len - 32), Arrays.copyOfRange(blob, len - 32, len))
                || !Arrays.equals(Arrays.copyOf(blob, 8), META_MAGIC)) throw new IOException("bad metadata");
        ByteBuffer b = le(blob);
        b.position(8);
        int count = b.getInt();
        s.used.set(0);
        s.used.set((int) s.blobStart, (int) (s.blobStart + s.blobBlocks));
        for (int i = 0; i < count; i++) {
            Entry e = new Entry();
            e.type = b.get();
            byte[] p = new byte[b.getShort() & 0xffff];
            b.get(p);
            e.path = new String(p, StandardCharsets.UTF_8);
            e.size = b.getLong();
            e.ctime = b.getLong();
            e.mtime = b.getLong();
            for (int n = b.getInt(); n > 0; n--) {
                long[] x = {b.getLong(), b.getInt() & 0xffffffffL};
                e.extents.add(x);
                s.used.set((int) x[0], (int) (x[0] + x[1]));
            }
            s.entries.add(e);
        }
    }

    // ---------------------------------------------------------------- entries and paths

    static Entry find(Store s, String path) {
        for (Entry e : s.entries) if (e.path.equals(path)) return e;
        return null;
    }

    static String parentOf(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    static String norm(String path) {
        return path == null || path.equals("/") ? "" : path;
    }

    static boolean isDir(Store s, String path) {
        Entry e;
        return path.isEmpty() || ((e = find(s, path)) != null && e.type == 2);
    }

    /** A new path: absolute, a sane last name, and an existing parent directory. */
    static boolean validNewPath(Store s, String path) {
        if (!path.startsWith("/")) return false;
        String name = path.substring(path.lastIndexOf('/') + 1);
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.getBytes(StandardCharsets.UTF_8).length <= 255 && isDir(s, parentOf(path));
    }

    static long now() {
        return System.currentTimeMillis() * 10000L + FILETIME_UNIX_EPOCH;
    }

    static Entry newEntry(Store s, int type, String path) {
        Entry e = new Entry();
        e.type = type;
        e.path = path;
        e.ctime = e.mtime = now();
        s.entries.add(e);
        s.dirty = true;
        return e;
    }

    /** One 300-byte attribute record (WIN32_FIND_DATA layout, see WindowsFileAttributes). */
    static void record(Entry e, byte[] out, int off) {
        Arrays.fill(out, off, off + RECORD, (byte) 0);
        ByteBuffer b = le(out);
        b.position(off);
        if (e == null) {
            b.putInt(0x10);
            return;
        }
        byte[] name = e.path.substring(e.path.lastIndexOf('/') + 1).getBytes(StandardCharsets.UTF_8);
        b.putInt(e.type == 2 ? 0x10 : 0x20).putLong(e.ctime).putLong(e.mtime).putLong(e.mtime)
                .putLong(e.type == 2 ? 0 : e.size).putInt(name.length).put(name);
    }

    static int newHandle(Store s, Entry file, String dir) {
        Handle h = new Handle();
        h.store = s;
        h.entry = file;
        h.dir = dir;
        handles.put(nextId, h);
        return nextId++;
    }

    static Handle fileHandle(int id) {
        Handle h = handles.get(id);
        return h == null || h.entry == null || h.entry.deleted ? null : h;
    }

    // ---------------------------------------------------------------- block mapping and cache

    static long mapped(Entry e) {
        long n = 0;
        for (long[] x : e.extents) n += x[1];
        return n;
    }

    static long physical(Entry e, long logical) {
        for (long[] x : e.extents) {
            if (logical < x[1]) return x[0] + logical;
            logical -= x[1];
        }
        return -1;
    }

    /** Number of free blocks a container keeps back for the next commit. */
    static long reserve(Store s) {
        return s.blobBlocks + 2;
    }

    /** Maps one more logical block at the end of the file, or returns false when the container is full. */
    static boolean allocate(Store s, Entry e) throws IOException, GeneralSecurityException {
        long[] last = e.extents.isEmpty() ? null : e.extents.get(e.extents.size() - 1);
        long p;
        if (s.kind == KIND_CONTAINER) {
            if (s.blockCount - s.used.cardinality() <= reserve(s)) return false;
            p = last != null && last[0] + last[1] < s.blockCount && !s.used.get((int) (last[0] + last[1]))
                    ? last[0] + last[1] : s.used.nextClearBit(1);
        } else {
            p = last != null && !s.used.get((int) (last[0] + last[1])) ? last[0] + last[1] : s.used.nextClearBit(1);
        }
        s.used.set((int) p);
        if (last != null && last[0] + last[1] == p) last[1]++;
        else e.extents.add(new long[]{p, 1});
        Blk k = new Blk();
        k.phys = p;
        k.data = new byte[B];
        k.dirty = true;
        cache(s, e).put(mapped(e) - 1, k);
        return true;
    }

    static TreeMap<Long, Blk> cache(Store s, Entry e) throws IOException, GeneralSecurityException {
        if (e.cache == null) e.cache = new TreeMap<>();
        if (e.cache.size() >= WINDOW) {
            flush(s, e);
            e.cache.clear();
        }
        return e.cache;
    }

    /** The plaintext of a mapped logical block, reading ahead along its physical run. */
    static Blk block(Store s, Entry e, long logical) throws IOException, GeneralSecurityException {
        Blk k = e.cache == null ? null : e.cache.get(logical);
        if (k != null) return k;
        TreeMap<Long, Blk> c = cache(s, e);
        long p = physical(e, logical);
        int n = 1;
        long total = mapped(e);
        while (n < WINDOW - c.size() && logical + n < total && physical(e, logical + n) == p + n
                && !c.containsKey(logical + n) && (logical + n) * B < e.size) n++;
        byte[] buf = new byte[n * B];
        readAt(s.ch, p * B, buf, 0, buf.length);
        for (int i = 0; i < n; i++) {
            Blk b = new Blk();
            b.phys = p + i;
            b.data = Arrays.copyOfRange(buf, i * B, (i + 1) * B);
            xts(s, false, b.phys, b.data, 0);
            c.put(logical + i, b);
        }
        return c.get(logical);
    }

    /** Writes the dirty cached blocks of a file, one channel write per physically contiguous run. */
    static void flush(Store s, Entry e) throws IOException, GeneralSecurityException {
        if (e.cache == null) return;
        List<Blk> dirty = new ArrayList<>();
        for (Blk k : e.cache.values()) if (k.dirty) dirty.add(k);
        Collections.sort(dirty, new Comparator<Blk>() {
            @Override
            public int compare(Blk a, Blk b) {
                return Long.compare(a.phys, b.phys);
            }
        });
        for (int i = 0; i < dirty.size(); ) {
            int j = i + 1;
            while (j < dirty.size() && dirty.get(j).phys == dirty.get(j - 1).phys + 1) j++;
            byte[] buf = new byte[(j - i) * B];
            for (int k = i; k < j; k++) {
                System.arraycopy(dirty.get(k).data, 0, buf, (k - i) * B, B);
                xts(s, true, dirty.get(k).phys, buf, (k - i) * B);
            }
            writeAt(s.ch, dirty.get(i).phys * B, buf, 0, buf.length);
            for (int k = i; k < j; k++) dirty.get(k).dirty = false;
            i = j;
        }
    }

    static void freeBlocks(Store s, Entry e) {
        for (long[] x : e.extents) s.used.clear((int) x[0], (int) (x[0] + x[1]));
        e.extents.clear();
        e.cache = null;
        e.size = 0;
    }

    // ---------------------------------------------------------------- natives: no password needed

    public static synchronized int getStorageType(SeekableByteChannel ch) throws IOException {
        if (ch == null || ch.size() < 16) return -1;
        byte[] h = new byte[16];
        readAt(ch, 0, h, 0, 16);
        if (!Arrays.equals(Arrays.copyOf(h, 8), MAGIC) || le(h).getInt(8) != 1) return -1;
        int kind = le(h).getInt(12);
        return kind == KIND_CONTAINER ? 0 : kind == KIND_ARCHIVE ? ARCHIVE_TYPE : -1;
    }

    public static synchronized int getBusiedName(SeekableByteChannel ch, byte[] name) throws IOException {
        byte[] h = readHeader(ch);
        if (h == null || name == null) return -1;
        System.arraycopy(h, OFF_BUSY, name, 0, Math.min(name.length, BUSY_LEN));
        for (int i = 0; i < BUSY_LEN; i++) if (h[OFF_BUSY + i] != 0) return 1;
        return 0;
    }

    public static synchronized int setBusiedName(SeekableByteChannel ch, byte[] name) throws IOException {
        if (ch == null || name == null || ch.isReadOnly() || readHeader(ch) == null) return -1;
        writeAt(ch, OFF_BUSY, Arrays.copyOf(name, BUSY_LEN), 0, BUSY_LEN);
        return 0;
    }

    public static synchronized int changePassword(SeekableByteChannel ch, String old, String newPassword)
            throws IOException, GeneralSecurityException {
        if (ch == null || old == null || newPassword == null) return -1;
        byte[] h = readHeader(ch);
        if (h == null) return -3;
        byte[] mk = unseal(h, old);
        if (mk == null) return -2;
        if (ch.isReadOnly()) return -1;
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        sealHeader(h, newPassword, mk, salt);
        writeAt(ch, 0, h, 0, 160);
        ch.force(true);
        return 0;
    }

    // ---------------------------------------------------------------- natives: storages

    public static synchronized int createNewStorage(SeekableByteChannel ch, String password, byte[] key, long size)
            throws IOException, GeneralSecurityException {
        if (ch == null || password == null || key == null || key.length < 96 || ch.isReadOnly()) return -1;
        String path = ch.getPath();
        boolean archive = size == 0 || (path != null && path.toLowerCase().endsWith(".bca"));
        long blocks = archive ? 0 : size / B;
        if (!archive && blocks < 3) return -4;
        Store s = new Store();
        s.ch = ch;
        s.kind = archive ? KIND_ARCHIVE : KIND_CONTAINER;
        s.blockCount = blocks;
        byte[] h = new byte[B];
        ByteBuffer hb = le(h);
        hb.put(MAGIC).putInt(1).putInt(s.kind).putInt(B).putInt(ITERATIONS).putLong(blocks);
        sealHeader(h, password, Arrays.copyOf(key, 64), Arrays.copyOfRange(key, 64, 96));
        setKeys(s, Arrays.copyOf(key, 64));
        try {
            writeAt(ch, 0, h, 0, B);
            if (blocks > 2) writeAt(ch, (blocks - 1) * B, new byte[B], 0, B);
        } catch (IOException e) {
            return -4;
        }
        s.used.set(0);
        commit(s);
        return register(s);
    }

    public static synchronized int openStorage(SeekableByteChannel ch, boolean readOnly, String password,
                                               boolean caching) throws IOException, GeneralSecurityException {
        if (ch == null || password == null) return -1;
        byte[] h = readHeader(ch);
        if (h == null) return -3;
        byte[] mk = unseal(h, password);
        if (mk == null) return -2;
        Store s = new Store();
        s.ch = ch;
        s.readOnly = readOnly || ch.isReadOnly();
        s.kind = le(h).getInt(12);
        s.blockCount = le(h).getLong(24);
        setKeys(s, mk);
        loadMetadata(s, h);
        return register(s);
    }

    static int register(Store s) {
        int id = nextId++;
        stores.put(id, s);
        return id;
    }

    public static synchronized int closeStorage(SeekableByteChannel ch, int handle) {
        Store s = stores.remove(handle);
        if (s == null) return -1;
        for (Iterator<Handle> it = handles.values().iterator(); it.hasNext(); ) {
            if (it.next().store == s) it.remove();
        }
        try {
            if (!s.readOnly) {
                if (s.dirty) commit(s);
                else for (Entry e : s.entries) flush(s, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static synchronized int getOpenStorageType(SeekableByteChannel ch, int handle) {
        Store s = stores.get(handle);
        return s == null ? -1 : s.kind == KIND_ARCHIVE ? ARCHIVE_TYPE : 0;
    }

    public static synchronized int getFileSystemType(SeekableByteChannel ch, int handle) {
        Store s = stores.get(handle);
        return s != null && s.kind == KIND_CONTAINER ? 0 : -1;
    }

    public static synchronized long getUsableSpace(SeekableByteChannel ch, int handle) {
        Store s = stores.get(handle);
        if (s == null || s.kind != KIND_CONTAINER) return -1;
        return Math.max(0, s.blockCount - s.used.cardinality() - reserve(s)) * B;
    }

    public static synchronized long getUsedSpace(SeekableByteChannel ch, int handle) {
        Store s = stores.get(handle);
        if (s == null) return -1;
        long n = 0;
        for (Entry e : s.entries) n += e.size;
        return n;
    }

    // ---------------------------------------------------------------- natives: names

    public static synchronized int fileExists(SeekableByteChannel ch, String path, int handle, byte[] attrs) {
        Store s = stores.get(handle);
        path = norm(path);
        if (s == null) return -1;
        Entry e = path.isEmpty() ? null : find(s, path);
        if (e == null && !path.isEmpty()) return -1;
        if (attrs != null && attrs.length >= RECORD) record(e, attrs, 0);
        return 0;
    }

    public static synchronized int createDirectory(SeekableByteChannel ch, String path, int handle)
            throws IOException, GeneralSecurityException {
        Store s = stores.get(handle);
        path = norm(path);
        if (s == null || s.readOnly || find(s, path) != null || !validNewPath(s, path)) return -1;
        newEntry(s, 2, path);
        commit(s);
        return newHandle(s, null, path);
    }

    public static synchronized int rename(SeekableByteChannel ch, String oldPath, String newPath, int handle)
            throws IOException, GeneralSecurityException {
        Store s = stores.get(handle);
        oldPath = norm(oldPath);
        newPath = norm(newPath);
        Entry e = s == null || oldPath.isEmpty() ? null : find(s, oldPath);
        if (e == null || s.readOnly || find(s, newPath) != null || !validNewPath(s, newPath)
                || newPath.startsWith(oldPath + "/")) return -1;
        for (Entry x : s.entries) {
            if (x.path.startsWith(oldPath + "/")) x.path = newPath + x.path.substring(oldPath.length());
        }
        e.path = newPath;
        for (Handle h : handles.values()) {
            if (h.store == s && h.dir != null && (h.dir.equals(oldPath) || h.dir.startsWith(oldPath + "/")))
                h.dir = newPath + h.dir.substring(oldPath.length());
        }
        commit(s);
        return 0;
    }

    public static synchronized int deleteFile(SeekableByteChannel ch, String path, int handle)
            throws IOException, GeneralSecurityException {
        Store s = stores.get(handle);
        path = norm(path);
        Entry e = s == null || path.isEmpty() ? null : find(s, path);
        if (e == null || s.readOnly) return -1;
        for (Entry x : s.entries) if (x.path.startsWith(path + "/")) return -1;
        freeBlocks(s, e);
        e.deleted = true;
        s.entries.remove(e);
        commit(s);
        return 0;
    }

    // ---------------------------------------------------------------- natives: directories

    public static synchronized int openDirectory(SeekableByteChannel ch, String path, int handle) {
        Store s = stores.get(handle);
        if (s == null || path == null) return -1;
        if (path.endsWith("/*")) path = path.substring(0, path.length() - 2);
        path = norm(path);
        if (!isDir(s, path)) return -1;
        return newHandle(s, null, path);
    }

    public static synchronized int openDirectoryByPattern(SeekableByteChannel ch, String path, String pattern, int handle) {
        return -1;
    }

    public static synchronized int readDirectory(SeekableByteChannel ch, byte[] data, int dirHandle) {
        Handle h = handles.get(dirHandle);
        if (h == null || h.dir == null || data == null) return -1;
        if (h.listing == null) { // the snapshot is taken at the first read
            h.listing = new ArrayList<>();
            for (Entry e : h.store.entries) if (parentOf(e.path).equals(h.dir)) h.listing.add(e);
        }
        int n = 0;
        while (n < data.length / RECORD && h.cursor < h.listing.size()) {
            Entry e = h.listing.get(h.cursor++);
            if (!e.deleted) record(e, data, RECORD * n++);
        }
        return n * RECORD;
    }

    public static synchronized int closeDirectory(SeekableByteChannel ch, int dirHandle) {
        Handle h = handles.get(dirHandle);
        if (h == null || h.dir == null) return -1;
        handles.remove(dirHandle);
        return 0;
    }

    // ---------------------------------------------------------------- natives: files

    public static synchronized int openFile(SeekableByteChannel ch, String path, int handle, int flags)
            throws IOException, GeneralSecurityException {
        Store s = stores.get(handle);
        path = norm(path);
        if (s == null || path.isEmpty()) return -1;
        if (s.readOnly && (flags & (WRITE | OPEN_ALWAYS | CREATE_NEW | CREATE_ALWAYS)) != 0) return -1;
        Entry e = find(s, path);
        if (e != null && e.type != 1) return -1;
        if ((flags & CREATE_ALWAYS) != 0 && e != null) {
            freeBlocks(s, e);
            e.mtime = now();
            s.dirty = true;
        } else if (e == null && (flags & (CREATE_ALWAYS | CREATE_NEW | OPEN_ALWAYS)) != 0) {
            if (!validNewPath(s, path)) return -1;
            e = newEntry(s, 1, path);
        } else if (e == null || (flags & CREATE_NEW) != 0) {
            return -1;
        }
        return newHandle(s, e, null);
    }

    public static synchronized int closeFile(SeekableByteChannel ch, int fileHandle)
            throws IOException, GeneralSecurityException {
        Handle h = handles.get(fileHandle);
        if (h == null || h.entry == null) return -1;
        handles.remove(fileHandle);
        Entry e = h.entry;
        if (e.deleted || h.store.readOnly) return 0;
        flush(h.store, e);
        boolean stillOpen = false;
        for (Handle o : handles.values()) stillOpen |= o.entry == e;
        if (!stillOpen) e.cache = null;
        if (h.store.dirty) commit(h.store);
        return 0;
    }

    public static synchronized long setFilePosition(SeekableByteChannel ch, int fileHandle, long pos, int mode) {
        Handle h = fileHandle(fileHandle);
        if (h == null) return -1;
        if (mode == 1 && pos == -1) return h.pos; // the position getter
        long p = mode == 0 ? pos : mode == 1 ? h.pos + pos : mode == 2 ? h.entry.size + pos : -1;
        if (p < 0) return -1;
        return h.pos = p;
    }

    public static synchronized int readFile(SeekableByteChannel ch, int fileHandle, byte[] data, int off, int len)
            throws IOException, GeneralSecurityException {
        Handle h = fileHandle(fileHandle);
        if (h == null || data == null || off < 0 || len < 0 || off + len > data.length) return -1;
        Entry e = h.entry;
        int n = (int) Math.max(0, Math.min(len, e.size - h.pos));
        for (int done = 0; done < n; ) {
            long l = (h.pos + done) / B;
            int in = (int) ((h.pos + done) % B), k = Math.min(n - done, B - in);
            if (l < mapped(e)) System.arraycopy(block(h.store, e, l).data, in, data, off + done, k);
            else Arrays.fill(data, off + done, off + done + k, (byte) 0);
            done += k;
        }
        h.pos += n;
        return n;
    }

    public static synchronized int writeFile(SeekableByteChannel ch, int fileHandle, byte[] data, int off, int len)
            throws IOException, GeneralSecurityException {
        Handle h = fileHandle(fileHandle);
        if (h == null || data == null || off < 0 || len < 0 || off + len > data.length || h.store.readOnly) return -1;
        Store s = h.store;
        Entry e = h.entry;
        int done = 0;
        while (done < len) {
            long l = h.pos / B;
            int in = (int) (h.pos % B), k = Math.min(len - done, B - in);
            boolean full = true;
            while (mapped(e) <= l && (full = allocate(s, e))) {
                // blocks of a gap left by a seek past the end are allocated zero-filled
            }
            if (!full) break;
            Blk b = block(s, e, l);
            System.arraycopy(data, off + done, b.data, in, k);
            b.dirty = true;
            done += k;
            h.pos += k;
            e.size = Math.max(e.size, h.pos);
        }
        if (done > 0) {
            e.mtime = now();
            s.dirty = true;
        }
        return done;
    }
}
