/*
 * Checks app start under Robolectric. A normal launch lands on the Home tab with the esp32tool
 * binary executable and targets/esp32.json extracted into the files directory, the tool marked
 * ready and no dialog ever created. With a malformed JSON file planted in that targets directory
 * before start, the startup probe fails, an error dialog shows, the tool stays not ready, and
 * pressing the dialog's positive button finishes the activity.
 */
package com.obberia.cc.espflasher;

import static com.obberia.cc.espflasher.AppTestSupport.idle;
import static com.obberia.cc.espflasher.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
    }

    @Test
    public void opensHomeWithTheToolExtractedAndProbed() {
        MainActivity activity = start();

        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
        assertEquals(R.id.navigation_home, activity.binding.navView.getSelectedItemId());
        assertTrue(new File(activity.getFilesDir(), "esp32tool").canExecute());
        assertTrue(new File(activity.getFilesDir(), "targets/esp32.json").isFile());
        assertTrue(MainActivity.Companion.getToolReady());
        // Null means no dialog was created at all during startup, not merely that none is open
        // now.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aProbeWithoutTheBannerShowsTheErrorDialogAndOkClosesTheApp() throws Exception {
        // A broken data file beside the extracted ones stops the tool before it prints its help.
        File targets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "targets");
        targets.mkdirs();
        // Written before start(), so the file is already there when startup extracts and probes
        // the tool.
        Files.write(new File(targets, "broken.json").toPath(), "{".getBytes());

        MainActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(MainActivity.Companion.getToolReady());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
