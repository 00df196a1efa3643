/*
 * Kind 0 turns the input box into bytes and writes them to the device when the first entry in
 * HomeFragment.deviceStates is connected. It can also echo them into the terminal backlog. Kind 1
 * calls applyBaudRate with 8.
 */
package terminal

import android.view.View
import app.collections.Checks
import app.cysario.TerminalData
import com.obberia.cc.espflasher.R
import com.obberia.cc.espflasher.ui.home.HomeFragment
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Monitor's buttons: 0 sends the input to the open port, 1 applies the custom baud rate. */
class ButtonClickListener(val fragment: NotificationsFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val binding = fragment.binding ?: return
                val input = binding.inputText.text.toString()
                // In HEX format the input is bytes written as hex pairs, e.g. "41 42".
                val data = if (binding.formatGroup.checkedRadioButtonId == R.id.radio_hex) {
                    // Tokens are split on single spaces, tokens that are not hex are dropped, and
                    // each value keeps its low 8 bits, so "41 zz 1FF" gives 0x41, 0xFF.
                    input.split(' ').mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
                } else {
                    // Kotlin's toByteArray encodes the text as UTF-8.
                    input.toByteArray()
                }
                val connection = HomeFragment.deviceStates.values.firstOrNull()
                // Only the first entry is checked; if it is not connected or has no port nothing
                // is written, but the echo below still happens.
                if (connection != null && connection.connected) {
                    connection.port?.write(data, connection.readTimeoutMs)
                }
                if (binding.sendCheck.isChecked) {
                    // Times look like 09:05:03.042.
                    val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(Date())
                    // notifyBacklogChanged expects the lock to be held, so the add and the call
                    // share one block.
                    synchronized(NotificationsFragment.lock) {
                        NotificationsFragment.messageBacklog.add(TerminalData(time, data, 1))
                        Checks.notifyBacklogChanged()
                    }
                }
                if (binding.clearCheck.isChecked) binding.inputText.setText("")
            }
            1 -> fragment.applyBaudRate(8)
        }
    }
}
