/*
 * Feeds byte frames straight into a DataParser and checks what reaches the EspDevice. It also
 * sends device bytes through SerialConnection.onNewData to check where MainActivity.dataMode
 * routes them: 2 to the Monitor backlog, 1 to the TCP server's client, 0 nowhere. setUp connects a
 * SerialConnection to a device that has permission. It then registers the connection in
 * HomeFragment.deviceStates, as a successful Connect on Home does.
 */
package com.obberia.cc.espflasher;

import static com.obberia.cc.espflasher.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import app.collections.Checks;
import app.cysario.DataParser;
import app.cysario.SerialConnection;
import app.cysario.TcpServer;
import app.cysario.TerminalData;

import com.obberia.cc.espflasher.ui.home.HomeFragment;
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EspDevice;

/** The TCP bridge's frame parser and where the device's bytes go in each data mode. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private EspDevice device;
    private SerialConnection connection;
    private final DataParser parser = new DataParser();

    @Before
    public void setUp() {
        AppTestSupport.resetProcessState();
        device = EspDevice.plugIn(context, true);
        connection = new SerialConnection(device.usb.getDeviceId(), 0);
        connection.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        assertTrue(connection.connect());
        HomeFragment.deviceStates.put(connection.deviceId, connection);
    }

    @After
    public void tearDown() {
        AppTestSupport.resetProcessState();
    }

    /**
     * Builds a frame from the six bytes 0, 1, 2, 3, 4 and the command, then the payload length in
     * four bytes lowest first, then the payload. For a two-byte payload the length bytes are 2, 0,
     * 0, 0.
     */
    private static byte[] frame(int command, byte... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 1, 2, 3, 4, (byte) command}, 0, 6);
        for (int i = 0; i < 4; i++) out.write(payload.length >> (8 * i));
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /**
     * Uses command 2 with the rate in four bytes lowest first, so baud(57600) yields a 14-byte
     * frame whose payload is 0x00, 0xE1, 0x00, 0x00.
     */
    private static byte[] baud(int rate) {
        return frame(2, (byte) rate, (byte) (rate >> 8), (byte) (rate >> 16), (byte) (rate >> 24));
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private void receive(byte[] data) throws Exception {
        parser.receive(data, data.length);
    }

    @Test
    public void bytesBeforeAHeaderAreSkipped() throws Exception {
        // The junk holds a start that breaks off after 0, 1, and then 0, 1, 2, 3 right before the
        // real header, so the parser must keep scanning past false starts to find the frame.
        receive(join(new byte[] {7, 0, 1, 9, 0, 1, 2, 3}, baud(57600)));

        assertEquals(57600, device.baudRate);
        assertTrue(parser.buffer.isEmpty());
    }

    @Test
    public void aFrameSplitOverTwoReceivesRunsOnceComplete() throws Exception {
        byte[] frame = baud(230400);
        // The first 12 bytes hold the header and length but only two payload bytes, so nothing
        // runs yet. packetLength already knows the full frame is 6 + 4 + 4 = 14 bytes. 115200 is
        // the rate the connection opened with.
        receive(Arrays.copyOf(frame, 12));
        assertEquals(115200, device.baudRate);
        assertEquals(14, parser.packetLength);

        receive(Arrays.copyOfRange(frame, 12, 14));
        assertEquals(230400, device.baudRate);
    }

    @Test
    public void twoFramesInOneReceiveBothRunAndAShortPayloadIsSkipped() throws Exception {
        // The middle frame is command 2 with a two-byte payload, short of the four a rate needs,
        // so it must be passed over while the frames on either side still run.
        receive(join(frame(8, (byte) 1), frame(2, (byte) 0, (byte) 0xC2), baud(57600)));

        assertTrue(device.brk);
        assertEquals(57600, device.baudRate);
        assertTrue(parser.buffer.isEmpty());
    }

    @Test
    public void writtenBytesReachTheDeviceWhoseAnswerGoesToTheBacklog() throws Exception {
        receive(frame(1, (byte) 'h', (byte) 'i'));

        // The device's answer arrives on another thread, so the test waits for it.
        waitUntil(() -> !NotificationsFragment.messageBacklog.isEmpty());
        assertArrayEquals("hi".getBytes(), ((TerminalData) NotificationsFragment.messageBacklog.get(0)).data);
    }

    @Test
    public void inToolModeDeviceBytesGoToTheToolsClient() throws Exception {
        TcpServer server = Checks.getOrRunInstance();
        try (Socket client = new Socket("127.0.0.1", server.port)) {
            // The server accepts the client on its own thread and sets outputStream only once it
            // has, so bytes sent earlier would have nowhere to go.
            waitUntil(() -> server.outputStream != null);
            MainActivity.dataMode = 1;
            connection.onNewData("ok".getBytes());
            InputStream in = client.getInputStream();
            assertEquals('o', in.read());
            assertEquals('k', in.read());
        }
        MainActivity.dataMode = 0;
        connection.onNewData("dropped".getBytes());
        assertTrue(NotificationsFragment.messageBacklog.isEmpty());
    }

    @Test
    public void pastTenKibTheBacklogDropsItsOldestEntryOnEachAdd() {
        MainActivity.dataMode = 2;
        // 150 one-byte entries stay far under the 10 KiB limit, so none is dropped.
        for (int i = 0; i < 150; i++) connection.onNewData(new byte[] {(byte) i});
        assertEquals(150, NotificationsFragment.messageBacklog.size());

        // Adding 10240 bytes brings the total to 150 + 10240 = 10390, past 10240. The oldest
        // entry, byte 0, goes and the count stays at 150.
        connection.onNewData(new byte[10 * 1024]);

        assertEquals(150, NotificationsFragment.messageBacklog.size());
        assertEquals(1, ((TerminalData) NotificationsFragment.messageBacklog.get(0)).data[0]);
    }
}
