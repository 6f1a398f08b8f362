package se.drarefen.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the book server, which can't be had here. It serves the packs in a folder, one
 * folder a pack, each going out as a zip of stored entries.
 */
public final class BookServer {

    /** The pack folder as a zip of stored (uncompressed) entries, named by their relative paths. */
    public static byte[] zip(File packDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addEntries(out, packDir, "");
        }
        return bytes.toByteArray();
    }

    private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addEntries(out, file, prefix + file.getName() + "/");
                continue;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            CRC32 crc = new CRC32();
            crc.update(data);
            ZipEntry entry = new ZipEntry(prefix + file.getName());
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        }
    }
}
