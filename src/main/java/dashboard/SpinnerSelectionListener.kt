/*
 * Reacts to spinner choices, with kind telling which screen the target is. For Config it copies
 * the chosen text into the matching MainActivity flash or reset option and saves the spinner's
 * position. For Monitor it passes the position to applyBaudRate.
 */
package dashboard

import android.view.View
import android.widget.AdapterView
import com.obberia.cc.espflasher.MainActivity
import com.obberia.cc.espflasher.R
import com.obberia.cc.espflasher.ui.dashboard.DashboardFragment
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment

/** The spinners' choice: 2 Config's flash options, 3 Monitor's baud rate. */
class SpinnerSelectionListener(val kind: Int, val target: Any) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        when (kind) {
            2 -> (target as DashboardFragment).let {
                // Each spinner saves its position under its own key and sets its option.
                val value = parent.getItemAtPosition(position).toString()
                // Any spinner id not matched above is treated as the after-reset spinner.
                val key = when (parent.id) {
                    R.id.spinner_mode -> R.string._mode.also { MainActivity.flashMode = value }
                    R.id.spinner_freq -> R.string._freq.also { MainActivity.flashFreq = value }
                    R.id.spinner_size -> R.string._size.also { MainActivity.flashSize = value }
                    R.id.spinner_before -> R.string._before.also { MainActivity.resetBefore = value }
                    else -> R.string._after.also { MainActivity.resetAfter = value }
                }
                val mainActivity = it.activity as MainActivity
                // The position, not the text, is saved under the string resource's value, so
                // restoring means selecting that index; apply writes in the background.
                mainActivity.sharedPreferences.edit().putInt(it.getString(key), position).apply()
            }
            3 -> (target as NotificationsFragment).applyBaudRate(position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
