/*
 * Opens one port of a USB serial device and sends received bytes to a TCP client or a terminal
 * backlog, depending on MainActivity.dataMode. usbManager must be set before connect. connect
 * looks up the device by id, probes a driver and opens the chosen port at baudRate with 8 data
 * bits, 1 stop bit and no parity. It then starts a SerialInputOutputManager that calls onNewData
 * and onRunError on this object. disconnect, called directly or after an open or run error, stops
 * that manager and closes the port. toggleBoot, pulseBootPins and hardReset drive the DTR and RTS
 * lines and skip each line change while port is null, though their sleeps still run.
 */
package app.cysario;

import app.collections.Checks;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.obberia.cc.espflasher.MainActivity;
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class SerialConnection implements SerialInputOutputManager.Listener {

    public SerialInputOutputManager ioManager;
    public UsbSerialPort port;
    public boolean connected;
    public final int deviceId;
    public final int portIndex;
    public int baudRate;
    public final boolean useIoManager;
    public PermissionState permissionState;
    public final int readTimeoutMs;
    public String status;
    public UsbManager usbManager;
    /**
     * Picks the pulse length for the next toggleBoot call and flips after each one.
     */
    public boolean bootToggle;

    public SerialConnection(int deviceId, int portIndex) {
        this.deviceId = deviceId;
        this.portIndex = portIndex;
        this.baudRate = 115200;
        this.useIoManager = true;
        this.permissionState = PermissionState.Unknown;
        this.readTimeoutMs = 2000;
        this.status = "";
        this.bootToggle = true;
    }

    public final void toggleBoot() {
        Log.d("Serial", "boot: ");
        // Calls alternate: the first uses a 50 ms hold, the next 550 ms, then 50 again.
        if (bootToggle) {
            pulseBootPins(50);
        } else {
            pulseBootPins(550);
        }
        bootToggle = !bootToggle;
    }

    // Pulses RTS while DTR is low, then holds DTR high for the given time before releasing it.
    public final void pulseBootPins(int bootPulseMs) {
        // The order is DTR low, RTS high, 100 ms, DTR high, RTS low, bootPulseMs, then DTR low.
        // Each step rereads this.port, so a disconnect in between only skips the remaining line
        // changes.
        try {
            UsbSerialPort port = this.port;
            if (port != null) {
                port.setDTR(false);
            }
            port = this.port;
            if (port != null) {
                port.setRTS(true);
            }
            Thread.sleep(100);
            port = this.port;
            if (port != null) {
                port.setDTR(true);
            }
            port = this.port;
            if (port != null) {
                port.setRTS(false);
            }
            Thread.sleep(bootPulseMs);
            port = this.port;
            if (port != null) {
                port.setDTR(false);
            }
        } catch (Throwable e) {
            // Thread.sleep's InterruptedException, and any IOException from the line calls, leave
            // unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    public final void disconnect() {
        setStatus("disconnect");
        connected = false;
        if (ioManager != null) {
            // The listener is cleared before stop so the manager no longer calls onNewData or
            // onRunError on this connection.
            ioManager.setListener(null);
            ioManager.stop();
        }
        ioManager = null;
        try {
            port.close();
        } catch (IOException ignored) {
        }
        port = null;
    }

    public final boolean connect() {
        if (this.usbManager == null) return false;
        // Find the attached device with the requested id.
        UsbDevice selectedDevice = null;
        // If several devices share the id, the last one in the map's iteration order is kept.
        for (UsbDevice v : this.usbManager.getDeviceList().values()) {
            if (v.getDeviceId() == deviceId)
                selectedDevice = v;
        }
        if (selectedDevice == null) {
            setStatus("connection failed: device not found");
            return false;
        }
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(selectedDevice);
        if (driver == null) {
            setStatus("connection failed: no driver for device");
            return false;
        }
        // Ports are zero-based, so a one-port driver accepts only portIndex 0.
        if (driver.getPorts().size() <= portIndex) {
            setStatus("connection failed: not enough ports at device");
            return false;
        }
        port = driver.getPorts().get(portIndex);
        UsbDeviceConnection usbConnection = this.usbManager.openDevice(driver.getDevice());
        // On the first open failure without permission, the state moves to Requested and connect
        // returns false without setting a status. A later failed attempt falls through and reports
        // a failure message.
        if (usbConnection == null && permissionState == PermissionState.Unknown && !this.usbManager.hasPermission(driver.getDevice())) {
            permissionState = PermissionState.Requested;
            return false;
        }
        if (usbConnection == null) {
            setStatus(!this.usbManager.hasPermission(driver.getDevice()) ? "connection failed: permission denied" : "connection failed: open failed");
            return false;
        }

        try {
            if (port != null) {
                port.open(usbConnection);
            }
            try {
                if (port != null) {
                    port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                }
            } catch (UnsupportedOperationException ignored) {
                setStatus("unsupport setparameters");
            }
            // useIoManager is always true from the constructor, so received data arrives through
            // onNewData on the manager's own thread.
            if (useIoManager) {
                ioManager = new SerialInputOutputManager(port, this);
                ioManager.start();
            }
            setStatus("connected");
            connected = true;
            return connected;
        } catch (Exception e) {
            setStatus("connection failed: " + e.getMessage());
            // disconnect sets ioManager and port back to null, so a failed connect clears the port
            // and any manager already started.
            disconnect();
            return false;
        }
    }

    public final void hardReset() {
        try {
            Log.d("Serial", "reset");
            UsbSerialPort port = this.port;
            if (port != null) {
                port.setRTS(true);
            }
            Thread.sleep(200);
            port = this.port;
            if (port != null) {
                port.setRTS(false);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void setStatus(String str) {
        status = str;
        Log.d("Serial", "status: " + str);
    }

    @Override
    public final void onNewData(byte[] data) {
        if (data == null) return;
        TcpServer tcpServer;
        // Mode 1 forwards to the TCP client, mode 2 appends to the terminal backlog, and any other
        // mode drops the data.
        switch (MainActivity.dataMode) {
            case 1:
                tcpServer = Checks.getOrRunInstance();
                // With no connected client the bytes are dropped and only a log line is written.
                if (tcpServer.outputStream == null) {
                    Log.d("TCPServer", "readSerialData: no client");
                } else {
                    try {
                        Checks.sendData(data, new TcpClientWriter(tcpServer));
                    } catch (Exception ignored) {
                        // A failed send closes the client's stream; the hex log below is still
                        // written.
                        tcpServer.closeOutputStream();
                    }
                    String str = "";
                    int dataSize = data.length;
                    // Long chunks log only their ends: with 40 bytes, indexes 0 to 15, then "...",
                    // then 24 to 39. Up to 32 bytes are logged whole. A negative byte prints
                    // unsigned, so -1 shows as 0xff.
                    if (dataSize > 32) {
                        for (int i = 0; i < 16; i++) {
                            str = str + String.format("0x%02x,", data[i]);
                        }
                        str = str + "...";
                        for (int i = dataSize - 16; i < dataSize; i++) {
                            str = str + String.format("0x%02x,", data[i]);
                        }
                    } else {
                        for (int i = 0; i < dataSize; i++) {
                            str = str + String.format("0x%02x,", data[i]);
                        }
                    }
                    Log.d("SerialData", "->: " + data.length + " " + str);
                }
                break;
            case 2:
                // Here messageBacklog and receivedBytes are changed only while
                // NotificationsFragment.lock is held.
                synchronized (NotificationsFragment.lock) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA);
                    String timeStr = sdf.format(new Date());
                    ArrayList v = NotificationsFragment.messageBacklog;
                    TerminalData td = new TerminalData(timeStr, data, 0);
                    v.add(td);
                    // receivedBytes only grows here. Once it passes 10 KiB, every add beyond 100
                    // entries drops the oldest, which holds the list at 100.
                    NotificationsFragment.receivedBytes += data.length;
                    if (NotificationsFragment.receivedBytes > (10 * 1024) && v.size() > 100) {
                        v.remove(0);
                    }
                    Checks.notifyBacklogChanged();
                }
                break;
        }
    }

    @Override
    public final void onRunError(Exception e) {
        // The manager calls this when its read loop fails; the teardown leaves connected false.
        setStatus("connection lost: " + (e != null ? e.getMessage() : null));
        disconnect();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
