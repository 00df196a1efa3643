// Stand-in for the USB serial library's reader thread: hands each read of a port to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) throw new IllegalStateException("already started");
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buf = new byte[16384];
        while (running) {
            try {
                // This polls with a fixed 100 ms timeout, whereas the library's default read
                // timeout is 0, which blocks.
                int n = port.read(buf, 100);
                Listener l = listener;
                if (n > 0 && running && l != null) l.onNewData(Arrays.copyOf(buf, n));
            } catch (IOException e) {
                running = false;
                Listener l = listener;
                if (l != null) l.onRunError(e);
            }
        }
    }
}
