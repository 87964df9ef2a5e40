package com.elnoro.test.connectivitytester;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/** Test helper: simulated sensors on the host's Bluetooth adapter, and waits that idle the main looper. */
final class Bench {
    /** Each sensor gets an address and serial of its own, as the stand-in's connections outlive a test. */
    private static int sNext = 1;

    private Bench() {
    }

    /** A sensor known to the host's adapter, listed as the scan hands it on (ble_address filled in). */
    static SensorInfo sensor() {
        int n = sNext++;
        String mac = String.format("00:11:22:33:%02X:%02X", n / 256, n % 256);
        SensorInfo sensor = new SensorInfo(String.format("1827%08d", n));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName("Elnoro " + sensor.serialPostfix);
        sensor.ble_address = mac;
        return sensor;
    }

    /** One round of advertisements from these addresses to every running LE scan. */
    static void advertise(String... macs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                for (String mac : macs) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(mac),
                            ScanRecord.parseFromBytes(new byte[0]), -50, SystemClock.elapsedRealtimeNanos()));
                }
            }
        } catch (ConcurrentModificationException e) {
            // A scan stopped meanwhile; the next round sees the scans as they are.
        }
    }

    /** Idles the main looper until done holds; fails after the given seconds. */
    static void waitUntil(BooleanSupplier done, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + seconds + " s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the step as MainActivity does: context, sensors and Mds from setCurrentTest. */
    static CompletableFuture<TestBase.TestResult> start(MainActivity activity, TestBase step, SensorInfo... sensors) {
        MainActivity.sAppSettings.sensors_to_use.clear();
        Collections.addAll(MainActivity.sAppSettings.sensors_to_use, sensors);
        activity.setCurrentTest(step);
        CompletableFuture<TestBase.TestResult> result = new CompletableFuture<>();
        step.run(result::complete);
        return result;
    }

    static TestBase.TestResult result(CompletableFuture<TestBase.TestResult> result, long seconds) throws InterruptedException {
        waitUntil(result::isDone, seconds);
        return result.getNow(null);
    }

    /** The last message that the given tag logged starting with prefix, without the prefix; or null. */
    static String logged(String tag, String prefix) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length());
            }
        }
        return found;
    }
}
