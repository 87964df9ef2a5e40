/*
 * Connects the configured sensors one after another and subscribes to IMU9 data on each one. It
 * counts that sensor's notifications until 260 have arrived, then disconnects it and moves on to
 * the next. Callbacks from TestBase and from the subscription listener become string events
 * through fwdEvent and go to a TinyMachine, whose TinyHandler decides in each state which events
 * move it on and ignores the rest. run must be called first, because it creates the machine that
 * fwdEvent uses. Gaps between notification timestamps add up to a skipped count, which is reported
 * at the end along with PASSED or FAILED.
 */
package com.elnoro.test.connectivitytester.testcases;

import android.util.Log;

import com.google.gson.Gson;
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

@TestCase
public class Test_FetchSensorDatastream extends TestBase {
    static final String LOG_TAG = Test_FetchSensorDatastream.class.getName();

    private static final int START = 0;
    private static final int READY_TO_CONNECT = 1;
    private static final int CONNECTED = 2;
    private static final int SENSOR_NOTIFICATION_RECEIVED = 3;
    private static final int ENOUGH_NOTIFICATIONS_RECEIVED = 4;
    private static final int DISCONNECTED = 5;
    private static final int FINISHED = 6;
    private static final int TIMEOUT = 7;

    private TinyMachine mTinyMachine;
    TestCompleteCallback callback;

    Future timeoutFuture;
    /**
     * Index into sensors of the sensor under test; only entry to DISCONNECTED advances it, and
     * that state then compares it with sensors.size() to choose the next sensor or finish.
     */
    int sensorIdx = 0;
    /**
     * Current sensor, set on entry to READY_TO_CONNECT and cleared on entry to DISCONNECTED;
     * onConnectionComplete stores the serial here, and CONNECTED builds the subscription URI from
     * it.
     */
    SensorInfo sensor = null;

    public Test_FetchSensorDatastream()
    {
        super("SimpleTests/FetchSensorDatastream");
    }

    @Override
    public void onConnect(String bleAddress) {
        Log.d(LOG_TAG, "BLE connected");
        fwdEvent("onConnect");
    }

    @Override
    public void onConnectionComplete(String macAddress, String serial) {
        Log.d(LOG_TAG, "Whiteboard connected. mac: " + macAddress + ", serial: " + serial );
        sensor.device_serial=serial;
        fwdEvent("onConnectionComplete");
    }

    @Override
    public void onError(MdsException e) {
        Log.d(LOG_TAG, "MDS error: " + e);
        // No state handler reacts to "onError", so an MDS error does not change state; it only
        // makes FINISHED report FAILED because errors is no longer empty.
        this.errors.add(""+e);
        fwdEvent("onError");
    }

    @Override
    public void onDisconnect(String bleAddress) {
        Log.d(LOG_TAG, "onDisconnect");
        fwdEvent("onDisconnect");
    }

    @Override
    protected synchronized void fwdEvent(String event) {
        Log.d(LOG_TAG, "fwdEvent: " + event);
        this.mTinyMachine.fireEvent(event);
    }

    // == Test state machine ===
    @Override
    protected void run(TestCompleteCallback callback) {
        this.mTinyMachine = new TinyMachine(new TinyHandler(this), START);
        this.callback = callback;
        TinyHandler.skippedNotificationsCount = 0;
        // The machine and callback must be in place before GO, which moves straight to
        // READY_TO_CONNECT and starts the first connection.
        this.fwdEvent("GO");
    }

    /**
     * All counters here are static, so every handler instance shares them. notificationCount and
     * previousNotificationTimestamp are reset on each CONNECTED entry. skippedNotificationsCount
     * is reset only when the test runs, so it sums over all sensors of the run.
     */
    public static class TinyHandler
    {
        final static String LOG_TAG = TinyHandler.class.getCanonicalName();
        final Test_FetchSensorDatastream mTestBase;
        static int notificationCount = 0;
        /**
         * Assigned on each CONNECTED entry rather than at declaration, so it is 0 until the first
         * sensor connects.
         */
        static int ENOUGH_NOTIFICATIONS_COUNT;

        /**
         * The IMU9 subscription of the current sensor, set on CONNECTED entry and ended on entry
         * to ENOUGH_NOTIFICATIONS_RECEIVED or TIMEOUT.
         */
        static MdsSubscription dataSubscription = null;


        /**
         * Wall-clock ms taken just after subscribe returns; the latency and timeout messages are
         * measured from it.
         */
        static long subscriptionStartTime = 0;
        static long previousNotificationTimestamp = 0;
        static int skippedNotificationsCount = 0;

        TinyHandler(Test_FetchSensorDatastream _base) { mTestBase=_base;}

        @StateHandler(state = START, type = StateHandler.Type.OnEntry)
        public void onEntry_START()
        {
            Log.d(LOG_TAG, "onEntry_START");
        }

        @StateHandler(state=START)
        public void onEvent_START(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_START:" + event);
            if ("GO".equals(event))
            {
                tinyMachine.transitionTo(READY_TO_CONNECT);
            }
            else if ("TIMEOUT".equals(event))
            {
                tinyMachine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = READY_TO_CONNECT, type = StateHandler.Type.OnEntry)
        public void onEntry_READY_TO_CONNECT( )
        {
            // sensorIdx must be a valid index into sensors here; with an empty list the get below
            // throws before any connection starts.
            Log.d(LOG_TAG, "onEntry_READY_TO_CONNECT");
            // Connect the sensors one at a time
            mTestBase.sensor = mTestBase.sensors.get(mTestBase.sensorIdx);
            Log.i("MDSConnectTest", "Connecting sensor: "+ mTestBase.sensor.ble_address);
            // The timeout is armed before connectSensor, and only onConnectionComplete or TIMEOUT
            // take the machine out of this state.
            mTestBase.setTimeout(MAX_CONNECTION_DURATION_MS);
            mTestBase.connectSensor(mTestBase.sensor.ble_address);
        }

        @StateHandler(state=READY_TO_CONNECT)
        public void onEvent_READY_TO_CONNECT(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_READY_TO_CONNECT:" + event);

            if ("onConnectionComplete".equals(event))
            {
                tinyMachine.transitionTo(CONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                tinyMachine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = CONNECTED, type = StateHandler.Type.OnEntry)
        public void onEntry_CONNECTED()
        {
            // 30 s for this sensor's whole data collection, replacing the connection timeout.
            mTestBase.setTimeout(30000);

            // The counters are reset for each sensor; clearing the previous timestamp keeps the
            // gap check from spanning two sensors.
            notificationCount =0;
            previousNotificationTimestamp = 0;
            ENOUGH_NOTIFICATIONS_COUNT = 260;

            // With device_serial S the contract reads {"Uri": "S/Meas/IMU9/52"}, so
            // onConnectionComplete must have stored the serial before this entry.
            String strContractIMU9 = "{\"Uri\": \"" + mTestBase.sensor.device_serial + "/Meas/IMU9/52\"}";
            Log.d(LOG_TAG, "strContractIMU9: " + strContractIMU9);

            dataSubscription = mTestBase.mMds.builder().build(mTestBase.mCtx).subscribe("suunto://MDS/EventListener",
                    strContractIMU9, new MdsNotificationListener() {
                        @Override
                        public void onNotification(String data) {
                            // The event is forwarded before the JSON is parsed, so the machine
                            // counts the notification even if parsing then throws.
                            mTestBase.fwdEvent("onNotification");
                            MeasNotificationResponse resp = (new Gson()).fromJson(data, MeasNotificationResponse.class);
                            long newTimestamp = resp.body.timestamp;
                            // A previous timestamp of 0 marks the first notification since
                            // CONNECTED entry, which has no gap to measure.
                            if (TinyHandler.previousNotificationTimestamp > 0) {
                                long timeDiff = newTimestamp - TinyHandler.previousNotificationTimestamp;
                                // Gaps of 100 ms or less count as no loss. For example, a 231 ms
                                // gap spans round(231 / 76.923) = round(3.003) = 3 intervals, so
                                // 2 skipped.
                                if (timeDiff > 100)
                                {
                                    // expected interval between notifications (ms)
                                    int skippedCnt = (int) Math.round(timeDiff/76.92307692307692) - 1;
                                    Log.d("SKIPPED", "timestamp: " + newTimestamp + ", prevTS: " + TinyHandler.previousNotificationTimestamp + ", skippedCnt: " + skippedCnt);
                                    // A gap just over the limit adds nothing: 110 ms gives
                                    // round(1.43) - 1 = 0.
                                    TinyHandler.skippedNotificationsCount += skippedCnt;
                                }
                            }
                            // Updated on every parsed notification, including the first, so each
                            // gap is measured from the latest timestamp.
                            TinyHandler.previousNotificationTimestamp = newTimestamp;
                        }

                        @Override
                        public void onError(MdsException e) {
                            Log.e(LOG_TAG, "IMU9: subscription onError(): ", e);
                            mTestBase.errors.add("IMU9: subscription onError(): " + e);
                            mTestBase.fwdEvent("onError");
                        }
                    });
            TinyHandler.subscriptionStartTime = (new Date()).getTime();
        }

        @StateHandler(state=CONNECTED)
        public void onEvent_CONNECTED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_CONNECTED:" + event);

            if ("onNotification".equals(event))
            {
                // The first notification leaves CONNECTED and is counted by the entry handler
                // below; later ones are counted in the SENSOR_NOTIFICATION_RECEIVED event handler.
                tinyMachine.transitionTo(SENSOR_NOTIFICATION_RECEIVED);
            }
            else if ("TIMEOUT".equals(event))
            {
                tinyMachine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = SENSOR_NOTIFICATION_RECEIVED, type = StateHandler.Type.OnEntry)
        public void onEntry_SENSOR_NOTIFICATION_RECEIVED()
        {
            notificationCount++;
            long txTime = (new Date()).getTime();
            // Each entry appends a latency line measured from subscriptionStartTime; the first one
            // is the delay from subscribe to first data.
            mTestBase.info.add("Subscription start latency: " + (txTime - TinyHandler.subscriptionStartTime) + " ms");
        }

        @StateHandler(state=SENSOR_NOTIFICATION_RECEIVED)
        public void onEvent_SENSOR_NOTIFICATION_RECEIVED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_SENSOR_NOTIFICATION_RECEIVED:" + event);

            if ("onNotification".equals(event))
            {
                notificationCount++;
                // Once 260 notifications are counted for this sensor the subscription is ended;
                // below that the machine stays in this state.
                if (notificationCount >= ENOUGH_NOTIFICATIONS_COUNT)
                    tinyMachine.transitionTo(ENOUGH_NOTIFICATIONS_RECEIVED);
                else
                    tinyMachine.transitionTo(SENSOR_NOTIFICATION_RECEIVED);
            }
            else if ("TIMEOUT".equals(event)) {
                mTestBase.errors.add("Timeout while waiting data: " + notificationCount + "/" + ENOUGH_NOTIFICATIONS_COUNT );
                // Elapsed ms since subscribe, showing how long data collection ran before the
                // timeout.
                mTestBase.errors.add("Timeout after: " + ((new Date()).getTime()-TinyHandler.subscriptionStartTime));
                tinyMachine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = ENOUGH_NOTIFICATIONS_RECEIVED, type = StateHandler.Type.OnEntry)
        public void onEntry_ENOUGH_NOTIFICATIONS_RECEIVED()
        {
            Log.d(LOG_TAG, "onEntry_ENOUGH_NOTIFICATIONS_RECEIVED. sensor: "+ mTestBase.sensor.device_serial);
            // in this test case, we get "enough" notifications, so we can disconnect.

            dataSubscription.unsubscribe();
            // Cleared so that a later TIMEOUT entry skips unsubscribing it again.
            dataSubscription=null;

            // The machine waits in this state for the onDisconnect that this call leads to.
            mTestBase.disconnectSensor(mTestBase.sensor.ble_address);
        }

        @StateHandler(state=ENOUGH_NOTIFICATIONS_RECEIVED)
        public void onEvent_ENOUGH_NOTIFICATIONS_RECEIVED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_ENOUGH_NOTIFICATIONS_RECEIVED:" + event);
            // The data timeout stays armed until the disconnect arrives. The next sensor's
            // READY_TO_CONNECT entry replaces it, and FINISHED cancels it.
            if ("onDisconnect".equals(event))
            {
                tinyMachine.transitionTo(DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event))
            {
                tinyMachine.transitionTo(TIMEOUT);
            }
        }


        @StateHandler(state = DISCONNECTED, type = StateHandler.Type.OnEntry)
        public void onEntry_DISCONNECTED()
        {
            // The sensor is cleared and the index advanced before DisconnectDone, so the
            // DISCONNECTED handler compares the new index with sensors.size().
            mTestBase.sensor = null;
            mTestBase.sensorIdx++;
            mTestBase.fwdEvent("DisconnectDone");
        }

        @StateHandler(state=DISCONNECTED)
        public void onEvent_DISCONNECTED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_DISCONNECTED:" + event);

            if ("DisconnectDone".equals(event))
            {
                // Example with two sensors: after the first, sensorIdx is 1 and 1 < 2 connects the
                // next; after the second it is 2 and the run finishes.
                if (mTestBase.sensorIdx < mTestBase.sensors.size())
                    tinyMachine.transitionTo(READY_TO_CONNECT); // repeat...
                else
                    tinyMachine.transitionTo(FINISHED); // no more sensors, finished
            }
            else if ("TIMEOUT".equals(event))
            {
                tinyMachine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = FINISHED, type = StateHandler.Type.OnEntry)
        public void onEntry_FINISHED() {
            // Cancelled first so that no TIMEOUT event follows the reported result.
            mTestBase.cancelTimeout();
            mTestBase.info.add("Notifications skipped: " + TinyHandler.skippedNotificationsCount);
            // PASSED only when no error was recorded for any sensor, including MDS errors that did
            // not change state.
            mTestBase.callback.testCompleted( (mTestBase.errors.size()==0) ? TestResult.PASSED : TestResult.FAILED);
        }

        @StateHandler(state = TIMEOUT, type = StateHandler.Type.OnEntry)
        public void onEntry_TIMEOUT() {
            // ENOUGH_NOTIFICATIONS_RECEIVED sets the subscription to null after unsubscribing, and
            // this guard then skips a second unsubscribe.
            if (dataSubscription != null)
                dataSubscription.unsubscribe();
            mTestBase.disconnectSensor(mTestBase.sensor.ble_address);
            mTestBase.errors.add("Timeout");
            mTestBase.info.add("Notifications skipped: " + TinyHandler.skippedNotificationsCount);
            // Reported as failed whatever errors holds; the skipped total so far is still
            // recorded.
            mTestBase.callback.testCompleted(TestResult.FAILED);
        }
    }
}
