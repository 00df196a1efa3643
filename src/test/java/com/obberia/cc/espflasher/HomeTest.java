/*
 * Checks the Home tab's device list against EspDevice plugged in with or without USB permission.
 * Each row shows the driver name and the vendor and product in a nested group, plus a button whose
 * label switches between Connect and Disconnect. Clicking the button opens or closes a
 * SerialConnection kept in HomeFragment.deviceStates; the listed devices are held in
 * HomeFragment.deviceItems. Unplug events and the permission grant reach the app as broadcasts, so
 * tests send these themselves and then drain the main looper.
 */
package com.obberia.cc.espflasher;

import static com.obberia.cc.espflasher.AppTestSupport.clickConnect;
import static com.obberia.cc.espflasher.AppTestSupport.idle;
import static com.obberia.cc.espflasher.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cysario.SerialConnection;

import com.obberia.cc.espflasher.ui.home.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EspDevice;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetProcessState();
    }

    private static String rowText(MainActivity activity, int child) {
        return rowText(AppTestSupport.firstRow(activity), child);
    }

    /**
     * Children 0 and 1 are the two texts in the row's first child group; any higher index reads
     * the row's second child, which carries the Connect or Disconnect label.
     */
    private static String rowText(ViewGroup row, int child) {
        return child < 2 ? ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(child)).getText().toString()
                : ((TextView) row.getChildAt(1)).getText().toString();
    }

    /** The laid-out row whose driver name is driver. */
    private static ViewGroup row(MainActivity activity, String driver) {
        // Starting from firstRow makes sure the list has been laid out before its rows are
        // searched.
        ViewGroup list = (ViewGroup) AppTestSupport.firstRow(activity).getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (rowText(row, 0).equals(driver)) return row;
        }
        // Fails the test when no row shows that driver name.
        throw new AssertionError("no row " + driver);
    }

    @Test
    public void refreshListsEachDeviceAndUnpluggingEmptiesTheList() {
        MainActivity activity = start();
        // The empty-list hint is visible before any device is found.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_home).getVisibility());

        EspDevice.plugIn(context, true);
        // The device is added after the activity started, and here the refresh button is what
        // brings it into the list.
        activity.findViewById(R.id.button_refresh).performClick();
        idle();

        assertEquals(1, HomeFragment.deviceItems.size());
        assertEquals("CdcAcm", rowText(activity, 0));
        assertEquals("Vendor 303A, Product 1001", rowText(activity, 1));
        assertEquals("Connect", rowText(activity, 2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_home).getVisibility());

        EspDevice.unplug(context);
        // Unplugging changes only the USB manager's device list; the detach broadcast is what
        // tells the activity.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();

        assertTrue(HomeFragment.deviceItems.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_home).getVisibility());
        assertEquals("USB device detached", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectOpensThePortAndDisconnectClosesIt() {
        EspDevice device = EspDevice.plugIn(context, true);
        MainActivity activity = start();

        clickConnect(activity);

        SerialConnection connection = HomeFragment.deviceStates.values().iterator().next();
        assertTrue(connection.connected);
        // A fresh connection sets the port to 115200.
        assertEquals(115200, device.baudRate);
        assertEquals("Disconnect", rowText(activity, 2));

        clickConnect(activity);

        assertFalse(connection.connected);
        assertTrue(HomeFragment.deviceStates.isEmpty());
        assertEquals("Connect", rowText(activity, 2));
    }

    @Test
    public void withoutPermissionConnectAsksAndTheGrantOpensThePort() {
        // Passing false plugs the device in without permission, so Connect cannot open it and must
        // ask first.
        EspDevice device = EspDevice.plugIn(context, false);
        MainActivity activity = start();

        clickConnect(activity);

        assertTrue(HomeFragment.deviceStates.isEmpty());
        assertNotNull(activity.getPermissionCallback());

        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device.usb);
        // Plays the system's answer to the permission request, sent under the action name the
        // activity listens for.
        activity.sendBroadcast(new Intent(activity.getUsbPermissionAction())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();

        assertTrue(HomeFragment.deviceStates.values().iterator().next().connected);
        assertEquals(115200, device.baudRate);
    }

    @Test
    public void aDeviceWithoutDriverIsListedAndItsOpenFailureShowsTheStatus() {
        EspDevice device = EspDevice.plugIn(context, true);
        // Adds a second device that has no serial driver, which is listed as "<no driver>".
        EspDevice.plugInWithoutSerial(context);
        MainActivity activity = start();

        clickConnect(row(activity, "<no driver>"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
        // The failure is shown in a dialog, leaves every row on Connect and adds nothing to
        // deviceStates.
        assertEquals("connection failed: no driver for device", shadowOf(dialog).getMessage().toString());
        assertTrue(HomeFragment.deviceStates.isEmpty());
        assertEquals("Connect", rowText(row(activity, "<no driver>"), 2));
        assertEquals("Connect", rowText(row(activity, "CdcAcm"), 2));

        // The failed attempt must not block connecting the other device.
        clickConnect(row(activity, "CdcAcm"));

        assertTrue(HomeFragment.deviceStates.get(device.usb.getDeviceId()).connected);
        assertEquals("Disconnect", rowText(row(activity, "CdcAcm"), 2));
        assertEquals("Connect", rowText(row(activity, "<no driver>"), 2));
    }
}
