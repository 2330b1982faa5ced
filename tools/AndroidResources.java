/*
 * Runs from the project root, because the manifest, res and assets paths are relative. main works
 * in a fixed order: it unpacks each AAR beside itself, calls aapt once, has swapTypesInApk rewrite
 * the packaged zip in place, and then applies the same id swap to the remaining R.java files as
 * text. The binary rewrite walks chunks by their header and size fields. swapInTable finds package
 * chunks, swapInPackage edits type ids, entries and the type name pool, and swapInXml edits
 * resource maps and attribute values. swapRef and swapValue swap single ids, and the swap is its
 * own inverse, so a second run on the same output restores aapt's ids.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: packages the app's resources with Debian's aapt (v1).
 * <p>
 * 1. Unpacks every AndroidX AAR copied by Maven into its own folder, puts its classes into the class output
 * and rewrites the {@code <id name=".."/>} shorthand that aapt v1 rejects.
 * 2. Runs one aapt package call over the app's res and assets and every AAR's res, with an R class for
 * each library package.
 * 3. aapt v1 needs attr as type 0x01, while the committed R.java has attr at 0x04 (public.xml pins attrs at
 * 0x7f01xxxx): swaps types 0x01 and 0x04 in resources.arsc, in every compiled XML and in the generated R
 * classes, so the committed ids hold. The app package's generated R.java is dropped: the committed one is
 * compiled.
 * <p>
 * Usage: java tools/AndroidResources.java BUILD_DIR FRAMEWORK_RES_APK
 */
public class AndroidResources {
    /**
     * aapt writes this package's R.java under generated-sources/r, and main deletes it there;
     * Files.delete throws if it is missing, so this must match the manifest's package.
     */
    private static final String APP_PACKAGE = "com.tencent.mps.clientsdkdemo";

    /**
     * args[0] is the build directory, which holds aar/ and receives classes/, generated-sources/r
     * and resources.ap_; args[1] is the framework resource APK passed to aapt as -I.
     */
    public static void main(String[] args) throws Exception {
        Path build = Paths.get(args[0]);
        Path classes = build.resolve("classes");
        Path generated = build.resolve("generated-sources/r");
        Path apk = build.resolve("resources.ap_");
        Files.createDirectories(classes);

        // -m makes aapt write each R.java into package folders under the -J directory, and
        // --auto-add-overlay lets the later -S folders add resources that the app's res lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-A", "src/main/assets", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> list = Files.list(build.resolve("aar"))) {
            // Sorting fixes the order of the -S folders and of --extra-packages from run to run,
            // since Files.list gives no set order.
            aars = list.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // For example, aar/core.aar unpacks into aar/core; a rerun writes over that folder
            // without clearing it first.
            Path dir = Paths.get(aar.toString().replaceAll("\\.aar$", ""));
            unzip(Files.readAllBytes(aar), dir);
            Path res = dir.resolve("res");
            // An AAR without res adds no -S folder, but its jars are still unpacked and its
            // package still gets an R class.
            if (Files.isDirectory(res)) {
                fixIdShorthand(res);
                command.add("-S");
                command.add(res.toString());
            }
            for (Path jar : jars(dir)) {
                unzip(Files.readAllBytes(jar), classes);
            }
            // Takes the first package attribute in the AAR's manifest. A manifest without one adds
            // no R class, and an AAR without AndroidManifest.xml makes readString throw.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) {
                packages.add(m.group(1));
            }
        }
        Files.createDirectories(generated);
        // --extra-packages takes the package names joined by colons, and aapt writes one R class
        // per name carrying the same ids.
        command.addAll(List.of("-I", args[1], "-J", generated.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to this build's console. A non-zero exit stops the build
        // and reports the full command.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        swapTypesInApk(apk);
        // Deleting this file before the walk leaves only the library R classes to rewrite; the
        // committed R.java is compiled in its place.
        Files.delete(generated.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
        try (Stream<Path> files = Files.walk(generated)) {
            for (Path r : files.filter(p -> p.getFileName().toString().equals("R.java")).toList()) {
                // Only lower-case hex literals of app ids with type 0x01 or 0x04 match. For
                // example, 0x7f010005 becomes 0x7f040005, 0x7f040012 becomes 0x7f010012, and
                // 0x7f020001 is left as it is.
                Matcher m = Pattern.compile("0x7f0([14])([0-9a-f]{4})").matcher(Files.readString(r));
                StringBuilder out = new StringBuilder();
                while (m.find()) {
                    m.appendReplacement(out, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
                }
                m.appendTail(out);
                Files.writeString(r, out);
            }
        }
    }

    private static List<Path> jars(Path aarDir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) {
            jars.add(aarDir.resolve("classes.jar"));
        }
        if (Files.isDirectory(aarDir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(aarDir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        return jars;
    }

    /**
     * The whole archive is read from memory. An entry whose normalized path falls outside dest is
     * skipped rather than failing, and existing files are overwritten.
     */
    private static void unzip(byte[] zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = dest.resolve(e.getName()).normalize();
                if (!target.startsWith(dest)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created for each file, so zips that list no directory
                    // entries still unpack.
                    Files.createDirectories(target.getParent());
                    Files.write(target, in.readAllBytes());
                }
            }
        }
    }

    /**
     * Only XML files whose folder name starts with values are changed, e.g. values-v21/ids.xml,
     * where <id name="foo"/> becomes <item type="id" name="foo"/>. A file is written only when its
     * text changed.
     */
    private static void fixIdShorthand(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList()) {
                String xml = Files.readString(f);
                String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(xml)) {
                    Files.writeString(f, fixed);
                }
            }
        }
    }

    // ---- type 0x01 <-> 0x04 swap in the packaged resources ----

    private static int swapRef(int ref) {
        // Only app-package ids (top byte 0x7f) of type 0x01 or 0x04 change: 0x7f01000a becomes
        // 0x7f04000a and back, while framework ids like 0x0101xxxx and type 0x02 ids stay.
        if ((ref >>> 24) == 0x7f) {
            int type = (ref >>> 16) & 0xff;
            if (type == 0x01 || type == 0x04) {
                return (ref & 0xff00ffff) | ((type == 0x01 ? 0x04 : 0x01) << 16);
            }
        }
        return ref;
    }

    /** Swaps the data of a Res_value at {@code pos} when it refers to a resource. */
    private static void swapValue(ByteBuffer b, int pos) {
        // A Res_value is size (2 bytes), a zero byte, dataType (1 byte) and then 4 bytes of data,
        // so the type is at +3 and the id at +4.
        int dataType = b.get(pos + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(pos + 4, swapRef(b.getInt(pos + 4)));
        }
    }

    /**
     * The zip is rebuilt in memory and then written over the same file. STORED entries need their
     * size and CRC before putNextEntry, while ZipOutputStream computes these for deflated ones.
     * Timestamps and extra fields are not carried over.
     */
    private static void swapTypesInApk(Path apk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream raw = Files.newInputStream(apk);
             ZipInputStream in = new ZipInputStream(raw);
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) {
                    swapInTable(b);
                } else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
                    swapInXml(b);
                }
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.write(apk, bytes.toByteArray());
    }

    private static void swapInTable(ByteBuffer b) {
        // The header size at offset 2 skips the table header to its first chunk, and each chunk's
        // size at offset 4 leads to the next one; only package chunks (0x0200) are edited.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0200) {
                swapInPackage(b, pos, size);
            }
            pos += size;
        }
    }

    private static void swapInPackage(ByteBuffer b, int start, int size) {
        // The type name pool: index 0 names type 0x01, index 3 names type 0x04.
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        // The pool's header size leads to its array of 4-byte string offsets, so index 3 sits 12
        // bytes in. Swapping those two offsets swaps the type names without moving any string
        // data.
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 12));
        b.putInt(offsets + 12, first);

        // This walks the chunks inside the package after its header. Type chunks (0x0201) and type
        // spec chunks (0x0202) both keep the type id byte at +8.
        int pos = start + (b.getShort(start + 2) & 0xffff);
        while (pos < start + size) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int chunkSize = b.getInt(pos + 4);
            if (type == 0x0201 || type == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                if (id == 0x01 || id == 0x04) {
                    b.put(pos + 8, (byte) (id == 0x01 ? 0x04 : 0x01));
                }
            }
            if (type == 0x0201) {
                // A type chunk holds the entry count at +12 and the start of the entry data at
                // +16. The 4-byte entry offsets follow the chunk header, and -1 marks an entry
                // absent in this configuration.
                int entryCount = b.getInt(pos + 12);
                int entriesStart = pos + b.getInt(pos + 16);
                for (int i = 0; i < entryCount; i++) {
                    int offset = b.getInt(pos + headerSize + 4 * i);
                    if (offset == -1) {
                        continue;
                    }
                    int entry = entriesStart + offset;
                    // An entry holds size (2 bytes), flags (2 bytes) and key (4 bytes). When flag
                    // 0x0001 is set it is a map: the parent ref is at +8, the count at +12, and
                    // 12-byte items follow, each an attr id followed by a Res_value. Item names of
                    // styles are attrs, so 0x7f010003 becomes 0x7f040003.
                    int entrySize = b.getShort(entry) & 0xffff;
                    if ((b.getShort(entry + 2) & 0x0001) != 0) {
                        b.putInt(entry + 8, swapRef(b.getInt(entry + 8)));
                        int count = b.getInt(entry + 12);
                        for (int m = 0; m < count; m++) {
                            int map = entry + entrySize + 12 * m;
                            b.putInt(map, swapRef(b.getInt(map)));
                            swapValue(b, map + 4);
                        }
                    } else {
                        // A simple entry holds one Res_value directly after its header.
                        swapValue(b, entry + entrySize);
                    }
                }
            }
            pos += chunkSize;
        }
    }

    private static void swapInXml(ByteBuffer b) {
        // The header size skips the XML tree header. Resource map chunks (0x0180) are arrays of
        // attribute ids, each swapped as a whole.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int p = pos + headerSize; p < pos + size; p += 4) {
                    b.putInt(p, swapRef(b.getInt(p)));
                }
            } else if (type == 0x0102) {
                // After a start-element chunk's header, the attribute start, size and count sit at
                // +8, +10 and +12. Each attribute's Res_value lies 12 bytes in, after its
                // namespace, name and raw value.
                int ext = pos + headerSize;
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) {
                    swapValue(b, ext + attrStart + attrSize * i + 12);
                }
            }
            pos += size;
        }
    }
}
