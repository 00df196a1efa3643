// Stand-in for an ESP chip on the USB port: echoes serial bytes and answers the flashing tool's frames.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Command frame, both ways: 0xC0, body, 0xC0; in the body 0xC0 is sent as DB DC and 0xDB as DB DD.
 * Request body: op, address (4, LE), length (4, LE), data, check. Reply body: op|0x80, status,
 * value (4, LE), data, check. check = 0xEF ^ xor of the body bytes before it.
 * Ops: 1 chip id (value magic, data MAC), 2 flash size, 3 erase all, 4 write, 5 read (length at
 * most 4096), 6 MD5 of a region. Status: 0 ok, 1 bad check, 2 unknown op, 3 out of range, 4 bad length.
 * Bytes outside a well-formed frame are echoed back.
 */
public class EspDevice {
    public static final int MAX_READ = 4096;
    public static volatile EspDevice current;
    private static final List<UsbDevice> plugged = new ArrayList<UsbDevice>();
    private static int serial;

    public final byte[] flash;
    public int chipMagic = 0xE5325303;
    public byte[] mac = {0x24, 0x0a, (byte) 0xc4, 0x12, 0x34, 0x56};
    public volatile int baudRate;
    public volatile boolean dtr, rts, brk;
    /** Request codes of the control transfers received, in order (0x20 line coding, 0x22 lines, 0x23 break). */
    public final List<Integer> controlRequests = Collections.synchronizedList(new ArrayList<Integer>());
    /** Ops of the command frames answered, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
    public UsbDevice usb;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition ready = lock.newCondition();
    private byte[] out = new byte[8192];
    private int outLen;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;

    public EspDevice(int flashSize) {
        flash = new byte[flashSize];
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** Plugs in a new stand-in with 128 KiB of flash as a CDC ACM device 303A:1001; it becomes current. */
    public static EspDevice plugIn(Context ctx, boolean granted) {
        UsbInterface comm = new UsbInterface(0, 0, "comm", 2, 2, 1);
        comm.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, 3, 64, 1)});
        UsbInterface data = new UsbInterface(1, 0, "data", 0x0A, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        EspDevice d = new EspDevice(128 * 1024);
        d.usb = add(ctx, 0x303A, 0x1001, 0xEF, granted, comm, data);
        current = d;
        return d;
    }

    /** Plugs in a device 1234:5678 with one HID interface and no serial interface. */
    public static UsbDevice plugInWithoutSerial(Context ctx) {
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 3, 8, 10)});
        return add(ctx, 0x1234, 0x5678, 0, true, hid);
    }

    /** Removes every device plugged in here; no device is current afterwards. */
    public static void unplug(Context ctx) {
        synchronized (plugged) {
            for (UsbDevice u : plugged) shadowOf(manager(ctx)).removeUsbDevice(u);
            plugged.clear();
        }
        current = null;
    }

    private static UsbManager manager(Context ctx) {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    private static UsbDevice add(Context ctx, int vid, int pid, int cls, boolean granted, UsbInterface... itfs) {
        UsbConfiguration conf = new UsbConfiguration(1, "config", 0x80, 50);
        conf.setInterfaces(itfs);
        synchronized (plugged) {
            serial++;
            UsbDevice u = new UsbDevice.Builder("/dev/bus/usb/001/" + (100 + serial), vid, pid, cls, 0, 0,
                    "Stand-in", "Device " + serial, "1.00", new UsbConfiguration[] {conf}, "SN" + serial,
                    false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String pkg) {
                            return "SN";
                        }
                    });
            shadowOf(manager(ctx)).addOrUpdateUsbDevice(u, granted);
            plugged.add(u);
            return u;
        }
    }

    /** A CDC class request from the host; returns the length accepted. */
    public int control(int requestType, int request, int value, int index, byte[] buf, int off, int len) {
        controlRequests.add(request);
        if (request == 0x20 && buf != null && len >= 7) {
            baudRate = (buf[off] & 255) | (buf[off + 1] & 255) << 8 | (buf[off + 2] & 255) << 16 | (buf[off + 3] & 255) << 24;
        } else if (request == 0x22) {
            dtr = (value & 1) != 0;
            rts = (value & 2) != 0;
        } else if (request == 0x23) {
            brk = value != 0;
        }
        return len;
    }

    /** Bytes the host wrote to the bulk OUT endpoint. */
    public void fromHost(byte[] b, int off, int len) {
        lock.lock();
        try {
            for (int i = off; i < off + len; i++) {
                int c = b[i] & 255;
                if (!inFrame) {
                    if (c == 0xC0) {
                        inFrame = true;
                        frame.reset();
                        frame.write(c);
                    } else {
                        send(new byte[] {(byte) c});
                    }
                    continue;
                }
                frame.write(c);
                if (c == 0xC0 && frame.size() == 2) {
                    send(new byte[] {(byte) 0xC0});
                    frame.reset();
                    frame.write(c);
                } else if (c == 0xC0) {
                    inFrame = false;
                    byte[] raw = frame.toByteArray();
                    byte[] body = unescape(raw);
                    if (body == null || body.length < 10) {
                        send(raw);
                    } else {
                        send(handle(body));
                    }
                } else if (frame.size() > 3 * MAX_READ + 32) {
                    inFrame = false;
                    send(frame.toByteArray());
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Bytes the device sends on its own (e.g. a boot message), as the terminal would see them. */
    public void send(byte[] b) {
        lock.lock();
        try {
            if (outLen + b.length > out.length) out = Arrays.copyOf(out, Math.max(out.length * 2, outLen + b.length));
            System.arraycopy(b, 0, out, outLen, b.length);
            outLen += b.length;
            ready.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Reads the device's pending bytes for the bulk IN endpoint; -1 when none came within timeoutMs (0 waits forever). */
    public int toHost(byte[] b, int off, int len, int timeoutMs) {
        lock.lock();
        try {
            long left = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (outLen == 0) {
                if (timeoutMs <= 0) {
                    ready.await();
                } else if (left <= 0) {
                    return -1;
                } else {
                    left = ready.awaitNanos(left);
                }
            }
            int n = Math.min(len, outLen);
            System.arraycopy(out, 0, b, off, n);
            System.arraycopy(out, n, out, 0, outLen - n);
            outLen -= n;
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            lock.unlock();
        }
    }

    private byte[] handle(byte[] body) {
        int op = body[0] & 255;
        int addr = le(body, 1);
        int len = le(body, 5);
        byte[] data = Arrays.copyOfRange(body, 9, body.length - 1);
        commands.add(op);
        int check = 0xEF;
        for (int i = 0; i < body.length - 1; i++) check ^= body[i] & 255;
        if (check != (body[body.length - 1] & 255)) return reply(op, 1, 0, null);
        boolean inRange = addr >= 0 && len >= 0 && (long) addr + len <= flash.length;
        try {
            switch (op) {
                case 1:
                    return reply(op, 0, chipMagic, mac);
                case 2:
                    return reply(op, 0, flash.length, null);
                case 3:
                    Arrays.fill(flash, (byte) 0xFF);
                    return reply(op, 0, flash.length, null);
                case 4:
                    if (len != data.length) return reply(op, 4, 0, null);
                    if (!inRange) return reply(op, 3, 0, null);
                    System.arraycopy(data, 0, flash, addr, len);
                    return reply(op, 0, len, null);
                case 5:
                    if (len > MAX_READ) return reply(op, 4, 0, null);
                    if (!inRange) return reply(op, 3, 0, null);
                    return reply(op, 0, len, Arrays.copyOfRange(flash, addr, addr + len));
                case 6:
                    if (!inRange) return reply(op, 3, 0, null);
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.update(flash, addr, len);
                    return reply(op, 0, len, md5.digest());
                default:
                    return reply(op, 2, 0, null);
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int le(byte[] b, int i) {
        return (b[i] & 255) | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | (b[i + 3] & 255) << 24;
    }

    private static byte[] reply(int op, int status, int value, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(op | 0x80);
        body.write(status);
        for (int i = 0; i < 4; i++) body.write(value >> (8 * i));
        if (data != null) body.write(data, 0, data.length);
        int check = 0xEF;
        for (byte x : body.toByteArray()) check ^= x & 255;
        body.write(check);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xC0);
        for (byte x : body.toByteArray()) {
            if (x == (byte) 0xC0) {
                f.write(0xDB);
                f.write(0xDC);
            } else if (x == (byte) 0xDB) {
                f.write(0xDB);
                f.write(0xDD);
            } else {
                f.write(x);
            }
        }
        f.write(0xC0);
        return f.toByteArray();
    }

    /** The body between the two 0xC0 of raw, or null on a bad escape. */
    private static byte[] unescape(byte[] raw) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 1; i < raw.length - 1; i++) {
            int c = raw[i] & 255;
            if (c == 0xDB) {
                int n = ++i < raw.length - 1 ? raw[i] & 255 : -1;
                if (n == 0xDC) b.write(0xC0);
                else if (n == 0xDD) b.write(0xDB);
                else return null;
            } else {
                b.write(c);
            }
        }
        return b.toByteArray();
    }
}
