/*
 * Runs a reconnect check on each sensor in the inherited sensors list in turn, driven by a
 * TinyMachine that uses the nested TinyHandler. Lifecycle callbacks and run pass string events to
 * the machine through fwdEvent. The handlers go from START to READY_TO_CONNECT on "GO", then to
 * CONNECTED when the connection completes, and to DISCONNECT_HAPPENED when the sensor drops its
 * link after an MDS PUT. They go on to RECONNECTED when it connects again, then back for the next
 * sensor or on to FINISHED. A "TIMEOUT" event in any of these states ends in TIMEOUT with a failed
 * result. The handler shares the test's sensor, sensorIdx, errors and info fields.
 */
package com.elnoro.test.connectivitytester.testcases;

import android.util.Log;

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

/*
    Verify that Mobile Services client library can handle Elnoro sensors coming in and out of BLE range
 */
@TestCase
public class Test_Reconnect extends TestBase {



    static final String LOG_TAG = Test_Reconnect.class.getName();

    static final int MINIMUM_BATTERY_LEVEL = 15;
    /**
     * Sent to the sensor as the Timeout of the PUT, and multiplied by 1000 to predict when the
     * reconnect should begin.
     */
    static final int TIME_TO_STAY_DISCONNECTED_SEC = 60; // Seconds the sensor stays disconnected before reconnecting

    static final int GET_LEVEL_TIMEOUT_MS = 15000;
    /**
     * Wait limits in ms: the first covers the onDisconnect after the PUT, the second is added on
     * top of the disconnected period while waiting for the reconnect.
     */
    static final int MAX_DISCONNECT_HAPPENS_TIMEOUT_MS = 32000;
    static final int MAX_RECONNECT_HAPPENS_TIMEOUT_MS = 30000;



    private TinyMachine mTinyMachine;
    TestBase.TestCompleteCallback callback;


    Future timeoutFuture;
    /**
     * Index into sensors of the sensor under test; RECONNECTED advances it so the next
     * READY_TO_CONNECT pass picks the following sensor.
     */
    int sensorIdx = 0;
    /**
     * Null until READY_TO_CONNECT picks a sensor and again after RECONNECTED, which the TIMEOUT
     * handler checks before disconnecting.
     */
    SensorInfo sensor = null;


    public Test_Reconnect() {
        super("SimpleTests/Reconnect");
    }



    //----------------------------------------------------------------------------------------------

    public @Override void onConnect(String address)
    {
        Log.d(LOG_TAG, "BLE connected");
        fwdEvent("onConnect");
    }

    @Override
    public void onConnectionComplete(String mac, String serial) {
        Log.d(LOG_TAG, "Whiteboard connected. mac: " + mac + ", serial: " + serial);
        // CONNECTED builds the MDS resource URL from this serial; sensor must already have been
        // set by READY_TO_CONNECT.
        sensor.device_serial = serial;
        fwdEvent("onConnectionComplete");

    }

    public @Override void onError(MdsException e)
    {
        Log.d(LOG_TAG, "MDS error: " + e);
        // No state handler here reacts to "onError", so an MDS error only shows up later, when
        // FINISHED reports FAILED because errors is not empty.
        errors.add(""+e);
        fwdEvent("onError");
    }

    public @Override void onDisconnect(String address)
    {
        Log.d(LOG_TAG, "onDisconnect");

        fwdEvent("onDisconnect");
    }


    /**
     * Synchronized on the test, so events from different callbacks reach the machine one at a
     * time; run must create mTinyMachine before any callback arrives.
     */
    protected @Override synchronized void fwdEvent(String msg)
    {
        Log.d(LOG_TAG, "fwdEvent: " + msg);
        mTinyMachine.fireEvent(msg);
    }



    //----------------------------------------------------------------------------------------------
    @Override
    protected void run(TestCompleteCallback callback)
    {
        // The machine starts in START; the GO fired below moves it to READY_TO_CONNECT, which
        // begins the first connect.
        mTinyMachine = new TinyMachine(new TinyHandler(this), START);

        this.callback = callback;
        fwdEvent("GO");
    }


    private static final int START = 0;
    private static final int READY_TO_CONNECT = 1;
    private static final int CONNECTED = 2;
    private static final int DISCONNECT_HAPPENED = 3;
    private static final int RECONNECTED = 4;
    private static final int FINISHED = 7;
    private static final int TIMEOUT = 8;

    public static class TinyHandler
    {
        final static String LOG_TAG = TinyHandler.class.getCanonicalName();
        final Test_Reconnect mTestBase;

        TinyHandler(Test_Reconnect base)
        {
            mTestBase = base;
        }


        @StateHandler(state = START, type = 0)
        public void onEntry_START()
        {
            Log.d(LOG_TAG, "onEntry_START");
        }

        @StateHandler(state = START)
        public void onEvent_START(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_START:" + event);

            if ("GO".equals(event))
            {
                machine.transitionTo(READY_TO_CONNECT);
            }
            else if ("TIMEOUT".equals(event))
            {
                machine.transitionTo(TIMEOUT);
            }
        }


        /**
         * Wall-clock milliseconds passed between the handlers; being static, they are shared by
         * every TinyHandler instance and keep values from earlier sensors.
         */
        static long connectStartTime=0;
        static long disconnectTriggeredTime=0;
        static long disconnectTime=0;
        static long reconnectStartsTime=0;
        static long reconnectTime=0;



        @StateHandler(state = READY_TO_CONNECT, type = 0)
        public void onEntry_READY_TO_CONNECT()
        {
            Log.d(LOG_TAG, "onEntry_READY_TO_CONNECT");


            mTestBase.sensor = mTestBase.sensors.get(mTestBase.sensorIdx);
            Log.i("MDSConnectTest", "Connecting sensor: " + mTestBase.sensor.ble_address);
            mTestBase.setTimeout(MAX_CONNECTION_DURATION_MS);
            // Start of the "Connect duration" that CONNECTED reports.
            connectStartTime = new Date().getTime();
            mTestBase.connectSensor(mTestBase.sensor.ble_address); // on connectComplete -> machine.transitionTo(CONNECTED);

        }

        @StateHandler(state = READY_TO_CONNECT )
        public void onEvent_READY_TO_CONNECT(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_READY_TO_CONNECT:" + event);

            if ("onConnectionComplete".equals(event))
            {
                machine.transitionTo(CONNECTED);
            }
            else if ("TIMEOUT".equals(event))
            {
                machine.transitionTo(TIMEOUT);
            }
        }


        @StateHandler(state = CONNECTED, type = 0)
        public void onEntry_CONNECTED()
        {
            mTestBase.setTimeout(MAX_DISCONNECT_HAPPENS_TIMEOUT_MS);  // sensor disconnect is initiated: wait for onDisconnect callback
            // Measured from connectSensor to this point; e.g. a start at 1000 and arrival here at
            // 3500 gives 2500.
            long estimatedConnectTime = new Date().getTime()- connectStartTime;
            mTestBase.info.add("Connect duration: "+ estimatedConnectTime);

            long timeNow = new Date().getTime();
            // Asks the sensor to drop its link for TIME_TO_STAY_DISCONNECTED_SEC with the body
            // {"config":{"Timeout":60}}; the state change waits for the onDisconnect event rather
            // than for this response.
            String url = "suunto://" + mTestBase.sensor.device_serial +"/Test/DisconnectForAWhile";
            mTestBase.mMds.put(url, "{\"config\":{\"Timeout\":" + TIME_TO_STAY_DISCONNECTED_SEC +"}}", new MdsResponseListener() {
                @Override
                public void onSuccess(String data, MdsHeader header) {
                    // Success only stamps the trigger time that DISCONNECT_HAPPENED measures from;
                    // it does not change state.
                    disconnectTriggeredTime = new Date().getTime() +2000; // 2000 ms offset added to the trigger time
                    Log.i(LOG_TAG, "Device " + mTestBase.sensor.device_serial + " /Test/DisconnectForAWhile PUT succesful");
                }

                @Override
                public void onError(MdsException e) {
                    String error = "Device " + mTestBase.sensor.device_serial + " /Test/DisconnectForAWhile PUT returned error: " + e;
                    Log.e(LOG_TAG, error);
                    // A failed PUT is recorded but does not move the machine, which stays in
                    // CONNECTED until onDisconnect or TIMEOUT.
                    mTestBase.errors.add(error);
                }
            });
        }

        @StateHandler(state = CONNECTED)
        public void onEvent_CONNECTED(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_CONNECTED:" + event);

            if ("onDisconnect".equals(event))
            {
                machine.transitionTo(DISCONNECT_HAPPENED);
            }
            else if ("TIMEOUT".equals(event))
            {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = DISCONNECT_HAPPENED, type = 0)
        public void onEntry_DISCONNECT_HAPPENED()
        {

            // Delay from the stamped trigger time to this point; it depends on onSuccess having
            // set disconnectTriggeredTime for this sensor.
            long estimatedConnectTime = new Date().getTime() - disconnectTriggeredTime;
            mTestBase.info.add("Disconnect detected in " + estimatedConnectTime +" ms");


            // The reconnect is expected 60 s after the trigger, so the wait is the rest of that
            // period plus MAX_RECONNECT_HAPPENS_TIMEOUT_MS; a disconnect seen after 5000 ms gives
            // 60000 - 5000 + 30000 = 85000 ms.
            reconnectStartsTime = disconnectTriggeredTime + TIME_TO_STAY_DISCONNECTED_SEC*1000;
            long reconnectTimeout =  TIME_TO_STAY_DISCONNECTED_SEC*1000 - estimatedConnectTime + MAX_RECONNECT_HAPPENS_TIMEOUT_MS ;
            mTestBase.setTimeout((int) reconnectTimeout);

        }

        @StateHandler(state = DISCONNECT_HAPPENED )
        public void onEvent_DISCONNECT_HAPPENED(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_DISCONNECT_HAPPENED:" + event);

            if ("onConnectionComplete".equals(event))
            {
                machine.transitionTo(RECONNECTED);
            }
            else if ("TIMEOUT".equals(event))
            {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = RECONNECTED, type = 0)
        public void onEntry_RECONNECTED()
        {

            // Measured from the expected reconnect start, so a reconnect that comes early gives a
            // negative value.
            long estimatedReconnectTime = new Date().getTime() - reconnectStartsTime;
            mTestBase.info.add("Reconnect detected in " + estimatedReconnectTime +" ms");


            mTestBase.setTimeout(10000); // trigger disconnect and wait for onDisconnect callback
            mTestBase.disconnectSensor(mTestBase.sensor.ble_address);

            // Clearing sensor right after disconnectSensor makes the TIMEOUT handler skip a second
            // disconnect; the increment selects the next sensor.
            mTestBase.sensor = null;
            mTestBase.sensorIdx++;
        }

        @StateHandler(state = RECONNECTED )
        public void onEvent_RECONNECTED(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_RECONNECTED:" + event);


            if ("onDisconnect".equals(event))
            {
                // E.g. with two sensors, sensorIdx is 1 after the first, so the loop repeats;
                // after the second it is 2 and the test finishes.
                if(mTestBase.sensorIdx < mTestBase.sensors.size()) {
                    machine.transitionTo(READY_TO_CONNECT);
                }
                else {
                    machine.transitionTo(FINISHED);
                }
            }
            else if ("TIMEOUT".equals(event))
            {
                machine.transitionTo(TIMEOUT);
            }
        }
        @StateHandler(state = FINISHED, type = 0)
        public void onEntry_FINISHED()
        {
            mTestBase.cancelTimeout();
            // PASSED only when errors is empty, so MDS errors or a failed PUT fail the test even
            // when every sensor reconnected.
            mTestBase.callback.testCompleted(mTestBase.errors.size() == 0 ?TestResult.PASSED : TestResult.FAILED);
        }
        @StateHandler(state = TIMEOUT, type = 0)
        public void onEntry_TIMEOUT()
        {
            // sensor is already cleared when the timeout hits after RECONNECTED
            if (mTestBase.sensor != null)
                mTestBase.disconnectSensor(mTestBase.sensor.ble_address);
            // Reports FAILED regardless of earlier errors, after adding a Timeout entry.
            mTestBase.errors.add("Timeout");
            mTestBase.callback.testCompleted(TestResult.FAILED);
        }
    }
}
