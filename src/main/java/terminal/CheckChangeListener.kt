/*
 * Each Monitor check box saves its new state to the fragment's preferences under a key chosen by
 * kind. Timestamp and newline also set the fragment flags that Checks reads when formatting.
 */
package terminal

import android.widget.CompoundButton
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment

/** Monitor's boxes: 0 timestamp, 1 newline, 2 send, 3 clear; each saved under its key. */
class CheckChangeListener(val kind: Int, val fragment: NotificationsFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        val key = when (kind) {
            0 -> "terminal_check_timestamp".also { fragment.timestampEnabled = isChecked }
            1 -> "terminal_check_newline".also {
                fragment.newlineEnabled = isChecked
                // Timestamps stay off while newlines are off.
                fragment.binding?.timestampCheck?.apply {
                    isEnabled = isChecked
                    if (!isChecked) this.isChecked = false
                }
            }
            2 -> "terminal_check_send"
            else -> "terminal_check_clear"
        }
        // The key picked above is saved with apply, which writes in the background.
        fragment.preferences.edit().putBoolean(key, isChecked).apply()
    }
}
