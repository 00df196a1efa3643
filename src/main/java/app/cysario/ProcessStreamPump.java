/*
 * Drains one output stream of a running process on its own thread and passes each chunk of text to
 * a callback. A streamType of 0 reads standard output through a 16-char buffer; any other value
 * reads standard error through a BufferedReader with a 512-char buffer. RootDir.runShell starts
 * one pump per stream, so neither pipe fills up and stalls the process while it is awaited.
 */
package app.cysario;

import app.collections.Checks;

import kotlin.jvm.functions.Function1;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class ProcessStreamPump implements Runnable {
    /**
     * Gets each chunk as a String, in order; chunk boundaries follow read sizes, not lines.
     */
    public final Function1 outputCallback;
    public final Process process;
    public final int streamType;

    public ProcessStreamPump(Process process, Function1 outputCallback, int streamType) {
        this.streamType = streamType;
        this.process = process;
        this.outputCallback = outputCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.streamType) {
                case 0: {
                    InputStreamReader inputStreamReader = new InputStreamReader(this.process.getInputStream());
                    try {
                        char[] chars = new char[16];
                        while (true) {
                            // Reading stops at end of stream (-1) and also on a zero-length read.
                            int read = inputStreamReader.read(chars);
                            if (read <= 0) {
                                break;
                            } else {
                                outputCallback.invoke(new String(chars, 0, read));
                            }
                        }
                    } catch (Throwable e) {
                        // On failure the reader is closed with the exception attached before the
                        // exception propagates; the normal path closes it with null below.
                        try {
                            throw e;
                        } finally {
                            Checks.closeFinally(inputStreamReader, e);
                        }
                    }
                    Checks.closeFinally(inputStreamReader, null);
                    return;
                }
                default: {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.process.getErrorStream()));
                    try {
                        char[] chars2 = new char[512];
                        while (true) {
                            int read2 = bufferedReader.read(chars2);
                            if (read2 <= 0) {
                                break;
                            } else {
                                outputCallback.invoke(new String(chars2, 0, read2));
                            }
                        }
                    } catch (Throwable e2) {
                        try {
                            throw e2;
                        } finally {
                            Checks.closeFinally(bufferedReader, e2);
                        }
                    }
                    Checks.closeFinally(bufferedReader, null);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Lets any failure, checked or not, leave run() unwrapped, because Runnable.run cannot
            // declare checked exceptions.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception object is thrown as it is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
