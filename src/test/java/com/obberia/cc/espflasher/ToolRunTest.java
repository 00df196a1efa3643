package com.obberia.cc.espflasher;

import static com.obberia.cc.espflasher.AppTestSupport.openTab;
import static com.obberia.cc.espflasher.AppTestSupport.startConnected;
import static com.obberia.cc.espflasher.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import model.DeviceEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EspDevice;

/** Scan, Erase, Read and Flash run the bundled tool against the stand-in device through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ToolRunTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private EspDevice device;

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
        device = EspDevice.plugIn(context, true);
        activity = startConnected();
        openTab(activity, R.id.navigation_config);
    }

    @After
    public void tearDown() {
        AppTestSupport.resetProcessState();
    }

    /** Clicks the button and waits until the run has enabled the controls again. */
    private String run(int button) {
        TextView info = activity.findViewById(R.id.text_info);
        activity.findViewById(button).performClick();
        // Checked right after the click: the flash button going disabled proves the run began, so
        // the wait below cannot pass before the run has even started.
        assertFalse(activity.findViewById(R.id.button_flash).isEnabled());
        waitUntil(() -> activity.findViewById(R.id.button_flash).isEnabled());
        assertEquals(2, MainActivity.dataMode);
        return info.getText().toString();
    }

    private byte[] readBack() throws Exception {
        String out = run(R.id.button_read);
        File file = new File(activity.getFilesDir(), "flash_read.bin");
        assertTrue(out, out.contains(file.getPath()));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void scanNamesTheChip() {
        String out = run(R.id.button_scan);
        assertTrue(out, out.contains("Chip is ESP32-S3"));
        // 0x22 is the set-control-line-state request, so the scan set the DTR and RTS lines at
        // least once.
        assertTrue(device.controlRequests.contains(0x22));
    }

    @Test
    public void flashWritesEachFileAtItsAddressAndReadGivesThemBack() throws Exception {
        // From 0x1000, 5000 bytes end at 0x2388 (4096 + 5000 = 9096), well clear of b at 0x8000,
        // so the two regions are checked separately.
        byte[] a = new byte[5000];
        byte[] b = {9, 8, 7};
        Arrays.fill(a, (byte) 0x5A);
        Files.write(new File(activity.getFilesDir(), "a.bin").toPath(), a);
        Files.write(new File(activity.getFilesDir(), "b.bin").toPath(), b);
        MainActivity.Companion.getFileInfoList().add(new DeviceEntry("a.bin", a.length, "1000"));
        MainActivity.Companion.getFileInfoList().add(new DeviceEntry("b.bin", b.length, "8000"));

        String out = run(R.id.button_flash);

        assertTrue(out, out.contains("Wrote 5000 bytes at 0x00001000"));
        assertTrue(out, out.contains("Wrote 3 bytes at 0x00008000"));
        assertArrayEquals(a, Arrays.copyOfRange(device.flash, 0x1000, 0x1000 + a.length));
        byte[] read = readBack();
        // The read covers the whole 128 KiB flash that plugIn gives, so b sits at its absolute
        // offset 0x8000 in the file.
        assertEquals(device.flash.length, read.length);
        assertArrayEquals(b, Arrays.copyOfRange(read, 0x8000, 0x8003));
    }

    @Test
    public void eraseThenReadGivesAllOnes() throws Exception {
        // A new EspDevice starts all 0xFF, so zeroing 100 bytes first means an all-0xFF read-back
        // can only come from the erase.
        Arrays.fill(device.flash, 0, 100, (byte) 0);
        String out = run(R.id.button_erase);
        assertTrue(out, out.contains("Chip erase completed"));
        for (byte x : readBack()) {
            assertEquals((byte) 0xFF, x);
        }
    }

    @Test
    public void withNoDeviceConnectedTheButtonsSaySoAndRunNothing() {
        AppTestSupport.resetProcessState();
        activity.findViewById(R.id.button_flash).performClick();

        assertTrue(((TextView) activity.findViewById(R.id.text_info)).getText().toString().contains("No device connected"));
        // The button stays enabled because no run started; in run() the same button goes disabled
        // at once.
        assertTrue(activity.findViewById(R.id.button_flash).isEnabled());
        assertTrue(device.commands.isEmpty());
    }
}
