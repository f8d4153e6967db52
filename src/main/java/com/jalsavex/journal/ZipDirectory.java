/*
 * Writes a zip backup of a directory tree, named after the scope, the host and the current local
 * time, into a target directory or beside the source. zip picks the archive path and does nothing
 * if that file exists. zipFile then walks the tree recursively, adding one entry per directory and
 * copying each file's bytes.
 */
package com.jalsavex.journal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipDirectory {

    private static final String TARGET_PREFIX = "update-journal";

    public static void zip(Path sourceDir, boolean isControllerScope, Optional<Path> targetDir, Optional<Predicate<Path>> filenamefilter)
            throws IOException {
        String scope = isControllerScope ? "controller" : "agent";
        // Colons are replaced across the whole name, so a time part such as 10:15:30 becomes
        // 10-15-30.
        String targetFilename = String.format("%s.%s.%s.%s.zip", TARGET_PREFIX, scope, getLocalHostName(), LocalDateTime.now().format(
                DateTimeFormatter.ISO_LOCAL_DATE_TIME)).replace(":", "-");
        // Without a target directory the archive goes into the parent of the source directory,
        // outside the tree being walked.
        Path out = targetDir.map(t -> t.resolve(targetFilename)).orElse(sourceDir.resolveSibling(targetFilename));
        // An existing archive of the same name is left intact, and no backup is written for this
        // run.
        if (Files.exists(out)) {
            System.out.println("create backup archive is skipped: " + out.toString() + " already exists");
        } else {
            try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(out))) {
                Predicate<Path> noFilter = p -> true;
                zipFile(sourceDir, sourceDir.getFileName().toString(), zipOut, filenamefilter.orElse(noFilter));
            }
        }
    }

    /**
     * Hidden paths are skipped along with their contents. The filter is tested on every child at
     * each level, directories included, but not on the starting directory.
     */
    private static void zipFile(Path fileToZip, String fileName, ZipOutputStream zipOut, Predicate<Path> filenamefilter) throws IOException {
        if (Files.isHidden(fileToZip)) {
            return;
        }
        if (Files.isDirectory(fileToZip)) {
            // Directory entry names end in a slash, and doubled slashes collapse to one.
            String dirName = (fileName + "/").replaceAll("//+", "/");
            zipOut.putNextEntry(new ZipEntry(dirName));
            zipOut.closeEntry();

            try (Stream<Path> children = Files.list(fileToZip)) {
                children.filter(filenamefilter).forEach(childFile -> {
                    try {
                        zipFile(childFile, dirName + childFile.getFileName().toString(), zipOut, filenamefilter);
                    } catch (IOException e) {
                        // The forEach lambda cannot throw the checked IOException, so it is
                        // wrapped and propagates unchecked.
                        throw new UncheckedIOException(e);
                    }
                });
            }
            return;
        }
        try (InputStream fis = Files.newInputStream(fileToZip)) {
            ZipEntry zipEntry = new ZipEntry(fileName);
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 only at the end of the stream; a zero-length read writes nothing and
            // loops again.
            while ((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
        }
    }

    private static String getLocalHostName() {
        try {
            // Uses COMPUTERNAME on Windows and HOSTNAME elsewhere, and falls back to the resolved
            // host name when the variable is unset or empty. Any failure yields an empty host part
            // in the archive name.
            String env = System.getenv(System.getProperty("os.name").startsWith("Windows") ? "COMPUTERNAME" : "HOSTNAME");
            return env == null || env.isEmpty() ? InetAddress.getLocalHost().getHostName() : env;
        } catch (Exception e) {
            return "";
        }
    }

}
