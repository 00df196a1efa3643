/*
 * Tests the Monitor tab's terminal against a connected EspDevice that sends data and echoes what
 * it gets. Device bytes reach NotificationsFragment.messageBacklog from another thread, so tests
 * wait for them. The terminal shows the backlog when the tab opens and then follows new entries.
 * Entries are formatted as ASCII or hex, with or without a timestamp and a newline per chunk.
 * Monitor settings are saved, so a second MainActivity in the same test reads them back.
 */
package com.obberia.cc.espflasher;

import static com.obberia.cc.espflasher.AppTestSupport.idle;
import static com.obberia.cc.espflasher.AppTestSupport.openTab;
import static com.obberia.cc.espflasher.AppTestSupport.start;
import static com.obberia.cc.espflasher.AppTestSupport.startConnected;
import static com.obberia.cc.espflasher.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.collections.Checks;
import app.cysario.TerminalData;

import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EspDevice;

/** The serial terminal against the stand-in device, which echoes what it gets. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private EspDevice device;

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
        device = EspDevice.plugIn(context, true);
        activity = startConnected();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetProcessState();
    }

    private String terminal() {
        // Returns the full text shown in the terminal view.
        return ((TextView) activity.findViewById(R.id.text_notifications)).getText().toString();
    }

    @Test
    public void whatArrivedWhileAwayShowsWhenMonitorOpensAndLaterDataFollows() {
        // The data is sent before the tab opens, so it can only show up through the backlog.
        device.send("boot ok".getBytes());
        waitUntil(() -> !NotificationsFragment.messageBacklog.isEmpty());

        openTab(activity, R.id.navigation_monitor);
        // Each entry starts with an hh:mm:ss.mmm time and ends with a newline.
        assertTrue(terminal(), terminal().matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} boot ok\n"));

        device.send("more".getBytes());
        waitUntil(() -> terminal().endsWith(" more\n"));
    }

    @Test
    public void sendWritesTheInputAndTheDeviceEchoesIt() {
        openTab(activity, R.id.navigation_monitor);
        EditText input = activity.findViewById(R.id.edit_input);
        input.setText("hello");
        activity.findViewById(R.id.button_send).performClick();
        idle();

        // Send empties the input field.
        assertEquals("", input.getText().toString());
        // Three pieces means "hello" shows twice: once as sent and once as the device's echo.
        waitUntil(() -> terminal().split("hello").length == 3);

        ((RadioGroup) activity.findViewById(R.id.radio_group_format)).check(R.id.radio_hex);
        input.setText("41 42");
        activity.findViewById(R.id.button_send).performClick();
        waitUntil(() -> terminal().split("41 42").length == 3);
    }

    @Test
    public void theCustomBaudIsAppliedToThePortAnInvalidOneIsRefusedAndAnEmptyOneMeans115200() {
        openTab(activity, R.id.navigation_monitor);
        Spinner baud = activity.findViewById(R.id.spinner_baud);
        // Position 8 is the custom entry, which reveals the field for a rate of the user's own.
        baud.getOnItemSelectedListener().onItemSelected(baud, null, 8, 8);
        EditText custom = activity.findViewById(R.id.edit_custom_baud);
        assertEquals(View.VISIBLE, custom.getVisibility());

        custom.setText("250000");
        activity.findViewById(R.id.button_apply_baud).performClick();
        assertEquals(250000, device.baudRate);
        assertEquals("Serial port:CdcAcm Baud rate:250000", ((TextView) activity.findViewById(R.id.text_status)).getText().toString());

        // 99999999999 is beyond the int range, so it is refused and the port keeps 250000.
        custom.setText("99999999999");
        activity.findViewById(R.id.button_apply_baud).performClick();
        assertEquals(250000, device.baudRate);
        assertEquals("Invalid baud rate", ((TextView) activity.findViewById(R.id.text_status)).getText().toString());

        // An empty field applies 115200.
        custom.setText("");
        activity.findViewById(R.id.button_apply_baud).performClick();
        assertEquals(115200, device.baudRate);

        // Picking a listed rate applies it at once and hides the custom field again.
        baud.getOnItemSelectedListener().onItemSelected(baud, null, 0, 0);
        assertEquals(9600, device.baudRate);
        assertEquals(View.GONE, custom.getVisibility());
    }

    @Test
    public void theBoxesAndFormatAreSavedAndRestored() {
        openTab(activity, R.id.navigation_monitor);
        ((CheckBox) activity.findViewById(R.id.check_send)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.check_newline)).setChecked(false);
        ((RadioGroup) activity.findViewById(R.id.radio_group_format)).check(R.id.radio_hex);
        // With these settings the timestamp box cannot be changed, and the next start finds it
        // unchecked.
        assertFalse(((CheckBox) activity.findViewById(R.id.check_timestamp)).isEnabled());

        // A second start reads the saved settings; the clear box was never touched, so it stays
        // checked.
        MainActivity again = start();
        openTab(again, R.id.navigation_monitor);

        assertFalse(((CheckBox) again.findViewById(R.id.check_send)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.check_newline)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.check_timestamp)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.check_clear)).isChecked());
        assertEquals(R.id.radio_hex, ((RadioGroup) again.findViewById(R.id.radio_group_format)).getCheckedRadioButtonId());
    }

    @Test
    public void hexShowsBytesAndWithoutNewlinesChunksRunOnWithoutTime() {
        openTab(activity, R.id.navigation_monitor);
        ((RadioGroup) activity.findViewById(R.id.radio_group_format)).check(R.id.radio_hex);
        // Bytes print as two-digit uppercase hex, so 0x0A appears as "0A" and does not break the
        // line.
        show(new TerminalData("12:00:00.000", new byte[] {0x68, 0x0A, (byte) 0xFF}, 0));
        assertEquals("12:00:00.000 68 0A FF\n", terminal());

        activity.findViewById(R.id.button_clear).performClick();
        ((RadioGroup) activity.findViewById(R.id.radio_group_format)).check(R.id.radio_ascii);
        ((CheckBox) activity.findViewById(R.id.check_newline)).setChecked(false);
        show(new TerminalData("12:00:00.000", "ab".getBytes(), 0));
        show(new TerminalData("12:00:01.000", "cd".getBytes(), 0));
        // Without a newline per chunk, the two chunks join with no time and no line break, even
        // though their times differ.
        assertEquals("abcd", terminal());
    }

    private void show(TerminalData data) {
        // Takes the backlog's lock, as the device thread does; the notify and idle that follow let
        // the terminal pick up the new entry on the main thread.
        synchronized (NotificationsFragment.lock) {
            NotificationsFragment.messageBacklog.add(data);
        }
        Checks.notifyTerminalVisible();
        idle();
    }
}
