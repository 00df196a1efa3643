/*
 * Stores the raw view id of the checked button, the value that Checks and the send button compare
 * with R.id.radio_hex.
 */
package terminal

import android.widget.RadioGroup
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment

/** Saves the chosen format (the checked button's id) for the next start. */
class FormatChangeListener(val fragment: NotificationsFragment) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        fragment.preferences.edit().putInt("terminal_check_format", checkedId).apply()
    }
}
