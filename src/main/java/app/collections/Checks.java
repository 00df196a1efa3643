/*
 * Static helpers called from Java: Kotlin-style null and equality checks, a close that keeps the
 * failure already in flight, the process-wide bridge server, and the path that moves Monitor
 * terminal data from the shared backlog onto the screen. Producers add TerminalData to
 * NotificationsFragment.messageBacklog while holding NotificationsFragment.lock, then call
 * notifyBacklogChanged. That method posts notifyTerminalVisible to the active fragment's handler.
 * notifyTerminalVisible takes the lock only to copy and empty the backlog, then formats and
 * appends the entries outside it.
 */
package app.collections;

import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import app.cysario.TcpServer;
import app.cysario.TerminalData;

import com.obberia.cc.espflasher.R;
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import terminal.TerminalViewModel;

public abstract class Checks {

    public static void checkNotNullParameter(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkParameterIsNotNull(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal and a null never equals a non-null; otherwise the first value's
        // equals decides.
        return first == null ? second == null : first.equals(second);
    }

    /** Closes the resource; a close failure is added to the exception that is already leaving. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) return;
        // With no exception in flight, a close failure reaches the caller unchanged.
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // Any Throwable from close, even an Error, is attached to cause and swallowed, so
            // cause stays the one thrown.
            cause.addSuppressed(closeError);
        }
    }

    /** The one bridge server of the process, started on first use. */
    public static synchronized TcpServer getOrRunInstance() {
        // The method is synchronized on the class, so concurrent first calls through here create
        // only one TcpServer.
        if (TcpServer.instance == null) {
            TcpServer.instance = new TcpServer();
        }
        return TcpServer.instance;
    }

    public static void sendData(byte[] data, Function1 writer) {
        // The writer picks the destination; a TcpClientWriter sends the bytes to the bridge's
        // current client, or drops them when none is connected.
        writer.invoke(data);
    }

    /** Called under NotificationsFragment.lock after the backlog grew. */
    public static void notifyBacklogChanged() {
        // With no active fragment or no handler nothing is posted, and the entries wait in the
        // backlog until a later drain.
        NotificationsFragment fragment = NotificationsFragment.activeInstance;
        if (fragment != null && fragment.handler != null) {
            fragment.handler.post(Checks::notifyTerminalVisible);
        }
    }

    /** Moves the backlog into the active terminal, formatted by its options. */
    public static void notifyTerminalVisible() {
        List<TerminalData> entries;
        NotificationsFragment fragment;
        synchronized (NotificationsFragment.lock) {
            fragment = NotificationsFragment.activeInstance;
            if (fragment == null || fragment.binding == null) return;
            // Copying and clearing inside the lock means entries added meanwhile wait for the next
            // post, and none is shown twice or lost.
            entries = new ArrayList<TerminalData>(NotificationsFragment.messageBacklog);
            NotificationsFragment.messageBacklog.clear();
        }
        // The format is read once per drain, so every entry in this batch uses the same setting.
        boolean hex = fragment.binding.formatGroup.getCheckedRadioButtonId() == R.id.radio_hex;
        for (TerminalData entry : entries) {
            StringBuilder text = new StringBuilder();
            if (fragment.newlineEnabled && fragment.timestampEnabled) {
                // A timestamp is written only when newlines are on as well.
                text.append(entry.time).append(' ');
            }
            if (hex) {
                for (int i = 0; i < entry.data.length; i++) {
                    // Each byte prints as two upper-case hex digits with spaces between, and a
                    // negative byte prints unsigned, so {0x41, -1} gives "41 FF".
                    text.append(i == 0 ? "" : " ").append(String.format("%02X", entry.data[i]));
                }
            } else {
                text.append(new String(entry.data, StandardCharsets.UTF_8));
            }
            if (fragment.newlineEnabled) {
                text.append('\n');
            }
            // Type 0 is drawn green and any other type blue; bytes echoed by the Monitor's send
            // button use type 1.
            int color = fragment.requireContext().getColor(entry.type == 0 ? R.color.green : R.color.blue);
            fragment.appendColored(text.toString(), color);
        }
        // LiveData.setValue throws when called off the main thread, so this method must run there.
        new ViewModelProvider(fragment).get(TerminalViewModel.class).terminalOutput.setValue(fragment.terminalText);
        // The scroll is posted so it runs after the new text is laid out; binding is checked again
        // because the view may be gone by then.
        fragment.binding.scrollView.post(() -> {
            if (fragment.binding != null) fragment.binding.scrollView.fullScroll(View.FOCUS_DOWN);
        });
    }
}
