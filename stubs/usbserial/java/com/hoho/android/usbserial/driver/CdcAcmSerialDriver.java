// Stand-in for the USB serial library's CDC ACM driver: one port over bulk endpoints and CDC requests.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        // Always exactly one port here; the library builds one port per CDC interface pair, so a
        // composite device can expose several.
        this.ports = Collections.<UsbSerialPort>singletonList(new Port());
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && endpoint(itf, UsbConstants.USB_DIR_IN) != null
                    && endpoint(itf, UsbConstants.USB_DIR_OUT) != null) {
                return itf;
            }
        }
        return null;
    }

    static UsbEndpoint endpoint(UsbInterface itf, int direction) {
        for (int i = 0; i < itf.getEndpointCount(); i++) {
            UsbEndpoint ep = itf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    class Port implements UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int SEND_BREAK = 0x23;
        private UsbDeviceConnection connection;
        private UsbInterface control;
        private UsbInterface data;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private boolean dtr;
        private boolean rts;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection c) throws IOException {
            if (connection != null) throw new IOException("already open");
            data = dataInterface(device);
            if (data == null) throw new IOException("no CDC data interface");
            control = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    control = device.getInterface(i);
                }
            }
            if (control != null && !c.claimInterface(control, true)) throw new IOException("claim control interface failed");
            if (!c.claimInterface(data, true)) throw new IOException("claim data interface failed");
            in = endpoint(data, UsbConstants.USB_DIR_IN);
            out = endpoint(data, UsbConstants.USB_DIR_OUT);
            connection = c;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("not open");
            connection = null;
            if (control != null) c.releaseInterface(control);
            c.releaseInterface(data);
            c.close();
        }

        private void request(int request, int value, byte[] buf) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("not open");
            int index = control != null ? control.getId() : data.getId();
            int len = buf == null ? 0 : buf.length;
            if (c.controlTransfer(0x21, request, value, index, buf, len, 5000) < 0) {
                throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) throw new IllegalArgumentException("bad baud rate " + baudRate);
            // Any stop-bit value other than 1 or 2 is sent as code 1 with no check, and parity and
            // data bits pass through unchecked; the library rejects values outside its constants
            // with IllegalArgumentException.
            byte stop = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
            request(SET_LINE_CODING, 0, coding);
        }

        private void lines() throws IOException {
            request(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            lines();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            lines();
        }

        @Override
        public void setBreak(boolean value) throws IOException {
            request(SEND_BREAK, value ? 0xffff : 0, null);
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("not open");
            int done = 0;
            while (done < src.length) {
                int n = c.bulkTransfer(out, src, done, src.length - done, timeoutMs);
                if (n <= 0) throw new IOException("write failed after " + done + " of " + src.length + " bytes");
                done += n;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("not open");
            int n = c.bulkTransfer(in, dest, dest.length, timeoutMs);
            return Math.max(n, 0);
        }
    }
}
