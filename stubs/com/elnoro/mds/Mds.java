/*
 * Stand-in for the sensors' MDS library and the Elnoro sensors behind it: devices, and a library
 * that no registry here serves, so they are not rebuilt. Written from this app's callers. Every
 * instance shares one set of connections, and every callback arrives on the stand-in's own thread.
 * Each answer is computed from the state of the sensor asked (see SimulatedSensor).
 */
package com.elnoro.mds;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Mds {
    /** What suunto://MDS/Whiteboard/MdsVersion answers. */
    public static final String VERSION = "1.0.0";
    /**
     * System property: the longest time, in ms, that a sensor told to DisconnectForAWhile stays
     * away. Unset, it stays away for the seconds it is told.
     */
    public static final String MAX_AWAY_MILLIS_PROPERTY = "com.elnoro.mds.maxAwayMillis";

    private static final String SCHEME = "suunto://";
    /** A sensor sends 13 notifications a second. */
    private static final double NOTIFICATION_INTERVAL_MS = 1000.0 / 13;

    private static final ScheduledExecutorService sThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "mds-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    /** Connections by upper-case address; used only on sThread. */
    private static final Map<String, Connection> sConnections = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Mds build(Context context) {
            return new Mds();
        }
    }

    /** onConnect and onConnectionComplete for a sensor, onError where no sensor answers. */
    public void connect(String address, MdsConnectionListener listener) {
        SimulatedSensor sensor = SimulatedSensor.at(address);
        sThread.execute(() -> {
            if (sensor == null) {
                listener.onError(new MdsException("No sensor answers at " + address));
                return;
            }
            Connection connection = sConnections.get(address.toUpperCase());
            if (connection == null || connection.sensor != sensor) {
                connection = new Connection(address, sensor);
                sConnections.put(address.toUpperCase(), connection);
            }
            connection.listener = listener;
            connection.comeUp();
        });
    }

    /** Drops the connection; does nothing for an address that isn't connected. */
    public void disconnect(String address) {
        sThread.execute(() -> {
            Connection connection = sConnections.remove(address.toUpperCase());
            if (connection != null) {
                connection.drop();
            }
        });
    }

    public void get(String uri, String contract, MdsResponseListener listener) {
        sThread.execute(() -> {
            try {
                if (uri.equals(SCHEME + "MDS/Whiteboard/MdsVersion")) {
                    listener.onSuccess(content(VERSION), new MdsHeader());
                    return;
                }
                Connection connection = connectedTo(uri);
                if (connection == null) {
                    listener.onError(new MdsException("404 Not Found: " + uri));
                    return;
                }
                SimulatedSensor sensor = connection.sensor;
                String path = pathOf(uri);
                if (path.equals("Info")) {
                    listener.onSuccess(content(new JSONObject().put("serial", sensor.serial).put("sw", sensor.sw)), new MdsHeader());
                } else if (path.equals("Info/App")) {
                    listener.onSuccess(content(new JSONObject().put("name", sensor.appName).put("version", sensor.appVersion)), new MdsHeader());
                } else if (path.equals("System/Energy/Level")) {
                    listener.onSuccess(content(sensor.batteryLevel), new MdsHeader());
                } else {
                    listener.onError(new MdsException("404 Not Found: " + uri));
                }
            } catch (JSONException e) {
                listener.onError(new MdsException("500 " + e.getMessage()));
            }
        });
    }

    /**
     * Test/DisconnectForAWhile, with {"config":{"Timeout":N}}: onSuccess, then the sensor drops and
     * comes back by itself after N seconds, on the same connection listener.
     */
    public void put(String uri, String contract, MdsResponseListener listener) {
        sThread.execute(() -> {
            Connection connection = connectedTo(uri);
            if (connection == null || !pathOf(uri).equals("Test/DisconnectForAWhile")) {
                listener.onError(new MdsException("404 Not Found: " + uri));
                return;
            }
            long awayMillis;
            try {
                awayMillis = new JSONObject(contract).getJSONObject("config").getInt("Timeout") * 1000L;
            } catch (JSONException e) {
                listener.onError(new MdsException("400 Bad Request: " + e.getMessage()));
                return;
            }
            listener.onSuccess("{}", new MdsHeader());
            connection.goAway(Math.min(awayMillis, Long.getLong(MAX_AWAY_MILLIS_PROPERTY, Long.MAX_VALUE)));
        });
    }

    /**
     * suunto://MDS/EventListener with {"Uri": "<serial>/Meas/IMU9/<rate>"} or ".../Meas/Acc/<rate>":
     * the connected sensor sends {"Body":{"Timestamp":<ms>}} 13 times a second.
     */
    public MdsSubscription subscribe(String uri, String contract, MdsNotificationListener listener) {
        MdsSubscription subscription = new MdsSubscription();
        sThread.execute(() -> {
            String resource;
            try {
                resource = SCHEME + new JSONObject(contract).getString("Uri");
            } catch (JSONException e) {
                listener.onError(new MdsException("400 Bad Request: " + e.getMessage()));
                return;
            }
            Connection connection = connectedTo(resource);
            if (!uri.equals(SCHEME + "MDS/EventListener") || connection == null
                    || !pathOf(resource).matches("Meas/(IMU9|Acc)/\\d+")) {
                listener.onError(new MdsException("404 Not Found: " + resource));
                return;
            }
            connection.stream(subscription, listener);
        });
        return subscription;
    }

    private static String content(Object value) throws JSONException {
        return new JSONObject().put("Content", value).toString();
    }

    /** The part of suunto://<serial>/<path> after the serial. */
    private static String pathOf(String uri) {
        String rest = uri.substring(SCHEME.length());
        return rest.substring(rest.indexOf('/') + 1);
    }

    /** The live connection to the sensor that the URI names, or null. */
    private static Connection connectedTo(String uri) {
        if (!uri.startsWith(SCHEME)) {
            return null;
        }
        String serial = uri.substring(SCHEME.length()).split("/")[0];
        for (Connection connection : sConnections.values()) {
            if (connection.up && connection.sensor.serial.equals(serial)) {
                return connection;
            }
        }
        return null;
    }

    private static class Connection {
        final String address;
        final SimulatedSensor sensor;
        MdsConnectionListener listener;
        boolean up;
        ScheduledFuture<?> comeBack;
        final List<MdsSubscription> subscriptions = new ArrayList<>();

        Connection(String address, SimulatedSensor sensor) {
            this.address = address;
            this.sensor = sensor;
        }

        void comeUp() {
            if (comeBack != null) {
                comeBack.cancel(false);
            }
            up = true;
            listener.onConnect(address);
            listener.onConnectionComplete(address, sensor.serial);
        }

        void drop() {
            if (comeBack != null) {
                comeBack.cancel(false);
            }
            if (up) {
                up = false;
                for (MdsSubscription subscription : subscriptions) {
                    subscription.unsubscribe();
                }
                subscriptions.clear();
                listener.onDisconnect(address);
            }
        }

        /** Drops, and comes back by itself unless the connection is closed meanwhile. */
        void goAway(long millis) {
            drop();
            comeBack = sThread.schedule(() -> {
                if (sConnections.get(address.toUpperCase()) == this) {
                    comeUp();
                }
            }, millis, TimeUnit.MILLISECONDS);
        }

        /** Notifications 1000/13 ms apart on the sensor's clock, less the one the sensor loses. */
        void stream(MdsSubscription subscription, MdsNotificationListener listener) {
            subscriptions.add(subscription);
            double start = sensor.uptimeMillis();
            long[] sent = {0};
            long intervalMicros = Math.round(NOTIFICATION_INTERVAL_MS * 1000);
            subscription.start(() -> sThread.scheduleAtFixedRate(() -> {
                long timestamp = Math.round(start + ++sent[0] * NOTIFICATION_INTERVAL_MS);
                if (sent[0] != sensor.lostNotification) {
                    listener.onNotification("{\"Body\":{\"Timestamp\":" + timestamp + "}}");
                }
            }, intervalMicros, intervalMicros, TimeUnit.MICROSECONDS));
        }
    }
}
