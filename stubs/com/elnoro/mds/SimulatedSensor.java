/*
 * Part of the stand-in for the sensors' MDS library (see Mds.java): the state of one simulated
 * Elnoro sensor, a device that is not rebuilt here. A sensor is a device that the host's Bluetooth
 * adapter knows at its address by a name that ends in the sensor's serial. The defaults make a
 * healthy sensor; a test may change them for an error path.
 */
package com.elnoro.mds;

import android.bluetooth.BluetoothAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimulatedSensor {
    private static final Pattern TRAILING_SERIAL = Pattern.compile("(\\d+)$");
    private static final Map<String, SimulatedSensor> sSensors = new ConcurrentHashMap<>();

    public final String serial;
    public volatile String sw = "2.0.0";
    public volatile String appName = "MdsConnTesterApp";
    public volatile String appVersion = "1.0.0";
    public volatile int batteryLevel = 80;
    /** The number of the notification in each stream that is lost on the air; 0 loses none. */
    public volatile long lostNotification;
    /** Start of the sensor's running-time clock, which stamps its notifications. */
    private final long mBootNanos = System.nanoTime();

    private SimulatedSensor(String serial) {
        this.serial = serial;
    }

    /**
     * The sensor at this Bluetooth address, or null when the host's adapter knows no device there
     * whose name ends in a serial. The same sensor is kept while its device keeps that serial.
     */
    public static SimulatedSensor at(String address) {
        String name;
        try {
            name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
        } catch (IllegalArgumentException e) {
            return null;
        }
        Matcher matcher = TRAILING_SERIAL.matcher(name == null ? "" : name);
        if (!matcher.find()) {
            return null;
        }
        String serial = matcher.group(1);
        return sSensors.compute(address.toUpperCase(),
                (key, sensor) -> sensor != null && sensor.serial.equals(serial) ? sensor : new SimulatedSensor(serial));
    }

    double uptimeMillis() {
        return (System.nanoTime() - mBootNanos) / 1e6;
    }
}
