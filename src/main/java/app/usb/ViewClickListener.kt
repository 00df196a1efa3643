/*
 * Dispatches view clicks by kind: kind 1 treats target as a DeviceListAdapter and opens or closes
 * the clicked USB device, and kind 0 refreshes a HomeFragment.
 */
package app.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import app.cysario.DeviceListAdapter
import com.obberia.cc.espflasher.MainActivity
import com.obberia.cc.espflasher.ui.home.HomeFragment

class ViewClickListener(kind: Int, target: Any) : View.OnClickListener {
    val kind: Int = kind;
    val target: Any = target;

    override fun onClick(view: View?) {
        // Any kind other than 0 or 1 does nothing.
        when(kind) {
            1 -> (target as DeviceListAdapter).let {
                // The view id is used as the index into deviceItems, so each row's id must equal
                // its position.
                val n = view!!.id
                val frag = it.listener.fragment
                val mainActivity: MainActivity = frag.activity as MainActivity
                val homeFragment = frag
                val targetDevice = HomeFragment.deviceItems[n].device
                val observer = UsbPermissionRequester(n, homeFragment)

                val usbManager = mainActivity.getSystemService(Context.USB_SERVICE) as UsbManager
                // With permission already held the toggle runs at once. Otherwise the requester is
                // parked on permissionCallback, and the system is asked to broadcast
                // usbPermissionAction, limited to this package, when the user answers.
                if (usbManager.hasPermission(targetDevice)) {
                    observer.toggleConnection(true)
                } else {
                    mainActivity.permissionCallback = observer
                    val permissionIntent = PendingIntent.getBroadcast(mainActivity, 0, Intent(mainActivity.usbPermissionAction).also { it.setPackage(mainActivity.getPackageName()) }, PendingIntent.FLAG_MUTABLE)
                    usbManager.requestPermission(targetDevice, permissionIntent)
                }
                // This refresh runs right away, before any permission answer arrives.
                frag.refreshDevices()

            }
            0 -> (target as HomeFragment).let {
        it.refreshDevices()
      }
        }
    }
}
