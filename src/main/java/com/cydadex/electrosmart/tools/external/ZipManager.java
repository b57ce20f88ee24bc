package com.cydadex.electrosmart.tools.external;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes a list of files into a zip archive and extracts archives. Entries are flat: each is
 * stored, and extracted, under the base name of its file.
 */
public class ZipManager {

    private final String mZipFile;
    private final List<String> mFiles;

    public ZipManager(String zipFile, List<String> files) {
        mZipFile = zipFile;
        mFiles = files;
    }

    /**
     * Creates or overwrites the archive with the listed files; files that do not exist are
     * skipped. Returns whether the archive was written.
     */
    public boolean zip() {
        return zip((File) null);
    }

    /**
     * As zip(), with names that are not absolute paths (point files) taken from the app's files
     * directory.
     */
    public boolean zip(Context context) {
        return zip(context.getFilesDir());
    }

    private boolean zip(File baseDirectory) {
        try (ZipOutputStream out = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(mZipFile)))) {
            for (String name : mFiles) {
                File file = new File(name);
                if (baseDirectory != null && !file.isAbsolute())
                    file = new File(baseDirectory, name);
                if (!file.isFile())
                    continue;
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts into destinationDirectory, which is created when the first entry is written, the
     * entries whose base name matches filter, all of them when filter is null. A file that is not
     * an archive yields no entry and so leaves no folder. Returns whether the archive was read.
     */
    public static boolean unZip(String zipFile, String destinationDirectory, Pattern filter) {
        File directory = new File(destinationDirectory);
        try (ZipInputStream in = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String entryName = entry.getName();
                String name = entryName.substring(
                        Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\')) + 1);
                if (entry.isDirectory() || name.isEmpty()
                        || (filter != null && !filter.matcher(name).matches()))
                    continue;
                directory.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(directory, name))) {
                    IOUtils.copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean unZip(String zipFile, String destinationDirectory, Pattern filter,
                                Context context) {
        return unZip(zipFile, destinationDirectory, filter);
    }
}
