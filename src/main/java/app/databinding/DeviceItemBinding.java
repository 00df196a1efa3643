/*
 * Holds four views that the caller has already looked up; nothing here checks them, and the fields
 * never change after construction.
 */
package app.databinding;

import android.view.View;

/** One device row (item_device): its root, Connect button, driver and vendor texts. */
public final class DeviceItemBinding {
    public final View root;
    public final View connectButton;
    public final View driverText;
    public final View vendorText;

    public DeviceItemBinding(View root, View connectButton, View driverText, View vendorText) {
        this.root = root;
        this.connectButton = connectButton;
        this.driverText = driverText;
        this.vendorText = vendorText;
    }
}
