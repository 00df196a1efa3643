/*
 * Android fragment that shows attached USB devices in a list. The view is inflated in
 * `onCreateView`. Each `onResume` marks this screen as current and rebuilds the list:
 * `refreshDevices` probes every device with the usb-serial prober, refills the shared companion
 * list handed to the adapter, and prunes stale connection states. The binding is cleared in
 * `onDestroyView`.
 */
package com.obberia.cc.espflasher.ui.home

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obberia.cc.espflasher.MainActivity
import com.obberia.cc.espflasher.R
import com.hoho.android.usbserial.driver.UsbSerialProber
import databinding.FragmentHomeBinding
import app.cysario.DeviceListAdapter
import app.cysario.SerialConnection
import app.cysario.UsbDeviceInfo
import app.usb.DeviceActionListener
import app.usb.ViewClickListener

class HomeFragment : Fragment() {

    private var binding: FragmentHomeBinding? = null

    private lateinit var deviceAdapter: DeviceListAdapter

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance. It is refilled in place and
         * the adapter is then notified.
         */
        @JvmField val deviceItems = ArrayList<UsbDeviceInfo>()
        /**
         * Keyed by UsbManager device id and kept across fragment recreation, so connection flags
         * outlive the view.
         */
        @JvmField val deviceStates = hashMapOf<Int, SerialConnection>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentHomeBinding.inflate(inflater, container, false)

        binding!!.textView.text = requireContext().getString(R.string.no_devices_found)

        deviceAdapter = DeviceListAdapter(deviceItems, DeviceActionListener(this))
        binding!!.recyclerView.adapter = deviceAdapter

        binding!!.button.setOnClickListener(ViewClickListener(0, this))

        return binding!!.root
    }

    // Lists every attached USB device, one entry per serial port when a driver is found.
    fun refreshDevices() {
        // Clearing first stops repeated refreshes from adding duplicate rows.
        deviceItems.clear()
        val usbManager = requireActivity().getSystemService(Context.USB_SERVICE) as UsbManager
        val prober = UsbSerialProber.getDefaultProber()

        val connectedDeviceIds = mutableSetOf<Int>()

        for (device in usbManager.deviceList.values) {
            val deviceId = device.deviceId
            connectedDeviceIds.add(deviceId)

            // The connection flag is carried over from the stored state. Ids with no stored state
            // default to false.
            val isConnected = deviceStates[deviceId]?.connected ?: false

            val driver = prober.probeDevice(device)
            if (driver != null) {
                // Each port gets its own row. A two-port driver gives rows with port indices 0 and
                // 1 that share the same device and driver.
                for (portIndex in driver.ports.indices) {
                    deviceItems.add(UsbDeviceInfo(device, portIndex, driver, isConnected))
                }
            } else {
                // Devices with no matching driver are still listed, as port 0 with a null driver.
                deviceItems.add(UsbDeviceInfo(device, 0, null, isConnected))
            }
        }

        // Forget the state of devices that are no longer attached.
        deviceStates.entries.removeAll { !connectedDeviceIds.contains(it.key) }

        deviceAdapter.notifyDataSetChanged()
        // The "no devices" text shows only when the list is empty.
        binding!!.textView.visibility = if (deviceItems.isEmpty()) View.VISIBLE else View.INVISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // `refreshDevices` dereferences `binding` with `!!`, so it must run only while the view
        // exists.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        MainActivity.currentFragment = 0
        // The device list is rebuilt every time the fragment returns to the foreground.
        refreshDevices()
    }
}
