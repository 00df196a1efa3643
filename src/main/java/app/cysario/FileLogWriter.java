package app.cysario;

import android.content.Context;

import app.collections.Checks;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileLogWriter {

    public final Context context;
    public File file;
    public boolean writing;
    public BufferedWriter writer;
    public int fileIndex = 1;
    public final Object lock = new Object();

    public FileLogWriter(Context context) {
        Checks.checkParameterIsNotNull("context", context);
        this.context = context;
    }

    /** Returns the more recently modified of the two paths, or the first one if it cannot be read. */
    public static String newerPath(String file1, String file2) {
        try {
            BasicFileAttributes fileAttrs1 = Files.readAttributes(Paths.get(file1), (Class<BasicFileAttributes>) BasicFileAttributes.class);
            BasicFileAttributes fileAttrs2 = Files.readAttributes(Paths.get(file2), (Class<BasicFileAttributes>) BasicFileAttributes.class);
            // Equal modification times return file2. If either file's attributes cannot be read,
            // file1 is returned.
            return (fileAttrs1.lastModifiedTime().compareTo(fileAttrs2.lastModifiedTime()) <= 0) ? file2 : file1;
        } catch (IOException ex) {
            return file1;
        }
    }
}
