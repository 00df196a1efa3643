package app.cysario;

import android.content.Context;
import android.util.Log;

import app.collections.Checks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileLogWriter {

    public final Context context;
    public File logFile;
    public volatile boolean isWriting;
    public BufferedWriter writer;
    public int logIndex = 1;
    public final Object lock = new Object();
    /** Past this many bytes the capture moves on to the other file of the pair. */
    public long maxLogSize = 1024 * 1024;

    public FileLogWriter(Context context) {
        Checks.checkParameterIsNotNull("context", context);
        this.context = context;
    }

    /** Returns the more recently modified of the two paths, or the first one if it cannot be read. */
    public static String pickLogPath(String file1, String file2) {
        try {
            BasicFileAttributes fileAttrs1 = Files.readAttributes(Paths.get(file1), BasicFileAttributes.class);
            BasicFileAttributes fileAttrs2 = Files.readAttributes(Paths.get(file2), BasicFileAttributes.class);
            // Equal modification times return file2. If either file's attributes cannot be read,
            // file1 is returned.
            return (fileAttrs1.lastModifiedTime().compareTo(fileAttrs2.lastModifiedTime()) <= 0) ? file2 : file1;
        } catch (IOException ex) {
            return file1;
        }
    }

    /**
     * Copies logcat's lines into the writer while isWriting is set. A full file hands over to the
     * other one of logcat.log.1 / logcat.log.2, which is emptied first.
     */
    public void collectLogs() {
        Process process = null;
        try {
            process = new ProcessBuilder("logcat").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (isWriting) {
                if (!reader.ready()) {
                    Thread.sleep(50);
                    continue;
                }
                String line = reader.readLine();
                if (line == null) break;
                synchronized (lock) {
                    if (!isWriting || writer == null) break;
                    writer.write(line);
                    writer.newLine();
                    writer.flush();
                    if (logFile.length() > maxLogSize) {
                        logIndex = logIndex == 1 ? 2 : 1;
                        logFile = new File(context.getFilesDir(), "logcat.log." + logIndex);
                        writer.close();
                        writer = new BufferedWriter(new FileWriter(logFile, false));
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.w("LogManager", "collectLogs: " + e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
