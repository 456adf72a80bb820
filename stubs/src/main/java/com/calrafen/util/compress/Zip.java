/*
 * Stand-in for the host's Zip: writes a folder's files into a ZIP archive, under the folder's
 * name when withRoot is true, at the archive's root otherwise.
 */
package com.calrafen.util.compress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {

    public static void compress(File source, File zip, boolean withRoot) throws IOException {
        Path base = withRoot ? source.toPath().getParent() : source.toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> fichiers = Files.walk(source.toPath())) {
            for (Path fichier : (Iterable<Path>) fichiers.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(base.relativize(fichier).toString().replace(File.separatorChar, '/')));
                Files.copy(fichier, out);
                out.closeEntry();
            }
        }
    }
}
