/*
 * One listener class serves all Config buttons, with kind choosing the action. Add and Clear act
 * on the file list alone. Every other kind first needs a connected device from
 * HomeFragment.deviceStates. Flash then goes through startFlashing, and the rest run a
 * ToolCommandRunner on a new thread.
 */
package dashboard

import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.core.content.edit
import com.obberia.cc.espflasher.FileChooseActivity
import com.obberia.cc.espflasher.MainActivity
import com.obberia.cc.espflasher.R
import com.obberia.cc.espflasher.ui.dashboard.DashboardFragment
import com.obberia.cc.espflasher.ui.home.HomeFragment

/** Config's buttons: 0 Scan, 1 Add, 2 Clear, 3 Erase, 4 Flash, 5 Read. */
class ButtonClickListener(val fragment: DashboardFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            1 -> fragment.startActivity(Intent(fragment.requireContext(), FileChooseActivity::class.java))
            2 -> {
                // The in-memory list and its saved JSON are cleared together, so a restart does
                // not bring the files back.
                MainActivity.fileInfoList.clear()
                (fragment.activity as MainActivity).sharedPreferences.edit { remove("file_info_list_json") }
                fragment.refreshInfo()
            }
            else -> {
                // The first entry whose connected flag is set is used.
                val connection = HomeFragment.deviceStates.values.firstOrNull { it.connected }
                if (connection == null) {
                    fragment.appendColoredText(fragment.binding!!.textInfo, fragment.getString(R.string.no_device_connected) + "\n", Color.RED)
                } else if (kind == 4) {
                    fragment.startFlashing(MainActivity.fileInfoList, connection)
                } else {
                    // Controls are disabled before the thread starts; ToolCommandRunner turns them
                    // back on from the UI thread when the command ends.
                    fragment.setControlsEnabled(false)
                    Thread(ToolCommandRunner(connection, MainActivity.fileInfoList, fragment, kind)).start()
                }
            }
        }
    }
}
