/*
 * Runs a two-sensor streaming test as a state machine: BLE and MDS callbacks, timeout events and
 * both subscription listeners pass string events through the synchronized fwdEvent into a
 * TinyMachine driven by TinyHandler's annotated methods. After two connection-complete events it
 * subscribes each sensor to accelerometer data, counts notifications per sensor and estimates
 * skipped samples from timestamp gaps. Once both counts reach the target it unsubscribes,
 * disconnects both sensors and waits for two disconnect events before reporting. A "TIMEOUT" event
 * in any waiting state unwinds subscriptions and connections and reports failure. run must come
 * first, because it creates the machine that fwdEvent uses.
 */
package com.elnoro.test.connectivitytester.testcases;

import android.util.Log;

import com.google.gson.Gson;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.test.connectivitytester.SensorInfo;
import com.elnoro.test.connectivitytester.TestBase;
import com.elnoro.test.connectivitytester.TestCase;

import de.halfbit.tinymachine.StateHandler;
import de.halfbit.tinymachine.TinyMachine;

import java.util.Date;
import java.util.concurrent.Future;

/**
 * Test that starts subscriptions to both sensors and collects the notification rates. Also produces metric on how many 
 * notifications were skipped.
 */
@TestCase
public class Test_MultiSensorDatastream extends TestBase
{
    static final String LOG_TAG = Test_MultiSensorDatastream.class.getName();

    /**
     * No state handler matches "onConnect", so this event is only logged; progress waits for
     * onConnectionComplete.
     */
    @Override
    public void onConnect(String macAddress) {
        Log.d(LOG_TAG, "BLE connected");
        fwdEvent("onConnect");
    }

    /**
     * Stores the reported serial on each sensor whose BLE address matches, ignoring case.
     * BOTH_CONNECTED builds its subscription URIs from device_serial, and that state is only
     * reached through this event, so the serial is set before it is needed.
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
     * The error is kept in errors, which turns the final result into FAILED. No handler matches
     * "onError", so the run itself carries on until it finishes or times out.
     */
    @Override
    public void onError(MdsException e)
    {
        Log.d(LOG_TAG, "MDS error: " + e);
        errors.add("" + e);
        fwdEvent("onError");
    }

    @Override
    public void onDisconnect(String macAddress) {
        Log.d(LOG_TAG, "onDisconnect");
        fwdEvent("onDisconnect");
    }

    /**
     * State ids for TinyMachine; each must be distinct and match the state values used in
     * TinyHandler's annotations.
     */
    private static final int START = 0;
    private static final int READY_TO_CONNECT = 1;
    private static final int ONE_CONNECTED = 2;
    private static final int BOTH_CONNECTED = 3;
    private static final int SENSOR_NOTIFICATION_RECEIVED = 4;
    private static final int ENOUGH_NOTIFICATIONS_RECEIVED = 5;
    private static final int ONE_DISCONNECTED = 6;
    private static final int FINISHED = 7;
    private static final int TIMEOUT = 8;

    private TinyMachine mTinyMachine;

    Future timeoutFuture;

    public Test_MultiSensorDatastream() {
        super("MultisensorTests/MultiSubscription");
    }

    /**
     * Synchronized so that events from BLE callbacks, the timeout and both subscription listeners
     * reach the machine one at a time. Handlers run inside fireEvent, so the lock stays held while
     * they run, including the one-second sleep in ENOUGH_NOTIFICATIONS_RECEIVED.
     */
    @Override
    protected synchronized void fwdEvent(String event) {
        Log.d(LOG_TAG, "fwdEvent: " + event);

        mTinyMachine.fireEvent(event);
    }

    /**
     * A fresh machine starts in START on each run. The callback is stored before "GO" because the
     * handlers set off by it report completion through mTestBase.callback.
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
     * Holds the state handlers that TinyMachine finds by annotation: methods with type = 0 run on
     * entering a state, and the others receive the forwarded event strings.
     */
    public static class TinyHandler {
        static final String LOG_TAG = TinyHandler.class.getCanonicalName();
        final Test_MultiSensorDatastream mTestBase;
        /**
         * These arrays are static, so every handler instance shares them and their values outlive
         * a run; BOTH_CONNECTED's entry resets them. Index 0 and 1 follow the order of
         * mTestBase.sensors, so the arrays hold two sensors.
         */
        static MdsSubscription[] dataSubscriptions = new MdsSubscription[2];
        static int[] notificationCounts = new int[2];
        static long subscriptionStartTime = 0;
        static int ENOUGH_NOTIFICATIONS_COUNT;
        static long[] previousNotificationTimestamp = new long[2];
        static int[] skippedNotificationsCount = new int[2];


        TinyHandler(Test_MultiSensorDatastream testBase) {
            mTestBase = testBase;
        }

        @StateHandler(state = START)
        public void onEvent_START(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_START:" + event);

            // "GO" comes from run; any other event in START is ignored unless it is "TIMEOUT".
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
            // Any connection-complete event advances, whichever sensor sent it; two of them are
            // needed to reach BOTH_CONNECTED.
            if ("onConnectionComplete".equals(event)) {
                machine.transitionTo(ONE_CONNECTED);
            } else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = READY_TO_CONNECT, type = 0)
        public void onEntry_READY_TO_CONNECT() {
            Log.d(LOG_TAG, "onEntry_READY_TO_CONNECT");
            // Starts a connection to every sensor, then arms the connection timeout, so a sensor
            // that never completes leads to TIMEOUT.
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

        @StateHandler(state = BOTH_CONNECTED )
        public void onEvent_BOTH_CONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_BOTH_CONNECTED:" + event);
            // Only the first notification of the run is counted here. After it, counting continues
            // in SENSOR_NOTIFICATION_RECEIVED.
            if (event.equals("onNotification_0")) {
                notificationCounts[0]++;
                machine.transitionTo(SENSOR_NOTIFICATION_RECEIVED);
            }
            else if (event.equals("onNotification_1")) {
                notificationCounts[1]++;
                machine.transitionTo(SENSOR_NOTIFICATION_RECEIVED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = BOTH_CONNECTED, type = 0)
        public void onEntry_BOTH_CONNECTED() {
            // Both sensors must reach this count before the test moves on.
            ENOUGH_NOTIFICATIONS_COUNT = 260;

            int i = 0;
            for( final SensorInfo si : mTestBase.sensors )
            {
                previousNotificationTimestamp[i] = 0;
                skippedNotificationsCount[i] = 0;

                // Start subscription to accelerometer at 13Hz
                final String strContractAcc = "{\"Uri\": \"" + si.device_serial + "/Meas/Acc/" + MULTISUBSCRIPTION_IMU_SAMPLERATE + "\"}";
                Log.d(LOG_TAG, "strContractAcc: " + strContractAcc);
                notificationCounts[i] = 0;                    // Initialize counter for notifications

                // idx keeps this sensor's index for the listener; i++ hands out 0 and then 1, in
                // sensors order.
                final int idx = i++;

                dataSubscriptions[idx] = Mds.builder().build(mTestBase.mCtx).subscribe("suunto://MDS/EventListener", strContractAcc, new MdsNotificationListener() {
                    @Override
                    public void onNotification(String data) {
                        // Forwards the event before parsing, so it is counted even when the
                        // timestamp handling below fails.
                        mTestBase.fwdEvent("onNotification_" + idx );

                        long timestamp = new Gson().fromJson(data, MeasNotificationResponse.class).body.timestamp;

                        // A stored value of 0 means no earlier notification, so the first one only
                        // seeds the timestamp.
                        if (previousNotificationTimestamp[idx] > 0) {
                            long timestampDiffBetweenNotifications = timestamp - previousNotificationTimestamp[idx];
                            // Notifications are expected every 1000/13 ms, a longer gap means some were skipped:
                            // one fewer than the intervals that the gap spans
                            if( timestampDiffBetweenNotifications > 100 )
                            {
                                // Divides the gap by the expected interval, rounds, and subtracts
                                // the notification that did arrive. For a rate of 13, the interval
                                // is 1000 / 13 ≈ 76.9 ms; a 231 ms gap gives 231 / 76.9 ≈ 3.0,
                                // rounded 3, minus 1, so 2 skipped. Gaps of 100 ms or less add
                                // nothing.
                                int missed = (int)Math.round(timestampDiffBetweenNotifications / (1000.0 / MULTISUBSCRIPTION_IMU_SAMPLERATE)) - 1;
                                skippedNotificationsCount[idx] += missed;
                            }
                        }
                        previousNotificationTimestamp[idx] = timestamp;
                    }

                    @Override
                    public void onError(MdsException e) {
                        Log.e(LOG_TAG, "ACC: subscription onError(): ", e);
                        mTestBase.errors.add("ACC: subscription onError(): " + e);
                        mTestBase.fwdEvent("onError");
                    }
                });
            }

            // Taken after every subscribe call has returned; the latency figures are measured from
            // this point.
            subscriptionStartTime = (new Date()).getTime();

            // Both sensors must reach the notification target within this window, or TIMEOUT
            // follows.
            mTestBase.setTimeout( 30000 );
        }

        @StateHandler(state = SENSOR_NOTIFICATION_RECEIVED)
        public void onEvent_SENSOR_NOTIFICATION_RECEIVED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_SENSOR_NOTIFICATION_RECEIVED:" + event);

            if( event.startsWith("onNotification_")){

                // "onNotification_" is 15 characters long, so "onNotification_1" yields index 1.
                int sensorIndex = Integer.parseInt(event.substring(15));
                notificationCounts[sensorIndex]++;
                // The count reaches 1 here only for a sensor whose first notification arrives in
                // this state, which logs that sensor's start latency.
                if( notificationCounts[sensorIndex] == 1 )
                {
                    long latency = (new Date()).getTime() - subscriptionStartTime;
                    mTestBase.info.add("Subscription start latency["+sensorIndex+"]: "+latency+" ms");
                }

                if( notificationCounts[0] >= ENOUGH_NOTIFICATIONS_COUNT && notificationCounts[1] >= ENOUGH_NOTIFICATIONS_COUNT) {
                    machine.transitionTo(ENOUGH_NOTIFICATIONS_RECEIVED);
                }
                else
                {
                    // Each further notification transitions back into this same state.
                    machine.transitionTo(SENSOR_NOTIFICATION_RECEIVED);
                }
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = SENSOR_NOTIFICATION_RECEIVED, type = 0)
        public void onEntry_SENSOR_NOTIFICATION_RECEIVED() {
            // The very first notification was counted in BOTH_CONNECTED; its latency is taken here.
            int sensorIndex = notificationCounts[0] > 0 ? 0 : 1;
            mTestBase.info.add("Subscription start latency["+sensorIndex+"]: "+((new Date()).getTime() - subscriptionStartTime)+" ms");
        }

        @StateHandler(state = ENOUGH_NOTIFICATIONS_RECEIVED, type = 0)
        public void onEntry_ENOUGH_NOTIFICATIONS_RECEIVED() {
            Log.d(LOG_TAG, "onEntry_ENOUGH_NOTIFICATIONS_RECEIVED.");

            // The order of sensors matches the order used when subscribing, so idx finds each
            // sensor's subscription.
            int idx = 0;
            for( SensorInfo si : mTestBase.sensors )
            {
                // Unsubscribe subscription, we have received all samples!
                dataSubscriptions[idx].unsubscribe();
                // Clearing the slot lets the TIMEOUT entry skip subscriptions that are already
                // closed.
                dataSubscriptions[idx] = null;

                idx++;
            }

            try {
                // Pauses one second between unsubscribing and disconnecting. If interrupted, it
                // prints the trace and disconnects anyway.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for( SensorInfo si : mTestBase.sensors )
            {
                // Disconnect both sensors:
                mTestBase.disconnectSensor(si.ble_address);
            }
        }

        @StateHandler(state = ENOUGH_NOTIFICATIONS_RECEIVED)
        public void onEvent_ENOUGH_NOTIFICATIONS_RECEIVED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_ENOUGH_NOTIFICATIONS_RECEIVED:" + event);
            // The timeout stays armed until FINISHED, so a disconnect that never comes ends in TIMEOUT.
            if( "onDisconnect".equals(event)) {
                // This onDisconnect event carries no address, so any two disconnects finish the
                // test.
                machine.transitionTo(ONE_DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = ONE_DISCONNECTED, type = 0)
        public void onEntry_ONE_DISCONNECTED()
        {
        }

        @StateHandler(state = ONE_DISCONNECTED)
        public void onEvent_ONE_DISCONNECTED(String event, TinyMachine machine) {
            Log.d(LOG_TAG, "onEvent_ONE_DISCONNECTED:" + event);
            if( "onDisconnect".equals(event)) {
                machine.transitionTo(FINISHED);
            }
            else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        /**
         * Cancels the timeout first, so that no TIMEOUT event follows the report. Both skip counts
         * are logged to info.
         */
        @StateHandler(state = FINISHED, type = 0)
        public void onEntry_FINISHED()
        {
            mTestBase.cancelTimeout();

            mTestBase.info.add( "Notifications skipped[0]: "+skippedNotificationsCount[0]);
            mTestBase.info.add( "Notifications skipped[1]: "+skippedNotificationsCount[1]);

            // Done, report back! This test passes if there is no errors.
            mTestBase.callback.testCompleted( mTestBase.errors.size() == 0 ? TestResult.PASSED : TestResult.FAILED);
        }

        @StateHandler(state = TIMEOUT, type = 0)
        public void onEntry_TIMEOUT() {
            // Only subscriptions still set are closed; ENOUGH_NOTIFICATIONS_RECEIVED may already
            // have closed them and set the slots to null.
            for( MdsSubscription subscription : dataSubscriptions ) {
                if( subscription != null ) subscription.unsubscribe();
            }
            for( SensorInfo si : mTestBase.sensors ) {
                // Disconnect both sensors:
                mTestBase.disconnectSensor(si.ble_address);
            }

            mTestBase.info.add( "Notifications skipped[0]: "+skippedNotificationsCount[0]);
            mTestBase.info.add( "Notifications skipped[1]: "+skippedNotificationsCount[1]);

            // Adds "Timeout" to errors as well as reporting FAILED, so the error list shows why
            // the test failed.
            mTestBase.errors.add("Timeout");
            // Done, report back! This test fails on timeout.
            mTestBase.callback.testCompleted( TestResult.FAILED);
        }
    }
}
