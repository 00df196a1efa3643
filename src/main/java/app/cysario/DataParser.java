/*
 * Reassembles framed packets from a byte stream and acts on them against the first serial
 * connection in HomeFragment.deviceStates. receive appends incoming bytes to buffer, finds a
 * five-byte header, reads the command byte and the payload length, and calls processPacket.
 * processPacket waits until the whole packet is buffered, dispatches on command, and then drops
 * the consumed bytes. command and packetLength carry a partly received packet from one receive
 * call to the next; a packetLength of -1 means no packet is pending.
 */
package app.cysario;

import android.util.Log;

import app.collections.CollectionUtils;

import com.obberia.cc.espflasher.ui.home.HomeFragment;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataParser {
    /**
     * Boxed bytes still waiting to be parsed, oldest first.
     */
    public final ArrayList buffer = new ArrayList();
    public int command;
    public final Object lock = new Object();
    /**
     * Total length of the pending packet, counting the ten header bytes, or -1 when no packet is
     * pending.
     */
    public int packetLength = -1;

    /**
     * Connects if needed, then changes the baud rate only when it differs from the current one; a
     * missing connection or a failed connect is only logged.
     */
    public static void openWithBaud(int baudRate) throws IOException {
        Log.d("TCPServer", "dealOpen: " + baudRate);
        SerialConnection serialConnection = (SerialConnection) CollectionUtils.firstOf(HomeFragment.deviceStates.values());
        if (serialConnection == null) {
            Log.w("TCPServer", "dealOpen: no serial");
            return;
        }
        if (serialConnection.connected || serialConnection.connect()) {
            if (serialConnection.baudRate != baudRate) {
                Log.d("TCPServer", "dealOpen: change baud from " + serialConnection.baudRate + " to " + baudRate);
                // Applying parameters needs a live port; without one the new rate is not recorded.
                if (!serialConnection.connected || serialConnection.port == null) {
                    return;
                }
                // The frame format is fixed at 8 data bits, 1 stop bit and no parity; only the
                // rate comes from the caller.
                serialConnection.port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                serialConnection.baudRate = baudRate;
                return;
            }
            return;
        }
        Log.w("TCPServer", "dealOpen: reconnect fail");
    }

    /**
     * Precondition: receive has set packetLength. Returns false and leaves state untouched while
     * fewer than packetLength bytes are buffered; otherwise handles the packet and returns true.
     */
    public final boolean processPacket() throws IOException {
        if (this.packetLength > this.buffer.size()) {
            return false;
        }
        // The payload follows the ten header bytes; for a packetLength of 15 it is indices 10 to
        // 14.
        List subList = this.buffer.subList(10, this.packetLength);
        byte[] byteArray = CollectionUtils.toByteArray(subList);
        int cmd = this.command;
        Log.d("DataParser", "dealCmd: " + cmd);
        // command comes from a signed byte, so values above 127 arrive negative and match no case;
        // the packet is still discarded below.
        switch (cmd) {
            case 1:
                SerialConnection serialConnection = (SerialConnection) CollectionUtils.firstOf(HomeFragment.deviceStates.values());
                if (serialConnection != null) {
                    int length = byteArray.length;
                    if (serialConnection.connected && serialConnection.port != null) {
                        // The payload is sent to the serial port unchanged, with readTimeoutMs
                        // used as the write timeout.
                        serialConnection.port.write(byteArray, serialConnection.readTimeoutMs);
                        String s = "";
                        // A payload over 32 bytes is logged as its first 16 and last 16 bytes
                        // joined by "..."; for a 40-byte payload that is bytes 0-15 and 24-39.
                        if (length > 32) {
                            for (int i2 = 0; i2 < 16; i2++) {
                                s = s + String.format("0x%02x,", Arrays.copyOf(new Object[]{Byte.valueOf(byteArray[i2])}, 1));
                            }
                            s = s + "...";
                            for (int i3 = length - 16; i3 < length; i3++) {
                                s = s + String.format("0x%02x,", Arrays.copyOf(new Object[]{Byte.valueOf(byteArray[i3])}, 1));
                            }
                        } else {
                            for (int i4 = 0; i4 < length; i4++) {
                                s = s + String.format("0x%02x,", Arrays.copyOf(new Object[]{Byte.valueOf(byteArray[i4])}, 1));
                            }
                        }
                        Log.d("SerialData", "<-: " + length + " " + s);
                        break;
                    } else {
                        Log.i("Serial", "write: not connected");
                    }
                }
                break;
            case 2:
                if (byteArray.length < 4) {
                    Log.w("DataParser", "dealCmd: payload too short " + byteArray.length);
                    break;
                }
                // The rate is read little-endian, so payload bytes 00 C2 01 00 give 115200.
                ByteBuffer baudBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
                openWithBaud(baudBuffer.getInt());
                break;
            case 3:
                if (byteArray.length < 8) {
                    Log.w("DataParser", "dealCmd: payload too short " + byteArray.length);
                    break;
                }
                ByteBuffer configBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
                int baudRate = configBuffer.getInt();
                // The float after the rate is only logged; only the rate is applied.
                float extra = configBuffer.getFloat();
                Log.d("TCPServer", "dealReConfig: " + baudRate + " " + extra);
                openWithBaud(baudRate);
                break;
            // Commands 4 to 7 and 9 to 12 only log their arguments and never touch the port.
            case 4:
                Log.d("TCPServer", "dealClose");
                break;
            case 5:
                Log.d("TCPServer", "dealResetInputBuffer: ");
                break;
            case 6:
                Log.d("TCPServer", "dealResetOutputBuffer: ");
                break;
            case 7:
                if (byteArray.length < 4) {
                    Log.w("DataParser", "dealCmd: payload too short " + byteArray.length);
                    break;
                }
                ByteBuffer breakBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
                Log.d("TCPServer", "dealBreak: " + breakBuffer.getFloat());
                break;
            case 8:
                if (byteArray.length < 1) {
                    Log.w("DataParser", "dealCmd: payload too short " + byteArray.length);
                    break;
                }
                boolean breakState = byteArray[0] != 0;
                Log.d("TCPServer", "dealUpdateBreakState: " + breakState);
                SerialConnection serialConnection2 = (SerialConnection) CollectionUtils.firstOf(HomeFragment.deviceStates.values());
                if (serialConnection2 != null) {
                    UsbSerialPort usbSerialPort = serialConnection2.port;
                    if (usbSerialPort != null) {
                        usbSerialPort.setBreak(breakState);
                        break;
                    }
                }
                break;
            case 9:
                Log.d("TCPServer", "dealUpdateRtsState: " + (byteArray.length > 0 && byteArray[0] != 0));
                break;
            case 10:
                Log.d("TCPServer", "dealUpdateDtrState: " + (byteArray.length > 0 && byteArray[0] != 0));
                break;
            case 11:
                Log.d("TCPServer", "dealCts: " + (byteArray.length > 0 && byteArray[0] != 0));
                break;
            case 12:
                Log.d("TCPServer", "dealDsr: " + (byteArray.length > 0 && byteArray[0] != 0));
                break;
        }
        int consumed = this.packetLength;
        // Removing the packet and resetting packetLength to -1 lets receive look for the next
        // header at the front of the buffer.
        if (consumed > 0) {
            this.buffer.subList(0, consumed).clear();
            this.packetLength = -1;
        }
        return true;
    }

    /**
     * Only the first length bytes of data are used. A pending packet is finished first. After
     * that, the loop keeps parsing whole packets while at least ten bytes are buffered, and it
     * returns as soon as a packet is incomplete.
     */
    public final void receive(byte[] data, int length) throws IOException {
        ArrayList arrayList = this.buffer;
        for (int i2 = 0; i2 < length; i2++) {
            arrayList.add(Byte.valueOf(data[i2]));
        }
        if (this.packetLength != -1 && !processPacket()) {
            return;
        }
        // Packet layout: header bytes 0..4, command byte, 4-byte little-endian payload length, payload
        scan:
        while (arrayList.size() >= 10) {
            // Bytes 0 to 4 must be exactly 0, 1, 2, 3, 4.
            for (int i3 = 0; i3 < 5; i3++) {
                if (((Number) arrayList.get(i3)).byteValue() != ((byte) i3)) {
                    String s = "";
                    for (int i4 = 0; i4 < i3; i4++) {
                        s = s + String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(((Number) arrayList.get(i4)).byteValue())}, 1)) + ",";
                    }
                    Log.w("DataParser", "receive: head found error: " + i3 + " " + s);
                    // On a mismatch at index i, the i matching bytes before it are dropped, or one
                    // byte when index 0 is wrong; for example, a buffer starting 00 01 07 loses 00
                    // 01, and the scan resumes at 07.
                    arrayList.subList(0, Math.max(i3, 1)).clear();
                    Log.w("DataParser", "receive: head found error, skip this packet.");
                    continue scan;
                }
            }
            byte commandByte = ((Number) arrayList.get(5)).byteValue();
            byte[] byteArray = CollectionUtils.toByteArray(arrayList.subList(6, 10));
            int byte3 = (byteArray[3] & 255) << 24;
            int byte2 = (byteArray[2] & 255) << 16;
            int byte1 = (byteArray[1] & 255) << 8;
            // Length bytes 05 00 00 00 give a payload of 5 and a packetLength of 15.
            int payloadLength = byte3 | byte2 | byte1 | (255 & byteArray[0]);
            // A set top bit makes the length negative, and the upper bound keeps 10 +
            // payloadLength from overflowing; either case drops one byte and resumes the scan.
            if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE - 10) {
                Log.w("DataParser", "receive: invalid payload length " + payloadLength + ", skip this packet.");
                arrayList.subList(0, 1).clear();
                continue scan;
            }
            this.command = commandByte;
            this.packetLength = 10 + payloadLength;
            // When the packet is incomplete the state stays pending, and the next receive call
            // resumes at the pending check above.
            if (!processPacket()) {
                Log.d("DataParser", "receive: not complete " + this.packetLength + " " + arrayList.size());
                return;
            }
        }
    }
}
