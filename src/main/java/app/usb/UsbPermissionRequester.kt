/*
 * Acts on one entry of HomeFragment.deviceItems once USB permission is settled, toggling its
 * serial connection in the shared HomeFragment.deviceStates map. A successful open disconnects
 * every other device so that the map holds only this one. A failed open stores nothing and reports
 * the connection's status in a dialog.
 */
package app.usb

import android.app.AlertDialog
import android.content.Context
import android.hardware.usb.UsbManager
import app.cysario.SerialConnection
import com.obberia.cc.espflasher.R
import com.obberia.cc.espflasher.ui.home.HomeFragment

class UsbPermissionRequester(val index: Int, val fragment: HomeFragment) {
    /**
     * With granted false nothing happens.
     */
    fun toggleConnection(granted: Boolean) {
        // Handle cases: not selected, open -> close, close -> open
        if (granted) {
            val deviceItem = HomeFragment.deviceItems[index]
            val deviceId = deviceItem.device.deviceId

            // Disconnect this device if it is already open
            if (HomeFragment.deviceStates.containsKey(deviceId)) {
                val connection = HomeFragment.deviceStates[deviceId]
                if (connection != null && connection.connected) {
                    connection.disconnect()

                    HomeFragment.deviceStates.remove(deviceId)
                    return
                }
            }
            val portId = deviceItem.port

            val connection = SerialConnection(deviceId, portId)
            connection.usbManager = fragment.context?.getSystemService(Context.USB_SERVICE) as UsbManager
            connection.connect()

            // Other devices are disconnected only after this one has opened, so a failed attempt
            // leaves the existing connection untouched.
            if (connection.connected) {
                HomeFragment.deviceStates.forEach { (_, connection) ->
                    if (connection.connected) connection.disconnect()
                }
                HomeFragment.deviceStates.clear()
                HomeFragment.deviceStates[deviceId] = connection
            } else {
                // Nothing is stored on failure, so the next click tries connecting again.
                val dialog_error = AlertDialog.Builder(fragment.context)
                    .setTitle(fragment.getString(R.string.connection_failed))
                    .setMessage(connection.status)
                    .setPositiveButton("OK", null)
                    .create()
                dialog_error.show()
            }
        }
    }

}
