/*
 * A Runnable whose job is chosen by kind, so one class serves as the bridge server's accept thread
 * and as a posted scroll for the Config screen. Any other kind does nothing.
 */
package app.cysario

import android.util.Log
import android.view.View
import android.widget.ScrollView
import com.obberia.cc.espflasher.ui.dashboard.DashboardFragment

/** Runs the job that kind picks on target: 12 the bridge's accept loop, 9 the Config info scroll. */
class TargetRunnable(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            12 -> (target as TcpServer).let {
                // One client at a time: its output stream receives the device's bytes, what it
                // sends goes to the parser, and at its end the next client is accepted.
                while (!it.serverSocket.isClosed) {
                    try {
                        // Blocks until a client connects; closing the server socket makes this
                        // throw, and the loop then sees isClosed and ends.
                        val client = it.serverSocket.accept()
                        Log.d("TCPServer", "accept: " + client.remoteSocketAddress)
                        // TcpClientWriter writes under this same outputLock, so a write in
                        // progress finishes on the old stream before the new one takes its place.
                        synchronized(it.outputLock) { it.outputStream = client.getOutputStream() }
                        val input = client.getInputStream()
                        val buf = ByteArray(4096)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream; otherwise n may be below 4096, so
                            // only n bytes go to the parser.
                            if (n < 0) break
                            it.parser.receive(buf, n)
                        }
                        it.closeOutputStream()
                        client.close()
                    } catch (e: Exception) {
                        Log.w("TCPServer", "client: $e")
                        it.closeOutputStream()
                    }
                }
            }
            // Nothing happens when the binding is gone or the info text's parent is not a
            // ScrollView.
            9 -> (target as DashboardFragment).let {
                (it.binding?.textInfo?.parent as? ScrollView)?.fullScroll(View.FOCUS_DOWN)
            }
        }
    }
}
