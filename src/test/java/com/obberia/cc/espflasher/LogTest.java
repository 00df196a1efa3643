/*
 * Drives log capture through the options menu. Start makes the FileLogWriter copy logcat output
 * into logcat.log.1 or logcat.log.2 in the files folder on a thread of its own. Stop ends the
 * capture, and share sends both files through one content URI. Because capture runs on another
 * thread, tests log a line and then wait until it shows up in a file.
 */
package com.obberia.cc.espflasher;

import static com.obberia.cc.espflasher.AppTestSupport.start;
import static com.obberia.cc.espflasher.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;

import app.cysario.FileLogWriter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The options menu captures the app's log through logcat and shares it. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private MainActivity activity;
    private Menu menu;

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
        activity = start();
        menu = shadowOf(activity).getOptionsMenu();
    }

    private String read(File file) throws Exception {
        // A file that does not exist yet reads as empty, so a wait can poll before capture has
        // written anything.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private File log(int index) {
        return new File(activity.getFilesDir(), "logcat.log." + index);
    }

    @Test
    public void startCapturesTheLogStopEndsItAndShareSendsBothFilesMerged() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_start_log);
        // Start and Stop swap visibility, so only the action that applies is offered.
        assertTrue(menu.findItem(R.id.action_stop_log).isVisible());
        assertFalse(menu.findItem(R.id.action_start_log).isVisible());
        Log.d("LogTest", "captured line");
        waitUntil(() -> contains(log(1), "captured line"));

        shadowOf(activity).clickMenuItem(R.id.action_stop_log);
        assertTrue(menu.findItem(R.id.action_start_log).isVisible());
        assertNull(activity.getLogManager().writer);
        // A second log file is written by hand to check that share includes it.
        Files.write(log(2).toPath(), "older file\n".getBytes());
        // It is backdated 10 s against logcat.log.1 so the two files differ in age.
        log(2).setLastModified(log(1).lastModified() - 10_000);

        shadowOf(activity).clickMenuItem(R.id.action_log_file);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // One URI, named logcat.log with no index, stands for both files.
        assertEquals("content://com.obberia.cc.espflasher.provider/files/logcat.log", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            String merged = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The text captured in logcat.log.1 must come before the backdated file's text in the
            // merged stream.
            assertTrue(merged, merged.indexOf("captured line") < merged.indexOf("older file"));
        }
    }

    @Test
    public void aFullFileHandsOverToTheOtherOneEmptiedFirst() throws Exception {
        // Puts old content, dated a minute back, into logcat.log.2; it must be gone once capture
        // moves onto that file.
        Files.write(log(2).toPath(), "stale\n".getBytes());
        log(2).setLastModified(System.currentTimeMillis() - 60_000);
        FileLogWriter writer = activity.getLogManager();
        // A limit of 1 byte makes every written line fill the current file.
        writer.maxLogSize = 1;

        shadowOf(activity).clickMenuItem(R.id.action_start_log);
        // Each line now fills a file; once on the second file, it stays there.
        waitUntil(() -> {
            synchronized (writer.lock) {
                // The index is read and the limit raised under the writer's lock, so neither can
                // interleave with a switch; with the limit at its maximum, capture stays on file
                // 2.
                if (writer.logIndex == 2) {
                    writer.maxLogSize = Long.MAX_VALUE;
                    return true;
                }
            }
            Log.d("LogTest", "a line");
            return false;
        });
        // This line is logged after the switch, so its arrival in logcat.log.2 shows that capture
        // writes there.
        Log.d("LogTest", "second line");
        waitUntil(() -> contains(log(2), "second line"));
        shadowOf(activity).clickMenuItem(R.id.action_stop_log);

        assertEquals(log(2), writer.logFile);
        assertFalse(read(log(1)).isEmpty());
        // The stale line is gone, so the file was emptied before writing began.
        assertFalse(read(log(2)).contains("stale"));
    }

    @Test
    public void captureEndsWithTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FileLogWriter writer = controller.get().getLogManager();
        shadowOf(controller.get()).clickMenuItem(R.id.action_start_log);

        // Recreation destroys the first activity, and its capture must stop with it.
        controller.recreate();
        assertFalse(writer.isWriting);
        assertNull(writer.writer);
    }

    private boolean contains(File file, String text) {
        try {
            return read(file).contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
