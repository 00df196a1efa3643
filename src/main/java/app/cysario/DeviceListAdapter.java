/*
 * Shows each UsbDeviceInfo in the list as one row with a driver label, the vendor and product ids
 * in hex, and a Connect or Disconnect button. onCreateViewHolder inflates the row layout and wraps
 * its three child views in a DeviceItemBinding held by a DeviceViewHolder. onBindViewHolder then
 * fills those views from the entry at the given position. The constructor keeps the list by
 * reference, so changes made to it elsewhere show up on the next bind.
 */
package app.cysario;

import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.collections.Checks;
import app.databinding.DeviceItemBinding;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;
import app.usb.DeviceActionListener;
import app.usb.ViewClickListener;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.obberia.cc.espflasher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class DeviceListAdapter
extends RecyclerView.Adapter {
    public final DeviceActionListener listener;
    /**
     * Holds UsbDeviceInfo entries; onBindViewHolder casts each element it reads, so any other
     * element type fails there with a ClassCastException.
     */
    public final List devices;

    public DeviceListAdapter(ArrayList list, DeviceActionListener deviceActionListener) {
        Checks.checkParameterIsNotNull("devices", list);
        this.devices = list;
        this.listener = deviceActionListener;
    }

    @Override
    public final int getItemCount() {
        return this.devices.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int n) {
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder)holder;
        UsbDeviceInfo usbDeviceInfo = (UsbDeviceInfo)this.devices.get(n);
        UsbSerialDriver usbSerialDriver = usbDeviceInfo.driver;
        DeviceItemBinding binding = deviceViewHolder.binding;
        // A single-port driver shows just its shortened class name, so CdcAcmSerialDriver becomes
        // CdcAcm. A multi-port driver also gets its port, as in "CdcAcm, Port 1". If getSimpleName
        // returns null, the single-port text is null and the multi-port text starts with "null".
        if (usbSerialDriver == null) {
            ((TextView) binding.driverText).setText("<no driver>");
        } else if (usbSerialDriver.getPorts().size() == 1) {
            String string = Reflection.getOrCreateKotlinClass(usbSerialDriver.getClass()).getSimpleName();
            ((TextView) binding.driverText).setText(string != null ? StringsKt.replace(string, "SerialDriver", "", false) : null);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            String string = Reflection.getOrCreateKotlinClass(usbSerialDriver.getClass()).getSimpleName();
            String label = stringBuilder.append(string != null ? StringsKt.replace(string, "SerialDriver", "", false) : null).append(", Port ").append(usbDeviceInfo.port).toString();
            ((TextView) binding.driverText).setText(label);
        }
        Locale locale = Locale.US;
        UsbDevice device = usbDeviceInfo.device;
        Object[] ids = new Object[]{device.getVendorId(), device.getProductId()};
        // %04X pads to four uppercase hex digits, so a vendor id of 4660 prints as "Vendor 1234".
        String vendorInfo = String.format(locale, "Vendor %04X, Product %04X", Arrays.copyOf(ids, 2));
        ((TextView) binding.vendorText).setText(vendorInfo);
        ((Button) binding.connectButton).setText(usbDeviceInfo.connected ? "Disconnect" : "Connect");
        ((Button) binding.connectButton).setId(n);
        ((Button) binding.connectButton).setOnClickListener(new ViewClickListener(1, this));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int n) {
        Checks.checkParameterIsNotNull("parent", recyclerView);
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_device, recyclerView, false);
        // missingId always names the lookup in progress, so if a child is absent the exception
        // reports the first one not found.
        int missingId = R.id.connect_button;
        Button button = (Button) ViewBindings.findChildViewById(view, R.id.connect_button);
        if (button != null) {
            missingId = R.id.device_driver;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.device_driver);
            if (textView != null) {
                missingId = R.id.device_vendor;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.device_vendor);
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
