/*
 * Connects every configured sensor at once and checks that the connections stay up for five
 * minutes. fwdEvent passes connection callbacks as string events to a TinyMachine. Its TinyHandler
 * counts two onConnectionComplete events to reach BOTH_CONNECTED and fails the test on any
 * onDisconnect before the five-minute timer runs out. When that timer fires, the sensors are
 * disconnected and up to two onDisconnect events are awaited for 20 s. FINISHED reports PASSED
 * only if errors is empty. run must be called before any callback, since it creates the machine.
 */
package com.elnoro.test.connectivitytester.testcases;

import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.test.connectivitytester.SensorInfo;
import com.elnoro.test.connectivitytester.TestBase;
import com.elnoro.test.connectivitytester.TestCase;

import de.halfbit.tinymachine.StateHandler;
import de.halfbit.tinymachine.TinyMachine;

import java.util.concurrent.Future;

@TestCase
public class Test_MultiSensorConnectionStability extends TestBase {
    static final String LOG_TAG = Test_MultiSensorConnectionStability.class.getName();

    private static final int START = 0;
    private static final int READY_TO_CONNECT = 1;
    private static final int ONE_CONNECTED = 2;
    private static final int BOTH_CONNECTED = 3;
    private static final int CONNECTION_LONG_ENOUGH = 4;
    private static final int ONE_DISCONNECTED = 5;
    private static final int BOTH_DISCONNECTED = 6;
    private static final int FINISHED = 7;
    private static final int TIMEOUT = 8;

    /**
     * 5 * 60 * 1000 = 300000 ms that both connections must survive; reaching it is the success
     * path.
     */
    private static final int MINIMUM_TIME_WITHOUT_DISCONNECTS_MS = 5 * 60 * 1000;

    private TinyMachine mTinyMachine;
    TestCompleteCallback callback;

    Future timeoutFuture;

    public Test_MultiSensorConnectionStability() {
        super("MultisensorTests/ConnectionStability");
    }

    @Override
    public void onConnect(String bleAddress) {
        Log.d(LOG_TAG, "BLE connected: " + bleAddress);
        fwdEvent("onConnect");
    }

    @Override
    public void onConnectionComplete(String macAddress, String serial) {
        Log.d(LOG_TAG, "Whiteboard connected. mac: " + macAddress + ", serial: " + serial );
        // Find which sensor this is
        for (SensorInfo s : sensors)
        {
            // MAC addresses are compared ignoring case; every sensor with a matching address gets
            // the serial, and an unknown address changes none.
            if (s.ble_address.equalsIgnoreCase(macAddress))
            {
                s.device_serial=serial;
            }
        }
        fwdEvent("onConnectionComplete");
    }

    @Override
    public void onError(MdsException e) {
        Log.d(LOG_TAG, "MDS error: " + e);
        // Only READY_TO_CONNECT reacts to "onError"; in later states the error is just recorded,
        // which still makes FINISHED report FAILED.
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
        // GO moves straight to READY_TO_CONNECT, which starts connecting every sensor.
        this.fwdEvent("GO");
    }

    public static class TinyHandler
    {
        final static String LOG_TAG = TinyHandler.class.getCanonicalName();
        final Test_MultiSensorConnectionStability mTestBase;

        TinyHandler(Test_MultiSensorConnectionStability _base) { mTestBase=_base;}

        @StateHandler(state = START, type = StateHandler.Type.OnEntry)
        public void onEntry_START()
        {
            Log.d(LOG_TAG, "onEntry_START");
        }

        @StateHandler(state=START)
        public void onEvent_START(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_START:" + event);

            // Only GO is handled here; any other event in START is ignored.
            if ("GO".equals(event))
            {
                tinyMachine.transitionTo(READY_TO_CONNECT);
            }
        }

        @StateHandler(state = READY_TO_CONNECT, type = StateHandler.Type.OnEntry)
        public void onEntry_READY_TO_CONNECT( )
        {
            Log.d(LOG_TAG, "onEntry_READY_TO_CONNECT");
            // 20 s for both connections to complete.
            mTestBase.setTimeout(MAX_CONNECTION_DURATION_MS);
            // Connect all sensors
            for (SensorInfo si : mTestBase.sensors) {
                Log.i("MDSConnectTest", "Connecting sensor: "+ si.ble_address);
                // Every connect is started before any completion is awaited; the following states
                // count completions, not which sensor sent them.
                mTestBase.connectSensor(si.ble_address);
            }
        }

        @StateHandler(state=READY_TO_CONNECT)
        public void onEvent_READY_TO_CONNECT(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_READY_TO_CONNECT:" + event);

            if ("onConnectionComplete".equals(event))
            {
                      // The first completion from any sensor; the machine does not check which one
                      // it was.
                      tinyMachine.transitionTo(ONE_CONNECTED);
            }
            else if ("onError".equals(event)) {
                // An error while connecting ends the test through FINISHED, which also disconnects
                // every sensor.
                mTestBase.errors.add("Error on connection");
                tinyMachine.transitionTo(FINISHED);
            }
            else if ("TIMEOUT".equals(event)) {
                // errors then holds both this entry and the "Timeout" added on TIMEOUT entry.
                mTestBase.errors.add("Connection timeout");
                tinyMachine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = ONE_CONNECTED, type = StateHandler.Type.OnEntry)
        public void onEntry_ONE_CONNECTED()
        {
        }

        @StateHandler(state=ONE_CONNECTED)
        public void onEvent_ONE_CONNECTED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_ONE_CONNECTED:" + event);
            if ("onConnectionComplete".equals(event))
            {
                // A second completion counts as two sensors up; BOTH_CONNECTED ignores further
                // completions.
                tinyMachine.transitionTo(BOTH_CONNECTED);
            }
            else if ("onDisconnect".equals(event)) {
                mTestBase.errors.add("Disconnect happened.");
                tinyMachine.transitionTo(FINISHED);
            }
            else if ("TIMEOUT".equals(event))
            {
                // The second connection never completed.
                mTestBase.errors.add("Connection timeout");
                tinyMachine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = BOTH_CONNECTED, type = StateHandler.Type.OnEntry)
        public void onEntry_BOTH_CONNECTED()
        {
            // Replaces the connection timeout; from here a timeout means no disconnect was seen
            // for five minutes.
            mTestBase.setTimeout(MINIMUM_TIME_WITHOUT_DISCONNECTS_MS);
        }

        @StateHandler(state=BOTH_CONNECTED)
        public void onEvent_BOTH_CONNECTED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_BOTH_CONNECTED:" + event);

            if ("onDisconnect".equals(event))
            {
                mTestBase.errors.add("Disconnect happened.");
                tinyMachine.transitionTo(FINISHED);
            }
            else if ("TIMEOUT".equals(event))
            {
                // Here the timeout is the pass condition, so it moves on instead of failing.
                tinyMachine.transitionTo(CONNECTION_LONG_ENOUGH);
            }
        }

        @StateHandler(state = CONNECTION_LONG_ENOUGH, type = StateHandler.Type.OnEntry)
        public void onEntry_CONNECTION_LONG_ENOUGH()
        {
            // 20 s for the disconnects below to be reported.
            mTestBase.setTimeout(20*1000);
            // Now close
            for (SensorInfo si : mTestBase.sensors)
                mTestBase.disconnectSensor(si.ble_address);
        }

        @StateHandler(state=CONNECTION_LONG_ENOUGH)
        public void onEvent_CONNECTION_LONG_ENOUGH(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_CONNECTION_LONG_ENOUGH:" + event);
            if ("onDisconnect".equals(event))
            {
                tinyMachine.transitionTo(ONE_DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event)) {
                // A slow disconnect is not an error: the test finishes without adding to errors,
                // and FINISHED disconnects all sensors again.
                tinyMachine.transitionTo(FINISHED);
            }
        }

        @StateHandler(state = ONE_DISCONNECTED, type = StateHandler.Type.OnEntry)
        public void onEntry_ONE_DISCONNECTED()
        {
        }

        @StateHandler(state=ONE_DISCONNECTED)
        public void onEvent_ONE_DISCONNECTED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_ONE_DISCONNECTED:" + event);

            if ("onDisconnect".equals(event))
            {
                tinyMachine.transitionTo(BOTH_DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event))
            {
                // Only one onDisconnect arrived within 20 s; this is not recorded as an error
                // either.
                tinyMachine.transitionTo(FINISHED);
            }
        }

        @StateHandler(state = BOTH_DISCONNECTED, type = StateHandler.Type.OnEntry)
        public void onEntry_BOTH_DISCONNECTED()
        {
            // Fires an event to its own machine so the BOTH_DISCONNECTED handler moves on to
            // FINISHED.
            mTestBase.fwdEvent("DisconnectDone");
        }

        @StateHandler(state=BOTH_DISCONNECTED)
        public void onEvent_BOTH_DISCONNECTED(String event, TinyMachine tinyMachine)
        {
            Log.d(LOG_TAG, "onEvent_BOTH_DISCONNECTED:" + event);

            if ("DisconnectDone".equals(event))
            {
                tinyMachine.transitionTo(FINISHED);
            }
        }

        @StateHandler(state = FINISHED, type = StateHandler.Type.OnEntry)
        public void onEntry_FINISHED() {
            // Cancelled before reporting so that no TIMEOUT event follows the result.
            mTestBase.cancelTimeout();
            // A sensor still connected after an error or a disconnect is closed too.
            for (SensorInfo si : mTestBase.sensors)
                mTestBase.disconnectSensor(si.ble_address);
            mTestBase.callback.testCompleted( (mTestBase.errors.size()==0) ? TestResult.PASSED : TestResult.FAILED);
        }

        @StateHandler(state = TIMEOUT, type = StateHandler.Type.OnEntry)
        public void onEntry_TIMEOUT() {
            // Every sensor is disconnected whether or not it connected, and the result is FAILED
            // whatever errors holds.
            for (SensorInfo si : mTestBase.sensors)
                mTestBase.disconnectSensor(si.ble_address);
            mTestBase.cancelTimeout();
            mTestBase.errors.add("Timeout");
            mTestBase.callback.testCompleted(TestResult.FAILED);
        }
    }
}
