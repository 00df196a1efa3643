/*
 * Under outputLock, the lock the accept loop holds while swapping streams, each chunk is written
 * and flushed; with no client connected it is dropped.
 */
package app.cysario

/** Writes device bytes to the tool's TCP client. */
class TcpClientWriter(val server: TcpServer) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        synchronized(server.outputLock) {
            server.outputStream?.apply {
                write(data)
                flush()
            }
        }
    }
}
