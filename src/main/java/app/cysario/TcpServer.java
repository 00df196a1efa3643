/*
 * Opens a TCP listener on the loopback interface at a port chosen by the system and passes the
 * server to a background thread. It also holds the DataParser and the client output stream, which
 * is guarded by outputLock.
 */
package app.cysario;

import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public final class TcpServer {
    public static TcpServer instance;
    public final ServerSocket serverSocket;
    public final int port;
    public final DataParser parser;
    public final Object outputLock = new Object();
    public OutputStream outputStream = null;
    public String label = "";

    public TcpServer() {
        try {
            this.serverSocket = new ServerSocket();

            this.serverSocket.setReuseAddress(true);
            // Port 0 asks the system for any free port; the actual number is read back into port.
            this.serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));
            this.port = this.serverSocket.getLocalPort();
            Log.d("TCPServer", "startServer: " + this.port);

            new Thread(new TargetRunnable(12, this)).start();
            this.parser = new DataParser();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Closing the stream and setting it to null happen together under outputLock; a failed close
     * still leaves the field null.
     */
    public final void closeOutputStream() {
        synchronized (this.outputLock) {
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
            } catch (Exception e) {
                // close failures are ignored
            }
            this.outputStream = null;
        }
        Log.d("TCPServer", "closeOutputStream: ");
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
