package app.cysario;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class RootDir {
    /**
     * Non-final, so any code can point it elsewhere.
     */
    public static File root = new File("/");

    /** Copies the rest of the stream into the file at path; the stream stays open. */
    public static void writeFile(InputStream input, String path) throws IOException {
        try (OutputStream output = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    /** Runs the command in root and waits for it, with its whole stdout and stderr. */
    public static ExecutionResult runShell(String cmd, List<String> args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(cmd);
        command.addAll(args);
        Process process = new ProcessBuilder(command).directory(root).start();
        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();
        Thread outPump = new Thread(new ProcessStreamPump(process, new BuilderCallback(stdout, 0), 0));
        Thread errPump = new Thread(new ProcessStreamPump(process, new BuilderCallback(stderr, 1), 1));
        outPump.start();
        errPump.start();
        int exitCode = process.waitFor();
        outPump.join();
        errPump.join();
        return new ExecutionResult(exitCode, stdout.toString(), stderr.toString());
    }
}
