/*
 * Drives a two-sensor reconnect test through a TinyMachine, fed by the synchronized fwdEvent from
 * BLE and MDS callbacks and timeout events. After two connection-complete events it sends a PUT
 * over MDS asking the first sensor to drop its connection for a while. It then waits for that
 * disconnect and a reconnect, and repeats the same steps with the second sensor. Disconnect events
 * carry the MAC address, so each one is checked against the sensor that was asked, and a mismatch
 * is recorded as an error. Finally it disconnects both sensors and reports PASSED only if errors
 * is empty; a "TIMEOUT" event in any waiting state disconnects both and fails the test.
 */
package com.elnoro.test.connectivitytester.testcases;

import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.test.connectivitytester.SensorInfo;
import com.elnoro.test.connectivitytester.TestBase;
import com.elnoro.test.connectivitytester.TestCase;

import de.halfbit.tinymachine.StateHandler;
import de.halfbit.tinymachine.TinyMachine;

import java.util.Date;
import java.util.concurrent.Future;

/**
 * Test connects both sensors, then issues disconnect and reconnect for both sensors
 */
@TestCase
public class Test_MultiSensorReconnect extends TestBase
{
    static final String LOG_TAG = Test_MultiSensorReconnect.class.getName();

    @Override
    public void onConnect(String macAddress) {
        Log.d(LOG_TAG, "BLE connected");
        fwdEvent("onConnect");
    }

    /**
     * Updates device_serial for the matching address, ignoring case. The DisconnectForAWhile URLs
     * are built from it, and a reconnect refreshes it.
     */
    @Override
    public void onConnectionComplete(String macAddress, String serial) {
        Log.d(LOG_TAG, "Whiteboard connected. mac: "+macAddress+", serial: "+serial);
        for( SensorInfo si : sensors )
        {
            if( si.ble_address.equalsIgnoreCase(macAddress))
            {
                si.device_serial = serial;
            }
        }
        fwdEvent("onConnectionComplete");
    }

    /**
     * The error is recorded, so FINISHED reports FAILED. No state handler reacts to "onError".
     */
    @Override
    public void onError(MdsException e)
    {
        Log.d(LOG_TAG, "MDS error: " + e);
        errors.add("" + e);
        fwdEvent("onError");
    }

    /**
     * The MAC address is appended to the event so that the disconnect states can tell which sensor
     * dropped, e.g. "onDisconnect:" followed by the address.
     */
    @Override
    public void onDisconnect(String macAddress) {
        Log.d(LOG_TAG, "onDisconnect");
        fwdEvent("onDisconnect:"+macAddress);
    }

    /**
     * State ids for TinyMachine; each must be distinct and match the state values in TinyHandler's
     * annotations.
     */
    private static final int START = 0;
    private static final int READY_TO_CONNECT = 1;
    private static final int ONE_CONNECTED = 2;
    private static final int BOTH_CONNECTED = 3;
    private static final int FIRST_DISCONNECTED = 4;
    private static final int FIRST_RECONNECTED = 5;
    private static final int SECOND_DISCONNECTED = 6;
    private static final int SECOND_RECONNECTED = 7;
    private static final int ONE_DISCONNECTED = 8;
    private static final int FINISHED = 9;
    private static final int TIMEOUT = 10;

    private TinyMachine mTinyMachine;

    Future timeoutFuture;

    public Test_MultiSensorReconnect() {
        super("MultisensorTests/Reconnect");
    }

    /**
     * Serializes events from the BLE, MDS and timeout callbacks; the state handlers run inside
     * this call.
     */
    @Override
    protected synchronized void fwdEvent(String event) {
        Log.d(LOG_TAG, "fwdEvent: " + event);

        mTinyMachine.fireEvent(event);
    }

    /**
     * Each run creates a new machine in START and stores the callback before "GO", because
     * FINISHED and TIMEOUT report through it.
     */
    @Override
    protected void run(TestBase.TestCompleteCallback callback) {
        mTinyMachine = new TinyMachine(new TinyHandler(this), START);
        this.callback = callback;

        // Fwd dummy event, start doing things at the given start state!
        fwdEvent("GO");
    }

    TestCompleteCallback callback;

    /**
     * Annotated handlers for TinyMachine: type = 0 methods run on entering a state, and the others
     * receive forwarded event strings. Sensor 0 is always disconnected first and sensor 1 second.
     */
    public static class TinyHandler {
        static final String LOG_TAG = TinyHandler.class.getCanonicalName();
        final Test_MultiSensorReconnect mTestBase;
        static MdsSubscription[] dataSubscriptions = new MdsSubscription[2];
        static int[] notificationCounts = new int[2];
        static long subscriptionStartTime = 0;
        static int ENOUGH_NOTIFICATIONS_COUNT;
        static long[] previousNotificationTimestamp = new long[2];
        static int[] skippedNotificationsCount = new int[2];
        static long disconnectTriggeredTime;


        TinyHandler(Test_MultiSensorReconnect testBase) {
            mTestBase = testBase;
        }

        @StateHandler(state = START)
        public void onEvent_START(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_START:" + event);

            if ("GO".equals(event)) {
                machine.transitionTo(READY_TO_CONNECT);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }

        }

        @StateHandler(state = START, type = 0)
        public void onEntry_START() {
            Log.d(LOG_TAG, "onEntry_START");
        }

        @StateHandler(state = READY_TO_CONNECT)
        public void onEvent_READY_TO_CONNECT(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_READY_TO_CONNECT:" + event);
            // Any connection-complete event advances, whichever sensor sent it; a second one leads
            // to BOTH_CONNECTED.
            if ("onConnectionComplete".equals(event)) {
                machine.transitionTo(ONE_CONNECTED);
            } else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = READY_TO_CONNECT, type = 0)
        public void onEntry_READY_TO_CONNECT() {
            Log.d(LOG_TAG, "onEntry_READY_TO_CONNECT");
            // Connects every sensor, then arms the connection timeout.
            for( SensorInfo si : mTestBase.sensors )
            {
                // Connect both sensors:
                Log.i("MDSConnectTest", "Connecting sensor: "+si.ble_address);
                mTestBase.connectSensor(si.ble_address);
            }

            mTestBase.setTimeout( MAX_CONNECTION_DURATION_MS );
        }


        @StateHandler(state = ONE_CONNECTED)
        public void onEvent_ONE_CONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_ONE_CONNECTED:" + event);
            if ("onConnectionComplete".equals(event)) {
                machine.transitionTo(BOTH_CONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = BOTH_CONNECTED)
        public void onEvent_BOTH_CONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_BOTH_CONNECTED:" + event);
            // Any disconnect moves on. A wrong address is only recorded as an error, and the
            // sequence continues.
            if (event.startsWith("onDisconnect:")) {
                // This disconnect was expected, the one we triggered. Ie. first sensor should disconnect -> if not, report error!
                if( !event.endsWith( mTestBase.sensors.get(0).ble_address))
                {
                    mTestBase.errors.add("Wrong sensor disconnected: "+event);
                }
                machine.transitionTo(FIRST_DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = BOTH_CONNECTED, type = 0)
        public void onEntry_BOTH_CONNECTED() {
            // Arms the timeout before the PUT, so a disconnect that never comes, for example after
            // a PUT error, ends in TIMEOUT.
            final SensorInfo sensor = mTestBase.sensors.get(0);
            mTestBase.setTimeout(Test_Reconnect.MAX_DISCONNECT_HAPPENS_TIMEOUT_MS);

            final String strUrl = "suunto://"+sensor.device_serial+"/Test/DisconnectForAWhile";
            // The JSON body passes TIME_TO_STAY_DISCONNECTED_SEC as the device's config Timeout.
            mTestBase.mMds.put(strUrl, "{\"config\":{\"Timeout\":"+Test_Reconnect.TIME_TO_STAY_DISCONNECTED_SEC+"}}", new MdsResponseListener() {
                @Override
                public void onSuccess(final String data, MdsHeader header) {
                    // Records a time 2000 ms after the PUT succeeded; the disconnect states
                    // measure the reconnect deadline from it.
                    disconnectTriggeredTime = (new Date()).getTime()+2000;

                    Log.i(LOG_TAG, "Device " + sensor.device_serial + " /Test/DisconnectForAWhile PUT succesful");
                }

                @Override
                public void onError(MdsException e) {
                    String msg = "Device " + sensor.device_serial + " /Test/DisconnectForAWhile PUT returned error: " + e;
                    Log.e(LOG_TAG, msg);
                    mTestBase.errors.add(msg);
                }
            });
        }

        @StateHandler(state = FIRST_DISCONNECTED, type = 0)
        public void onEntry_FIRST_DISCONNECTED() {
            // Device stays disconnected for 60 s, allow 30 s more for the reconnect
            long millisSinceDisconnectCame = (new Date()).getTime()-disconnectTriggeredTime;
            // The timeout is the remaining disconnect time plus the reconnect allowance:
            // TIME_TO_STAY_DISCONNECTED_SEC*1000 - (now - disconnectTriggeredTime) +
            // MAX_RECONNECT_HAPPENS_TIMEOUT_MS. For 60 s and 30000 ms, with the disconnect
            // arriving 500 ms after the PUT succeeded, the difference is 500 - 2000 = -1500,
            // giving 60000 + 1500 + 30000 = 91500 ms. The 1000L keeps the arithmetic in long until
            // the int cast.
            mTestBase.setTimeout((int)(Test_Reconnect.TIME_TO_STAY_DISCONNECTED_SEC*1000L - millisSinceDisconnectCame+Test_Reconnect.MAX_RECONNECT_HAPPENS_TIMEOUT_MS));
        }

        @StateHandler(state = FIRST_DISCONNECTED)
        public void onEvent_FIRST_DISCONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_FIRST_DISCONNECTED:" + event);
            // The reconnect of sensor 0 shows up as a connection-complete event, which also
            // refreshes that sensor's serial.
            if( event.equals("onConnectionComplete")) {
                machine.transitionTo(FIRST_RECONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = FIRST_RECONNECTED, type = 0)
        public void onEntry_FIRST_RECONNECTED() {
            // Same request as BOTH_CONNECTED's entry, now for sensor 1. It needs sensor 1's
            // serial, which was set during the initial connection.
            final SensorInfo sensor = mTestBase.sensors.get(1);
            mTestBase.setTimeout(Test_Reconnect.MAX_DISCONNECT_HAPPENS_TIMEOUT_MS);

            final String strUrl = "suunto://"+sensor.device_serial+"/Test/DisconnectForAWhile";
            mTestBase.mMds.put(strUrl, "{\"config\":{\"Timeout\":"+Test_Reconnect.TIME_TO_STAY_DISCONNECTED_SEC+"}}", new MdsResponseListener() {
                @Override
                public void onSuccess(final String data, MdsHeader header) {
                    disconnectTriggeredTime = (new Date()).getTime()+2000;

                    Log.i(LOG_TAG, "Device " + sensor.device_serial + " /Test/DisconnectForAWhile PUT succesful");
                }

                @Override
                public void onError(MdsException e) {
                    String msg = "Device " + sensor.device_serial + " /Test/DisconnectForAWhile PUT returned error: " + e;
                    Log.e(LOG_TAG, msg);
                    mTestBase.errors.add(msg);
                }
            });
        }


        @StateHandler(state = FIRST_RECONNECTED)
        public void onEvent_FIRST_RECONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_FIRST_RECONNECTED:" + event);
            // As in BOTH_CONNECTED, a mismatched address is recorded as an error but does not stop
            // the sequence.
            if (event.startsWith("onDisconnect:")) {
                // This disconnect was expected, the one we triggered. Ie. second sensor should disconnect -> if not, report error!
                if( !event.endsWith( mTestBase.sensors.get(1).ble_address))
                {
                    mTestBase.errors.add("Wrong sensor disconnected: "+event);
                }
                machine.transitionTo(SECOND_DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }


        @StateHandler(state = SECOND_DISCONNECTED, type = 0)
        public void onEntry_SECOND_DISCONNECTED() {
            // Same deadline calculation as FIRST_DISCONNECTED, using the disconnectTriggeredTime
            // set by sensor 1's PUT.
            long millisSinceDisconnectCame = (new Date()).getTime()-disconnectTriggeredTime;
            mTestBase.setTimeout((int)(Test_Reconnect.TIME_TO_STAY_DISCONNECTED_SEC*1000L - millisSinceDisconnectCame+Test_Reconnect.MAX_RECONNECT_HAPPENS_TIMEOUT_MS));
        }

        @StateHandler(state = SECOND_DISCONNECTED)
        public void onEvent_SECOND_DISCONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_SECOND_DISCONNECTED:" + event);
            if( event.equals("onConnectionComplete")) {
                machine.transitionTo(SECOND_RECONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = SECOND_RECONNECTED, type = 0)
        public void onEntry_SECOND_RECONNECTED() {
            // Gives both sensors 10000 ms to disconnect before TIMEOUT.
            mTestBase.setTimeout( 10000 );

            for (SensorInfo si : mTestBase.sensors) {
                // Disconnect both sensors:
                Log.i("MDSConnectTest", "Disconnecting from sensor: " + si.ble_address);
                mTestBase.disconnectSensor(si.ble_address);
            }
        }


        @StateHandler(state = SECOND_RECONNECTED)
        public void onEvent_SECOND_RECONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_SECOND_RECONNECTED:" + event);
            // Any address counts here; two disconnect events are needed in all.
            if (event.startsWith("onDisconnect:")) {
                machine.transitionTo(ONE_DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }


        @StateHandler(state = ONE_DISCONNECTED)
        public void onEvent_ONE_DISCONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_ONE_DISCONNECTED:" + event);
            if( event.startsWith("onDisconnect:")) {
                machine.transitionTo(FINISHED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }



        @StateHandler(state = FINISHED, type = 0)
        public void onEntry_FINISHED()
        {
            // Cancels the timeout first, so that no TIMEOUT event follows the report.
            mTestBase.cancelTimeout();

            // Done, report back! This test passes if there is no errors.
            mTestBase.callback.testCompleted( mTestBase.errors.size() == 0 ? TestResult.PASSED : TestResult.FAILED);
        }

        @StateHandler(state = TIMEOUT, type = 0)
        public void onEntry_TIMEOUT() {
            // Disconnects every sensor, whichever step timed out, then records "Timeout" so that
            // errors explains the failure.
            for( SensorInfo si : mTestBase.sensors ) {
                // Disconnect both sensors:
                mTestBase.disconnectSensor(si.ble_address);
            }

            mTestBase.errors.add("Timeout");
            // Done, report back! This test fails on timeout.
            mTestBase.callback.testCompleted( TestResult.FAILED);
        }
    }
}
