/*
 * Clears the active fragment's terminalText and sets it on the view again; with no active fragment
 * nothing happens, and with no view the text is still cleared.
 */
package terminal

import android.view.View
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment

/** Empties the terminal that is showing. */
class ClearTerminalListener : View.OnClickListener {
    override fun onClick(view: View?) {
        val fragment = NotificationsFragment.activeInstance ?: return
        fragment.terminalText.clear()
        fragment.binding?.textNotifications?.text = fragment.terminalText
    }
}
