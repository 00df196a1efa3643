// Stand-in for the USB serial library's prober: finds a CDC ACM data interface on a device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for a device with a CDC data interface (class 0x0A) having bulk IN and OUT, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        // Unlike the library's default prober, this matches only CDC ACM devices.
        return CdcAcmSerialDriver.dataInterface(device) == null ? null : new CdcAcmSerialDriver(device);
    }
}
