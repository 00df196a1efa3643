package androidx.fragment.app

import app.cysario.TcpServer

/** Writes device bytes to the tool's TCP client. */
class h_2(val kind: Int, val target: Any) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        val server = target as TcpServer
        synchronized(server.outputLock) {
            server.outputStream?.apply {
                write(data)
                flush()
            }
        }
    }
}
