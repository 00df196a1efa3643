/*
 * Drives the app under Robolectric the way a user would, and gives tests access to the shared
 * state the app keeps in static fields. resetProcessState undoes that state between tests. start
 * and startConnected build MainActivity and drain the main looper. waitUntil alternates fake
 * looper time with real sleeps, so work running on other threads can make progress. firstRow
 * forces a layout so that device rows exist before a click.
 */
package com.obberia.cc.espflasher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.cysario.SerialConnection;

import com.obberia.cc.espflasher.ui.home.HomeFragment;
import com.obberia.cc.espflasher.ui.notifications.NotificationsFragment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.EspDevice;

/** Starts the app as a user opens it and waits for what its threads hand back. */
final class AppTestSupport {
    /** Clears the state that the app keeps for the whole process, so each test starts fresh. */
    static void resetProcessState() {
        // Open connections are closed before the maps are cleared, so no connection from an
        // earlier test keeps running once nothing can reach it.
        for (SerialConnection connection : HomeFragment.deviceStates.values()) {
            if (connection.connected) connection.disconnect();
        }
        HomeFragment.deviceStates.clear();
        HomeFragment.deviceItems.clear();
        MainActivity.Companion.setToolReady(false);
        MainActivity.Companion.getFileInfoList().clear();
        // BridgeTest relies on mode 2 to route device bytes into the Monitor backlog, so each test
        // starts in that mode.
        MainActivity.dataMode = 2;
        EspDevice.unplug(RuntimeEnvironment.getApplication());
        try {
            // FileProvider caches its roots for the process, but each test has its own files folder.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // This is the same lock the tests take when they add to the backlog, because device data
        // is added to it from another thread.
        synchronized (NotificationsFragment.lock) {
            NotificationsFragment.messageBacklog.clear();
            NotificationsFragment.receivedBytes = 0;
            NotificationsFragment.activeInstance = null;
        }
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and connects the first device on Home. */
    static MainActivity startConnected() {
        MainActivity activity = start();
        clickConnect(activity);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void openTab(MainActivity activity, int id) {
        activity.binding.navView.setSelectedItemId(id);
        idle();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline uses real time, not the looper's fake clock, because the awaited work runs
        // on other threads.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Each pass advances the fake clock by 20 ms to run delayed main-thread work, then
            // sleeps 20 ms of real time so other threads can catch up.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first device row, laid out; its Connect button is its last child (the adapter gives it the row's index as id). */
    static ViewGroup firstRow(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_devices);
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out by hand; 1000 by 1000 leaves room for the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return (ViewGroup) list.getChildAt(0);
    }

    static void clickConnect(MainActivity activity) {
        clickConnect(firstRow(activity));
    }

    static void clickConnect(ViewGroup row) {
        row.getChildAt(row.getChildCount() - 1).performClick();
        idle();
    }

    private AppTestSupport() {
    }
}
