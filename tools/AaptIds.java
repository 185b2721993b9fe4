/*
 * Build tool: makes aapt v1 give resources the ids of the hand-written R.java files.
 *
 *   java tools/AaptIds.java public-xml --res DIR [--res DIR...] --out FILE R.java...
 *       writes public.xml pinning every R id that res/ defines (attr and the type R puts at 0x01 swapped,
 *       because aapt v1 insists on attr being type 0x01) and an <item type="id"> for each R id.
 *   java tools/AaptIds.java remap --in APK [--out APK] R.java...
 *       swaps the type ids in the aapt output back to R's: resources.arsc and every compiled XML file.
 *
 * Single file, no dependencies, run with the JDK source launcher.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AaptIds {

    static final class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    record Field(String type, String name, int id) {
        int typeId() { return (id >> 16) & 0xff; }
    }

    static final Pattern CLASS = Pattern.compile("static\\s+final\\s+class\\s+(\\w+)\\s*\\{");
    static final Pattern FIELD =
            Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0[xX][0-9a-fA-F]+|\\d+)\\s*;");
    static final String USAGE = "usage: AaptIds public-xml --res DIR [--res DIR...] --out FILE R.java...\n"
            + "       AaptIds remap --in APK [--out APK] R.java...";

    public static void main(String[] args) {
        List<String> res = new ArrayList<>(), rFiles = new ArrayList<>();
        String out = null, in = null;
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--") && i + 1 == args.length) usage();
            if (a.equals("--res")) res.add(args[++i]);
            else if (a.equals("--out")) out = args[++i];
            else if (a.equals("--in")) in = args[++i];
            else if (a.startsWith("--")) usage();
            else rFiles.add(a);
        }
        String cmd = args.length > 0 ? args[0] : "";
        try {
            if (cmd.equals("public-xml") && !res.isEmpty() && out != null && in == null && !rFiles.isEmpty()) {
                publicXml(res, Path.of(out), readR(rFiles));
            } else if (cmd.equals("remap") && res.isEmpty() && in != null && !rFiles.isEmpty()) {
                remap(Path.of(in), Path.of(out != null ? out : in), readR(rFiles));
            } else {
                usage();
            }
        } catch (Fail | IOException e) {
            for (String line : String.valueOf(e.getMessage()).split("\n")) System.err.println("AaptIds: " + line);
            System.exit(1);
        }
    }

    static void usage() {
        System.err.println(USAGE);
        System.exit(2);
    }

    // ---- R.java ----

    /** All resource ints of the R files (styleable left out), sorted by id; fails listing every problem. */
    static List<Field> readR(List<String> files) throws IOException {
        Map<String, Integer> byName = new HashMap<>();
        Map<Integer, String> byId = new HashMap<>();
        Map<String, Integer> typeIds = new HashMap<>();
        Map<Integer, String> typeOwners = new HashMap<>();
        Set<String> problems = new LinkedHashSet<>();
        List<Field> fields = new ArrayList<>();
        for (String file : files) {
            String src = Files.readString(Path.of(file)).replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", "");
            Matcher cm = CLASS.matcher(src);
            while (cm.find()) {
                String type = cm.group(1);
                int end = cm.end();
                for (int depth = 1; depth > 0 && end < src.length(); end++) {
                    char c = src.charAt(end);
                    depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                }
                if (type.equals("styleable")) continue;
                Matcher fm = FIELD.matcher(src).region(cm.end(), end);
                while (fm.find()) {
                    Field f = new Field(type, fm.group(1), (int) (long) Long.decode(fm.group(2)));
                    String key = type + "/" + f.name();
                    if (f.id() >>> 24 != 0x7f) {
                        problems.add(String.format("%s: %s = 0x%08x is not a 0x7f id", file, key, f.id()));
                        continue;
                    }
                    Integer old = byName.putIfAbsent(key, f.id());
                    if (old != null) {
                        if (old != f.id()) problems.add(String.format("%s has two values 0x%08x and 0x%08x", key, old, f.id()));
                        continue;
                    }
                    String other = byId.putIfAbsent(f.id(), key);
                    if (other != null) problems.add(String.format("0x%08x is the value of %s and %s", f.id(), other, key));
                    Integer t = typeIds.putIfAbsent(type, f.typeId());
                    if (t != null && t != f.typeId()) {
                        problems.add(String.format("type %s is spread over type ids 0x%02x and 0x%02x", type, t, f.typeId()));
                    }
                    String owner = typeOwners.putIfAbsent(f.typeId(), type);
                    if (owner != null && !owner.equals(type)) {
                        problems.add(String.format("type id 0x%02x is used by types %s and %s", f.typeId(), owner, type));
                    }
                    fields.add(f);
                }
            }
        }
        if (!problems.isEmpty()) throw new Fail(String.join("\n", problems));
        fields.sort(Comparator.comparingInt(Field::id));
        return fields;
    }

    static Map<String, Integer> typeIds(List<Field> fields) {
        return fields.stream().collect(Collectors.toMap(Field::type, Field::typeId, (a, b) -> a));
    }

    // ---- public-xml ----

    static void publicXml(List<String> resDirs, Path out, List<Field> fields) throws IOException {
        Map<String, Set<String>> defined = new HashMap<>();
        Set<String> valueIds = new TreeSet<>();
        for (String dir : resDirs) scanRes(Path.of(dir), defined, valueIds);
        int attrType = typeIds(fields).getOrDefault("attr", 1);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- generated by AaptIds.java from R.java: do not edit -->\n<resources>\n");
        Set<String> types = new TreeSet<>();
        int pinned = 0;
        for (Field f : fields) {
            String name = f.type().equals("id") ? f.name() : resName(defined.get(f.type()), f.name());
            if (name == null) continue;
            int t = f.typeId() == attrType ? 1 : f.typeId() == 1 ? attrType : f.typeId();
            sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n",
                    f.type(), name, (f.id() & 0xff00ffff) | t << 16));
            types.add(f.type());
            pinned++;
        }
        for (Field f : fields) {
            if (f.type().equals("id") && !valueIds.contains(f.name())) {
                sb.append("    <item type=\"id\" name=\"").append(f.name()).append("\" />\n");
            }
        }
        sb.append("</resources>\n");
        if (out.getParent() != null) Files.createDirectories(out.getParent());
        Files.writeString(out, sb);
        System.err.printf("AaptIds: %d of %d ids pinned in %d types -> %s; %d not defined under res/ (left out)%n",
                pinned, fields.size(), types.size(), out, fields.size() - pinned);
    }

    /** The name res/ declares for R name {@code rName} (R turns '.' into '_'), or null. */
    static String resName(Set<String> names, String rName) {
        if (names == null) return null;
        if (names.contains(rName)) return rName;
        for (String n : names) if (n.replace('.', '_').equals(rName)) return n;
        return null;
    }

    static void scanRes(Path dir, Map<String, Set<String>> defined, Set<String> valueIds) throws IOException {
        List<Path> subdirs;
        try (Stream<Path> s = Files.list(dir)) {
            subdirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path sub : subdirs) {
            String type = sub.getFileName().toString().split("-")[0];
            List<Path> files;
            try (Stream<Path> s = Files.list(sub)) {
                files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                String fn = file.getFileName().toString();
                if (fn.startsWith(".")) continue;
                if (!type.equals("values")) {
                    add(defined, type, fn.indexOf('.') < 0 ? fn : fn.substring(0, fn.indexOf('.')));
                } else if (fn.endsWith(".xml") && !fn.equals("public.xml")) {
                    scanValues(file, defined, valueIds);
                }
            }
        }
    }

    static void scanValues(Path file, Map<String, Set<String>> defined, Set<String> valueIds) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new Fail(file + ": " + e.getMessage());
        }
        for (Element e : children(root)) {
            String tag = e.getTagName(), name = e.getAttribute("name");
            switch (tag) {
                case "item":
                    add(defined, e.getAttribute("type"), name);
                    if (e.getAttribute("type").equals("id")) valueIds.add(name);
                    break;
                case "declare-styleable":
                    for (Element a : children(e)) if (a.getTagName().equals("attr")) add(defined, "attr", a.getAttribute("name"));
                    break;
                case "string-array": case "integer-array": case "array":
                    add(defined, "array", name);
                    break;
                case "string": case "plurals": case "color": case "dimen": case "bool": case "integer":
                case "style": case "attr": case "drawable": case "fraction":
                    add(defined, tag, name);
                    break;
                default:
                    break;
            }
        }
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    static void add(Map<String, Set<String>> defined, String type, String name) {
        if (!type.isEmpty() && !name.isEmpty() && !name.startsWith("android:")) {
            defined.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
        }
    }

    // ---- remap ----

    /** aapt type id -> R type id (identity for types that do not move); set from resources.arsc. */
    static final int[] perm = new int[256];

    static void remap(Path in, Path out, List<Field> fields) throws IOException {
        Path tmp = Path.of(out + ".tmp");
        int xmlFiles = 0;
        try (ZipFile zip = new ZipFile(in.toFile())) {
            ZipEntry arscEntry = zip.getEntry("resources.arsc");
            if (arscEntry == null) throw new Fail("no resources.arsc in " + in);
            byte[] arsc = remapTable(zip.getInputStream(arscEntry).readAllBytes(), typeIds(fields));
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tmp))) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    byte[] data = e.getName().equals("resources.arsc") ? arsc : zip.getInputStream(e).readAllBytes();
                    if (e.getName().endsWith(".xml") && data.length >= 8 && u32(data, 0) == 0x00080003
                            && remapXml(data)) {
                        xmlFiles++;
                    }
                    ZipEntry n = new ZipEntry(e.getName());
                    n.setMethod(e.getMethod());
                    n.setTimeLocal(LocalDateTime.of(1980, 1, 1, 0, 0));
                    if (e.getMethod() == ZipEntry.STORED) {
                        CRC32 crc = new CRC32();
                        crc.update(data);
                        n.setSize(data.length);
                        n.setCompressedSize(data.length);
                        n.setCrc(crc.getValue());
                    }
                    zos.putNextEntry(n);
                    zos.write(data);
                    zos.closeEntry();
                }
            }
        } catch (Fail | IOException e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        StringBuilder moves = new StringBuilder();
        for (int i = 1; i < 256; i++) if (perm[i] != i) moves.append(String.format(" 0x%02x->0x%02x", i, perm[i]));
        System.err.printf("AaptIds: remapped type ids%s in resources.arsc and %d XML files -> %s%n",
                moves.length() == 0 ? " (none moved)" : moves, xmlFiles, out);
    }

    static byte[] remapTable(byte[] t, Map<String, Integer> rTypes) {
        for (int i = 0; i < 256; i++) perm[i] = i;
        if (t.length < 12 || u16(t, 0) != 0x0002 || u32(t, 4) > t.length) throw new Fail("not a resource table");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(t, 0, u16(t, 2));
        for (int o = u16(t, 2), size; o < u32(t, 4); o += size) {
            size = u32(t, o + 4);
            if (size < 8) throw new Fail("not a resource table");
            if (u16(t, o) == 0x0200 && u32(t, o + 8) == 0x7f) {
                out.writeBytes(remapPackage(Arrays.copyOfRange(t, o, o + size), rTypes));
            } else {
                out.write(t, o, size);
            }
        }
        byte[] result = out.toByteArray();
        put32(result, 4, result.length);
        return result;
    }

    static byte[] remapPackage(byte[] p, Map<String, Integer> rTypes) {
        int headerSize = u16(p, 2), typeStrings = u32(p, 268), keyStrings = u32(p, 276);
        List<String> names = readPool(p, typeStrings);
        Set<Integer> rIds = new TreeSet<>(rTypes.values());
        Map<Integer, String> newNames = new TreeMap<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name.equals("<empty>")) continue; // a gap: gets no chunks, is rebuilt where the new order has gaps
            Integer r = rTypes.get(name);
            if (r == null && rIds.contains(i + 1)) {
                throw new Fail(String.format("type %s (aapt id 0x%02x) collides with a type of R.java", name, i + 1));
            }
            perm[i + 1] = r != null ? r : i + 1;
            newNames.put(perm[i + 1], name);
        }
        List<byte[]> typeChunks = new ArrayList<>(), others = new ArrayList<>();
        int start = Math.max(typeStrings + u32(p, typeStrings + 4), keyStrings + u32(p, keyStrings + 4));
        for (int o = start, size; o < p.length; o += size) {
            size = u32(p, o + 4);
            if (size < 8) throw new Fail("not a resource table");
            byte[] c = Arrays.copyOfRange(p, o, o + size);
            int type = u16(c, 0);
            if (type == 0x0201 || type == 0x0202) {
                c[8] = (byte) perm[c[8] & 0xff];
                if (type == 0x0201) remapEntries(c);
                typeChunks.add(c);
            } else {
                others.add(c);
            }
        }
        typeChunks.sort(Comparator.comparingInt(c -> (c[8] & 0xff) * 2 + (u16(c, 0) == 0x0201 ? 1 : 0)));
        int lastType = newNames.isEmpty() ? 0 : Collections.max(newNames.keySet());
        List<String> pool = new ArrayList<>();
        for (int id = 1; id <= lastType; id++) pool.add(newNames.getOrDefault(id, "<empty>"));
        byte[] typePool = writePool(pool);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = Arrays.copyOf(p, headerSize);
        put32(header, 268, headerSize);
        put32(header, 272, lastType);
        put32(header, 276, headerSize + typePool.length);
        out.writeBytes(header);
        out.writeBytes(typePool);
        out.write(p, keyStrings, u32(p, keyStrings + 4));
        typeChunks.forEach(out::writeBytes);
        others.forEach(out::writeBytes);
        byte[] result = out.toByteArray();
        put32(result, 4, result.length);
        return result;
    }

    static void remapEntries(byte[] c) {
        if ((c[9] & 0x03) != 0) throw new Fail("sparse/offset16 type chunks are not handled");
        int headerSize = u16(c, 2), count = u32(c, 12), entries = u32(c, 16);
        for (int i = 0; i < count; i++) {
            int off = u32(c, headerSize + 4 * i);
            if (off == -1) continue;
            int e = entries + off, size = u16(c, e), flags = u16(c, e + 2);
            if ((flags & 0x0008) != 0) throw new Fail("compact entries are not handled");
            if ((flags & 0x0001) == 0) {
                remapValue(c, e + size);
                continue;
            }
            remapRef(c, e + 8);
            for (int m = e + size, j = u32(c, e + 12); j > 0; j--, m += 12) {
                remapRef(c, m);
                remapValue(c, m + 4);
            }
        }
    }

    /** Remaps a compiled XML file in place; true if anything changed. */
    static boolean remapXml(byte[] x) {
        byte[] before = x.clone();
        int end = Math.min(u32(x, 4), x.length);
        for (int o = u16(x, 2), size; o + 8 <= end; o += size) {
            int type = u16(x, o), headerSize = u16(x, o + 2);
            size = u32(x, o + 4);
            if (size < 8) break;
            if (type == 0x0180) {
                for (int a = o + headerSize; a + 4 <= o + size; a += 4) remapRef(x, a);
            } else if (type == 0x0102) {
                int ext = o + headerSize, first = u16(x, ext + 8), step = u16(x, ext + 10), n = u16(x, ext + 12);
                for (int i = 0; i < n; i++) remapValue(x, ext + first + i * step + 12);
            } else if (type == 0x0104) {
                remapValue(x, o + headerSize + 4);
            }
        }
        return !Arrays.equals(before, x);
    }

    /** Res_value at {@code o}: remaps its data if it is a reference/attribute/dynamic reference. */
    static void remapValue(byte[] b, int o) {
        int dataType = b[o + 3] & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) remapRef(b, o + 4);
    }

    static void remapRef(byte[] b, int o) {
        int v = u32(b, o);
        if (v >>> 24 == 0x7f) put32(b, o, (v & 0xff00ffff) | perm[(v >> 16) & 0xff] << 16);
    }

    // ---- string pools ----

    static List<String> readPool(byte[] b, int o) {
        if (u16(b, o) != 0x0001) throw new Fail("not a resource table");
        int count = u32(b, o + 8), strings = o + u32(b, o + 20);
        boolean utf8 = (u32(b, o + 16) & 0x100) != 0;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int s = strings + u32(b, o + u16(b, o + 2) + 4 * i);
            if (utf8) {
                s += (b[s] & 0x80) != 0 ? 2 : 1; // UTF-16 length
                int len = b[s] & 0xff;
                if ((len & 0x80) != 0) len = (len & 0x7f) << 8 | (b[++s] & 0xff);
                list.add(new String(b, s + 1, len, StandardCharsets.UTF_8));
            } else {
                int len = u16(b, s);
                if ((len & 0x8000) != 0) len = (len & 0x7fff) << 16 | u16(b, s += 2);
                list.add(new String(b, s + 2, len * 2, StandardCharsets.UTF_16LE));
            }
        }
        return list;
    }

    static byte[] writePool(List<String> strings) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] offsets = new byte[4 * strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            put32(offsets, 4 * i, data.size());
            byte[] utf8 = strings.get(i).getBytes(StandardCharsets.UTF_8);
            writeLength(data, strings.get(i).length());
            writeLength(data, utf8.length);
            data.writeBytes(utf8);
            data.write(0);
        }
        while (data.size() % 4 != 0) data.write(0);
        byte[] header = new byte[28];
        put16(header, 0, 0x0001);
        put16(header, 2, 28);
        put32(header, 4, 28 + offsets.length + data.size());
        put32(header, 8, strings.size());
        put32(header, 16, 0x100);
        put32(header, 20, 28 + offsets.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header);
        out.writeBytes(offsets);
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    static void writeLength(ByteArrayOutputStream out, int len) {
        if (len > 0x7f) out.write(0x80 | len >> 8);
        out.write(len & 0xff);
    }

    // ---- little-endian helpers ----

    static int u16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }

    static int u32(byte[] b, int o) { return u16(b, o) | u16(b, o + 2) << 16; }

    static void put16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
    }

    static void put32(byte[] b, int o, int v) {
        put16(b, o, v);
        put16(b, o + 2, v >> 16);
    }
}
