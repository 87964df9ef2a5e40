/*
 * Runs a connectivity test that, for each sensor in the inherited list, connects over BLE, reads
 * /Info, /Info/App and the battery level through MDS, then disconnects before moving to the next
 * sensor. A TinyMachine drives the steps. Connection callbacks and MDS responses are turned into
 * named events through fwdEvent, and each state's entry handler starts one step. Each event
 * handler moves to the next state on its expected event, or to TIMEOUT on "TIMEOUT". After the
 * last sensor, the FINISHED state compares the collected data across sensors and reports PASSED
 * only if no error was recorded during the whole run.
 */
package com.elnoro.test.connectivitytester.testcases;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.test.connectivitytester.SensorInfo;
import com.elnoro.test.connectivitytester.TestBase;
import com.elnoro.test.connectivitytester.TestCase;

import de.halfbit.tinymachine.StateHandler;
import de.halfbit.tinymachine.TinyMachine;

import java.util.Date;
import java.util.concurrent.Future;

@TestCase
public class Test_ConnectInfoDisconnect extends TestBase {

    public Test_ConnectInfoDisconnect() {
        super("SimpleTests/ConnectInfoDisconnect");
    }

    /**
     * Tag for the test's own callbacks; the nested handler logs under its own tag.
     */
    static final String LOG_TAG = Test_ConnectInfoDisconnect.class.getName();

    private static final int START = 0;
    private static final int READY_TO_CONNECT = 1;
    private static final int CONNECTED = 2;
    private static final int INFO_RECEIVED = 3;
    private static final int APPINFO_RECEIVED = 4;
    private static final int LEVEL_RECEIVED = 5;
    private static final int DISCONNECTED = 6;

    /**
     * FINISHED and TIMEOUT have only entry handlers here, so they end the run by calling the
     * completion callback.
     */
    private static final int FINISHED = 7;
    private static final int TIMEOUT = 8;

    private TinyMachine mTinyMachine;
    /**
     * Stays null unless the FINISHED checks find a version mismatch, a low battery or the wrong
     * app.
     */
    private String mPreconditionResult = null;

    /**
     * Index of the sensor in progress, moved forward only when a disconnect completes; it also
     * decides whether the run loops or finishes.
     */
    int sensorIdx = 0;
    SensorInfo sensor = null;
    TestCompleteCallback callback;
    Future timeoutFuture;
    /**
     * Time limit in milliseconds for the battery level request, passed to setTimeout when that
     * step begins.
     */
    static final int GET_LEVEL_TIMEOUT_MS = 15000;
    /**
     * Inclusive minimum: a level of 15 passes, while 14 or the 0 left by a failed read fails.
     */
    static final int MINIMUM_BATTERY_LEVEL = 15;

    @Override
    public void onConnect(String macAddress) {
        Log.d(LOG_TAG, "BLE connected");
        // No state handler matches "onConnect", so this event is only logged; the machine waits
        // for "onConnectionComplete".
        fwdEvent("onConnect");
    }

    @Override
    public void onConnectionComplete(String macAddress, String serial) {
        Log.d(LOG_TAG, "Whiteboard connected. mac: " + macAddress + ", serial: " + serial);
        // The serial is stored before the event fires because the CONNECTED entry handler builds
        // every request URL from it.
        sensor.device_serial = serial;
        fwdEvent("onConnectionComplete");
    }

    @Override
    public void onError(MdsException e) {
        Log.d(LOG_TAG, "MDS error: " + e);
        // Recorded errors make the final result FAILED even though no state reacts to "onError".
        errors.add("" + e);
        fwdEvent("onError");
    }

    @Override
    public void onDisconnect(String bleAddress) {
        Log.d(LOG_TAG, "onDisconnect");
        fwdEvent("onDisconnect");
    }

    @Override
    public String didTestPreconditionFail () {
        return mPreconditionResult;
    }

    @Override
    protected synchronized void fwdEvent(final String event) {
        Log.d(LOG_TAG, "fwdEvent: " + event);
        mTinyMachine.fireEvent(event);
    }

    @Override
    protected void run(TestCompleteCallback cb) {
        // A new machine starting in START is built for each run. The callback is stored before
        // "GO" so that it is set by the time a completing state needs it.
        mTinyMachine = new TinyMachine(new TinyHandler(this), START);

        this.callback = cb;

        fwdEvent("GO");
    }

    // State handlers; type = 0 marks the on-entry handler of a state
    public static class TinyHandler {

        static final String LOG_TAG = TinyHandler.class.getCanonicalName();
        /**
         * Static, so it is shared by all instances. It is reset each time a sensor connect starts
         * and read back when the connection completes.
         */
        static long connectStartTime = 0;

        final Test_ConnectInfoDisconnect mTestBase;

        TinyHandler(Test_ConnectInfoDisconnect testBase) {
            mTestBase = testBase;
        }

        @StateHandler(state = START, type = 0)
        public void onEntry_START() {
            Log.d(LOG_TAG, "onEntry_START");
        }

        @StateHandler(state = START)
        public void onEvent_START(final String event, final TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_START:" + event);
            if ("GO".equals(event)) {
                machine.transitionTo(READY_TO_CONNECT);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = READY_TO_CONNECT, type = 0)
        public void onEntry_READY_TO_CONNECT() {
            Log.d(LOG_TAG, "onEntry_READY_TO_CONNECT");
            // Uses the current sensorIdx, so each pass through this state handles the next sensor
            // in the list.
            mTestBase.sensor = mTestBase.sensors.get(mTestBase.sensorIdx);
            Log.i("MDSConnectTest", "Connecting sensor: " + mTestBase.sensor.ble_address);
            mTestBase.setTimeout(MAX_CONNECTION_DURATION_MS);
            connectStartTime = new Date().getTime();
            mTestBase.connectSensor(mTestBase.sensor.ble_address);
        }

        @StateHandler(state = READY_TO_CONNECT)
        public void onEvent_READY_TO_CONNECT(final String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_READY_TO_CONNECT:" + event);
            // Only the completed MDS connection advances the test; the earlier BLE-level
            // "onConnect" is ignored here.
            if ("onConnectionComplete".equals(event)) {
                machine.transitionTo(CONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = CONNECTED, type = 0)
        public void onEntry_CONNECTED() {
            mTestBase.setTimeout(MAX_GET_INFO_DURATION_MS);
            final long connectDoneTime = new Date().getTime();
            // Measured from the connect call to this entry, for example 1000 ms and 3500 ms give
            // "Connect duration: 2500".
            mTestBase.info.add("Connect duration: " + (connectDoneTime-connectStartTime));

            final long infoRequestTime = new Date().getTime();
            String suuntoUrl = "suunto://" + mTestBase.sensor.device_serial + "/Info";
            // Both listener paths fire "InfoReceived", so a failed request is recorded as an error
            // but does not stop the chain; only a missing response leaves the state waiting.
            mTestBase.mMds.get(suuntoUrl, null, new MdsResponseListener() {
                @Override
                public void onSuccess(String data, MdsHeader header) {
                    Log.i(LOG_TAG, "Device " + mTestBase.sensor.device_serial + " /Info request succesful: " + data);
                    // The raw JSON is kept for the software version comparison done in FINISHED.
                    mTestBase.sensor.jsonInfo = data;
                    final long infoResponseTime = new Date().getTime();
                    mTestBase.info.add("GET /Info duration: " + (infoResponseTime-infoRequestTime));
                    mTestBase.fwdEvent("InfoReceived");
                }

                @Override
                public void onError(MdsException e) {
                    String err = "Device " + mTestBase.sensor.device_serial + " /info returned error: " + e;
                    Log.e(LOG_TAG, err);
                    mTestBase.errors.add(err);
                    mTestBase.fwdEvent("InfoReceived");
                }
            });
        }

        @StateHandler(state = CONNECTED)
        public void onEvent_CONNECTED(final String event, final TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_CONNECTED:" + event);
            if ("InfoReceived".equals(event)) {
                machine.transitionTo(INFO_RECEIVED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = INFO_RECEIVED, type = 0)
        public void onEntry_INFO_RECEIVED() {
            mTestBase.setTimeout(MAX_GET_INFO_APP_DURATION_MS);

            String suuntoUrl = "suunto://" + mTestBase.sensor.device_serial + "/Info/App";
            final long appinfoRequestTime = new Date().getTime();

            mTestBase.mMds.get(suuntoUrl, null, new MdsResponseListener() {
                @Override
                public void onSuccess(String data, MdsHeader header) {
                    Log.i(LOG_TAG, "Device " + mTestBase.sensor.device_serial + " /Info/App request succesful: " + data);
                    mTestBase.sensor.jsonInfoApp = data;
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(data).getAsJsonObject();
                    // Reads Content.name from the response; FINISHED compares this value against
                    // the expected app name.
                    mTestBase.sensor.appName = json.getAsJsonObject("Content").getAsJsonPrimitive("name").getAsString();
                    final long appinfoResponseTime = new Date().getTime();
                    mTestBase.info.add("GET /Info/App duration: " + (appinfoResponseTime-appinfoRequestTime));
                    mTestBase.fwdEvent("AppInfoReceived");
                }

                @Override
                public void onError(MdsException e) {
                    String err = "Device " + mTestBase.sensor.device_serial + " /info returned error: " + e;
                    Log.e(LOG_TAG, err);
                    mTestBase.errors.add(err);
                    // As with /Info, an error still moves the machine on, leaving appName unset.
                    mTestBase.fwdEvent("AppInfoReceived");
                }
            });
        }

        @StateHandler(state = INFO_RECEIVED)
        public void onEvent_INFO_RECEIVED(final String event, final TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_INFO_RECEIVED:" + event);
            if ("AppInfoReceived".equals(event)) {
                machine.transitionTo(APPINFO_RECEIVED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = APPINFO_RECEIVED, type = 0)
        public void onEntry_APPINFO_RECEIVED() {
            mTestBase.setTimeout(GET_LEVEL_TIMEOUT_MS);
            // Reset first so that a failed or missing level read leaves 0, which the FINISHED
            // check treats as below the minimum.
            mTestBase.sensor.batteryLevel = 0;

            String suuntoUrl = "suunto://" + mTestBase.sensor.device_serial + "/System/Energy/Level";

            mTestBase.mMds.get(suuntoUrl, null, new MdsResponseListener() {
                @Override
                public void onSuccess(String data, MdsHeader header) {
                    Log.i(LOG_TAG, "Device " + mTestBase.sensor.device_serial + " /System/Energy/Level request succesful: " + data);
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(data).getAsJsonObject();
                    // The level response carries the value directly as an integer in Content,
                    // unlike /Info whose Content is an object.
                    int level = json.getAsJsonPrimitive("Content").getAsInt();
                    mTestBase.sensor.batteryLevel = level;
                    mTestBase.info.add("Battery Level: " + level);
                    mTestBase.fwdEvent("LevelReceived");
                }

                @Override
                public void onError(MdsException e) {
                    String err = "Device " + mTestBase.sensor.device_serial + " /System/Energy/Level returned error: " + e;
                    Log.e(LOG_TAG, err);
                    mTestBase.errors.add(err);
                    mTestBase.fwdEvent("LevelReceived");
                }
            });
        }

        @StateHandler(state = APPINFO_RECEIVED)
        public void onEvent_APPINFO_RECEIVED(final String event, final TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_APPINFO_RECEIVED:" + event);
            if ("LevelReceived".equals(event)) {
                machine.transitionTo(LEVEL_RECEIVED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = LEVEL_RECEIVED, type = 0)
        public void onEntry_LEVEL_RECEIVED() {
            // Sets a 10000 ms limit for the disconnect before the disconnect is requested.
            mTestBase.setTimeout(10000);
            mTestBase.disconnectSensor(mTestBase.sensor.ble_address);
        }

        @StateHandler(state = LEVEL_RECEIVED)
        public void onEvent_LEVEL_RECEIVED(final String event, final TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_LEVEL_RECEIVED:" + event);
            // Advances only on the disconnect callback, which then frees the connection for the
            // next sensor.
            if ("onDisconnect".equals(event)) {
                machine.transitionTo(DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = DISCONNECTED, type = 0)
        public void onEntry_DISCONNECTED() {
            // The sensor reference is cleared and the index is advanced before "DisconnectDone" is
            // fired, so the event handler sees the updated count.
            mTestBase.cancelTimeout();
            mTestBase.sensor = null;
            mTestBase.sensorIdx++;
            mTestBase.fwdEvent("DisconnectDone");
        }

        @StateHandler(state = DISCONNECTED)
        public void onEvent_DISCONNECTED(final String event, final TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_DISCONNECTED:" + event);

            if ("DisconnectDone".equals(event)) {
                // With three sensors, the index reaches 3 after the third disconnect, and the
                // machine goes to FINISHED instead of reconnecting.
                if (mTestBase.sensorIdx < mTestBase.sensors.size()) {
                    machine.transitionTo(READY_TO_CONNECT);
                }
                else {
                    machine.transitionTo(FINISHED);
                }
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = FINISHED, type = 0)
        public void onEntry_FINISHED() {
            // All sensors are handled by this point, so each check runs over the whole list with
            // the data stored during the run.
            mTestBase.cancelTimeout();

            JsonParser parser = new JsonParser();
            String prevVersion = null;
            for (SensorInfo sensor : mTestBase.sensors) {
                // A sensor whose /Info request had gone to the error path has no version to
                // compare; that error is already recorded.
                if (sensor.jsonInfo != null) {
                    JsonObject json = parser.parse(sensor.jsonInfo).getAsJsonObject();
                    String version = json.getAsJsonObject("Content").get("sw").getAsString();
                    Log.d(LOG_TAG, "version comparison. sw: " + version);
                    // prevVersion is set only from the first sensor with a version, so every later
                    // sensor is compared with that one.
                    if (prevVersion == null) {
                        prevVersion = version;
                    }
                    else if (!version.equals(prevVersion)) {
                        mTestBase.mPreconditionResult = "Sensor " + sensor.device_serial + " has different version ("
                                + version + ") than previous sensors";
                        mTestBase.errors.add(mTestBase.mPreconditionResult);
                    }
                }

                // The battery and version checks overwrite mPreconditionResult, so only the latest
                // such message is kept there, while every message is added to errors.
                if (sensor.batteryLevel < MINIMUM_BATTERY_LEVEL) {
                    mTestBase.mPreconditionResult = "Sensor " + sensor.device_serial + " has too low battery level: "
                            + sensor.batteryLevel;
                    mTestBase.errors.add(mTestBase.mPreconditionResult);
                }

                // A failed /Info/App request leaves appName null, which counts as the wrong app.
                if (!"MdsConnTesterApp".equals(sensor.appName)) {
                    String err = "Sensor " + sensor.device_serial + " wrong app: " + sensor.appName + ", should be 'MdsConnTesterApp'";
                    // The wrong-app message is appended to any earlier precondition message with
                    // ", " rather than replacing it.
                    mTestBase.mPreconditionResult = mTestBase.mPreconditionResult != null ? mTestBase.mPreconditionResult + ", " + err : err;
                    mTestBase.errors.add(err);
                }
            }

            // Any entry in errors counts, including MDS errors and request failures, even when
            // every precondition check passed.
            mTestBase.callback.testCompleted(mTestBase.errors.size() == 0 ? TestResult.PASSED : TestResult.FAILED);
        }

        @StateHandler(state = TIMEOUT, type = 0)
        public void onEntry_TIMEOUT() {
            // Ends the run at once on any step's timeout: the current sensor is disconnected,
            // "Timeout" is recorded, and FAILED is reported without the FINISHED checks.
            mTestBase.disconnectSensor(mTestBase.sensor.ble_address);
            mTestBase.errors.add("Timeout");
            mTestBase.callback.testCompleted(TestResult.FAILED);
        }
    }
}
