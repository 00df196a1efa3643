/*
 * Runs on a worker thread that the Config buttons start. It builds the esp32tool arguments and
 * points the tool at the local TCP bridge. It runs the tool through RootDir.runShell with the
 * chosen resets around it, then posts the output and the re-enabled controls back to the UI
 * thread.
 */
package dashboard

import android.graphics.Color
import app.collections.Checks
import app.cysario.ExecutionResult
import app.cysario.RootDir
import app.cysario.SerialConnection
import com.obberia.cc.espflasher.MainActivity
import com.obberia.cc.espflasher.R
import com.obberia.cc.espflasher.ui.dashboard.DashboardFragment
import model.DeviceEntry
import java.io.File

/** Runs one esp32tool command (0 scan, 3 erase, 4 flash, 5 read) through the TCP bridge. */
class ToolCommandRunner(val connection: SerialConnection, val list: List<DeviceEntry>, val fragment: DashboardFragment, val kind: Int) : Runnable {
    override fun run() {
        val server = Checks.getOrRunInstance()
        val readFile = File(RootDir.root, "flash_read.bin")
        val args = mutableListOf(
            "--port", "socket://127.0.0.1:${server.port}", "--baud", MainActivity.baudRate,
            "--before", MainActivity.resetBefore, "--after", MainActivity.resetAfter
        )
        when (kind) {
            0 -> args += "chip_id"
            3 -> args += "erase_flash"
            5 -> args += listOf("read_flash", "0", "ALL", readFile.path)
            else -> {
                args += listOf(
                    "write_flash", "--flash_mode", MainActivity.flashMode,
                    "--flash_freq", MainActivity.flashFreq, "--flash_size", MainActivity.flashSize
                )
                // Each file adds an address and name pair in list order, with the address given as
                // bare hex, so "1000" becomes "0x1000".
                for (entry in list) {
                    args += listOf("0x${entry.address}", entry.name)
                }
            }
        }
        // While the tool runs, the device's bytes go to its TCP client instead of the terminal.
        MainActivity.dataMode = 1
        val result = try {
            // The boot toggle happens only for default_reset, before the tool starts.
            if (MainActivity.resetBefore == "default_reset") connection.toggleBoot()
            RootDir.runShell("./esp32tool", args)
        } catch (e: Exception) {
            // A failure becomes a result carrying the exception text, so the UI step below still
            // runs and shows it.
            ExecutionResult(null, "", "$e\n")
        } finally {
            if (MainActivity.resetAfter == "hard_reset") connection.hardReset()
            MainActivity.dataMode = 2
        }
        // If the fragment has lost its activity or view by now, the output is not shown.
        fragment.activity?.runOnUiThread {
            val info = fragment.binding?.textInfo ?: return@runOnUiThread
            fragment.appendColoredText(info, result.stdout, fragment.requireContext().getColor(R.color.green))
            // stdout is shown in green; stderr is added in red only when it has text.
            if (result.stderr.isNotEmpty()) fragment.appendColoredText(info, result.stderr, Color.RED)
            fragment.setControlsEnabled(true)
        }
    }
}
