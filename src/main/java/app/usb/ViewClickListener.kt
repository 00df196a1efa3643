package app.usb

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.text.method.PasswordTransformationMethod
import android.view.View
import app.cysario.DeviceListAdapter
import com.obberia.cc.espflasher.MainActivity
import com.obberia.cc.espflasher.ui.home.HomeFragment
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.c_2
import com.google.android.material.textfield.i_2
import com.google.android.material.textfield.q_2

/**
 * kind picks the branch and fixes the type target must have. A mismatched pair throws
 * ClassCastException on the first click.
 */
class ViewClickListener(kind: Int, target: Any) : View.OnClickListener {
    val kind: Int = kind;
    val target: Any = target;

    override fun onClick(view: View?) {
        when(kind) {
            3 -> (target as (c_2)).let {
        val editText = it.i

        if (editText != null) {
          val text = editText.text
          if (text != null) text.clear()

          it.q();
        }
      }
            4 -> (target as i_2).let {
        it.u()
      }
            2 -> (target as MaterialDatePicker<*>).let {
        it.L0.setEnabled(it.V().c())
        it.J0.toggle()
        // Flips between 0 and 1; any value other than 1 becomes 1.
        it.y0 = when (it.y0) {
                1 -> 0
                else -> 1
            }
        it.Z(it.J0)
        it.Y()
      }
            1 -> (target as DeviceListAdapter).let {
                // The clicked view's id is used as the index into HomeFragment.deviceItems, so ids
                // must equal list positions.
                val n = view!!.id
                val frag = it.listener.fragment
                val mainActivity: MainActivity = frag.activity as MainActivity
                val homeFragment = frag
                val targetDevice = HomeFragment.deviceItems[n].device
                val observer = UsbPermissionRequester(n, homeFragment)

                val usbManager = mainActivity.getSystemService("usb") as UsbManager
                // If permission is already granted, the connection toggles at once. Otherwise the
                // requester is stored on the activity and a permission broadcast is requested.
                if (usbManager.hasPermission(targetDevice)) {
                    observer.toggleConnection(true)
                } else {
                    mainActivity.permissionRequester = observer
                    // The broadcast is limited to this app's package. FLAG_MUTABLE lets the system
                    // add the grant result extras.
                    val permissionIntent = PendingIntent.getBroadcast(mainActivity, 0, Intent(mainActivity.usbPermissionAction).also { it.setPackage(mainActivity.getPackageName()) }, PendingIntent.FLAG_MUTABLE)
                    usbManager.requestPermission(targetDevice, permissionIntent)
                }
                // This runs in both branches, before any permission reply has arrived.
                frag.refreshDevices()

            }
            0 -> (target as HomeFragment).let {
        val devices = HomeFragment.deviceItems

        it.refreshDevices()
      }
        else -> (target as q_2).let {
        if (it.f != null) {
          val currentSelection: Int = it.f.selectionEnd
          it.f.transformationMethod =
            if (it.f != null && it.f.transformationMethod is PasswordTransformationMethod) (
              // Show password
              null
              ) else (
              // Hide password
              PasswordTransformationMethod.getInstance()
              )
          // Put the cursor back where it was before the transformation changed; a negative value
          // means there was none.
          if (currentSelection >= 0) it.f.setSelection(currentSelection);
          it.q();
        }
      }
        }
    }
}
