/*
 * Row data for the device list: the USB device, its probed driver or null, a port index and
 * whether it is connected. Equality and hashing cover all four fields.
 */
package app.cysario;

import android.hardware.usb.UsbDevice;

import app.collections.Checks;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

public final class UsbDeviceInfo {
    public final UsbDevice device;
    public final UsbSerialDriver driver;
    public final int port;
    public final boolean connected;

    public UsbDeviceInfo(UsbDevice usbDevice, int port, UsbSerialDriver usbSerialDriver, boolean connected) {
        this.device = usbDevice;
        this.port = port;
        this.driver = usbSerialDriver;
        this.connected = connected;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof UsbDeviceInfo)) {
            return false;
        }
        UsbDeviceInfo usbDeviceInfo = (UsbDeviceInfo)object;
        if (!Checks.areEqual(this.device, usbDeviceInfo.device)) return false;
        if (this.port != usbDeviceInfo.port) return false;
        if (!Checks.areEqual(this.driver, usbDeviceInfo.driver)) {
            return false;
        }
        return this.connected == usbDeviceInfo.connected;
    }

    @Override
    public final int hashCode() {
        // device must be non-null here, while a null driver hashes as 0. With device hash d, port
        // p, no driver and connected true, the result is ((d*31 + p)*31 + 0)*31 + 1.
        int n = this.device.hashCode();
        int n2 = Integer.hashCode(this.port);
        int n3 = this.driver == null ? 0 : this.driver.hashCode();
        boolean bl = this.connected;
        return ((n * 31 + n2) * 31 + n3) * 31 + (bl ? 1 : 0);
    }

    @Override
    public final String toString() {
        return "Device(device=" + this.device + ", port=" + this.port + ", driver=" + this.driver + ", isConnected=" + this.connected + ")";
    }
}
