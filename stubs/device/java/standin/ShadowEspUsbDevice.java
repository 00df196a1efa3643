// Stand-in for UsbDevice's native id lookup under Robolectric: the id a phone derives from the device's name.
package standin;

import android.hardware.usb.UsbDevice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowEspUsbDevice {

    /** /dev/bus/usb/BBB/AAA gives BBB * 1000 + AAA. */
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
