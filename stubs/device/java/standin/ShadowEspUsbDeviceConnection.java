// Stand-in USB transfers under Robolectric: routes a connection's bulk and control transfers to EspDevice.current.
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowEspUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface itf, boolean force) {
        // Always true here, unlike Android, where claiming an interface can fail and returns
        // false.
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface itf) {
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
        return controlTransfer(type, request, value, index, buf, 0, len, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int off, int len, int timeout) {
        // The timeout is ignored here, unlike Android, where the transfer gives up after it.
        EspDevice d = EspDevice.current;
        return d == null ? -1 : d.control(type, request, value, index, buf, off, len);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        return bulkTransfer(ep, buf, 0, len, timeout);
    }

    /** OUT: hands the bytes to the device. IN: waits up to timeout (0: forever) for its reply bytes, -1 if none. */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        EspDevice d = EspDevice.current;
        if (d == null) return -1;
        if (ep.getDirection() == UsbConstants.USB_DIR_IN) return d.toHost(buf, off, len, timeout);
        d.fromHost(buf, off, len);
        return len;
    }
}
