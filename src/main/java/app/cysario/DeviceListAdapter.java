package app.cysario;

import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.I_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.i0_2;

import app.collections.Checks;
import app.databinding.DeviceItemBinding;
import app.reflect.Reflect;
import app.text.Strings;
import app.usb.DeviceActionListener;
import app.usb.ViewClickListener;
import app.util.ViewFinder;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shares the caller's list rather than copying it, and every element must be a UsbDeviceInfo.
 */
public final class DeviceListAdapter
extends I_2 {
    public final DeviceActionListener listener;
    public final List devices;

    public DeviceListAdapter(ArrayList list, DeviceActionListener deviceActionListener) {
        Checks.checkParameterIsNotNull("devices", list);
        this.devices = list;
        this.listener = deviceActionListener;
    }

    @Override
    public final int a() {
        return this.devices.size();
    }

    /**
     * Binds row n. Each bind overwrites the connect button's id with n and attaches a fresh click
     * listener.
     */
    @Override
    public final void d(i0_2 i02, int n) {
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder)i02;
        UsbDeviceInfo usbDeviceInfo = (UsbDeviceInfo)this.devices.get(n);
        UsbSerialDriver usbSerialDriver = usbDeviceInfo.driver;
        DeviceItemBinding binding = deviceViewHolder.binding;
        // The label is the driver class's simple name minus "SerialDriver", e.g.
        // CdcAcmSerialDriver shows as CdcAcm. The port number is added only when the driver has
        // more than one port.
        if (usbSerialDriver == null) {
            ((TextView) binding.driverText).setText("<no driver>");
        } else if (usbSerialDriver.getPorts().size() == 1) {
            String string = Reflect.of(usbSerialDriver.getClass()).simpleName();
            ((TextView) binding.driverText).setText(string != null ? Strings.replaceText(string, "SerialDriver", "") : null);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            String string = Reflect.of(usbSerialDriver.getClass()).simpleName();
            String label = stringBuilder.append(string != null ? Strings.replaceText(string, "SerialDriver", "") : null).append(", Port ").append(usbDeviceInfo.port).toString();
            ((TextView) binding.driverText).setText(label);
        }
        // Locale.US keeps the hex digits ASCII, and %04X pads to four uppercase digits, e.g. 255
        // becomes 00FF.
        Locale locale = Locale.US;
        UsbDevice device = usbDeviceInfo.device;
        Object[] ids = new Object[]{device.getVendorId(), device.getProductId()};
        String vendorInfo = String.format(locale, "Vendor %04X, Product %04X", Arrays.copyOf(ids, 2));
        ((TextView) binding.vendorText).setText(vendorInfo);
        ((Button) binding.connectButton).setText(usbDeviceInfo.connected ? "Disconnect" : "Connect");
        ((Button) binding.connectButton).setId(n);
        ((Button) binding.connectButton).setOnClickListener(new ViewClickListener(1, this));
    }

    @Override
    public final i0_2 e(RecyclerView recyclerView, int n) {
        Checks.checkParameterIsNotNull("parent", recyclerView);
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(2131492915, recyclerView, false);
        // missingId always holds the id currently being looked up, so the exception names the
        // first absent one.
        int missingId = 2131296394;
        Button button = (Button) ViewFinder.findChild(view, 2131296394);
        if (button != null) {
            missingId = 2131296421;
            TextView textView = (TextView) ViewFinder.findChild(view, 2131296421);
            if (textView != null) {
                missingId = 2131296422;
                TextView textView2 = (TextView) ViewFinder.findChild(view, 2131296422);
                if (textView2 != null) {
                    DeviceItemBinding deviceItemBinding = new DeviceItemBinding((LinearLayout) view, button, textView, textView2);
                    return new DeviceViewHolder(deviceItemBinding);
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
