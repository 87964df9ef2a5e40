/*
 * Connects the first sensor in the inherited sensors list and checks that it stays connected for
 * five minutes, using a TinyMachine driven by the nested TinyHandler. Lifecycle callbacks and run
 * feed string events to the machine through fwdEvent. A "TIMEOUT" event while CONNECTED counts as
 * success and leads to a deliberate disconnect, then DISCONNECTED and FINISHED. A disconnect
 * during the wait records an error and finishes at once. Timeouts while connecting or
 * disconnecting end in TIMEOUT and FAILED, and otherwise the errors list decides PASSED or FAILED
 * in FINISHED.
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

/*
    Verify that a connected Elnoro sensor stays connected without disconnects for MINIMUM_TIME_WITHOUT_DISCONNECTS_MS
 */
@TestCase
public class Test_SingleSensorConnectionStability extends TestBase {



    static final String LOG_TAG = Test_SingleSensorConnectionStability.class.getName();

    /**
     * The required stable period, 300000 ms, armed as the timeout while CONNECTED.
     */
    private static final int MINIMUM_TIME_WITHOUT_DISCONNECTS_MS = 5*60*1000; // 5 minutes

    private TinyMachine mTinyMachine;
    TestBase.TestCompleteCallback callback;


    Future timeoutFuture;
    /**
     * Fixed at 0, so only the first sensor is ever tested.
     */
    final int sensorIdx = 0;
    SensorInfo sensor = null;


    public Test_SingleSensorConnectionStability() {
        super("SimpleTests/ConnectionStability");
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
        // Stores the serial on the sensor picked in READY_TO_CONNECT; sensor must be non-null
        // here.
        sensor.device_serial = serial;
        fwdEvent("onConnectionComplete");

    }

    public @Override void onError(MdsException e)
    {
        Log.d(LOG_TAG, "MDS error: " + e);
        // Only READY_TO_CONNECT reacts to the "onError" event, by finishing; in other states this
        // errors entry alone records the error and fails the result.
        errors.add(""+e);
        fwdEvent("onError");
    }

    public @Override void onDisconnect(String address)
    {
        Log.d(LOG_TAG, "onDisconnect");

        fwdEvent("onDisconnect");
    }


    protected @Override synchronized void fwdEvent(String msg)
    {
        Log.d(LOG_TAG, "fwdEvent: " + msg);
        // Null until run builds the machine; an event arriving earlier is logged and dropped
        // instead of throwing.
        if(mTinyMachine != null)
            mTinyMachine.fireEvent(msg);
        else
            Log.e(LOG_TAG, "mTinyMachine == null! event lost.");

    }



    //----------------------------------------------------------------------------------------------
    @Override
    protected void run(TestCompleteCallback callback)
    {
        // The machine starts in START; GO then moves it to READY_TO_CONNECT, which begins the
        // connect.
        mTinyMachine = new TinyMachine(new TinyHandler(this), START);

        this.callback = callback;
        fwdEvent("GO");
    }


    private static final int START = 0;
    private static final int READY_TO_CONNECT = 1;
    private static final int CONNECTED = 2;
    private static final int CONNECTION_LONG_ENOUGH = 3;
    private static final int DISCONNECTED =5;
    private static final int FINISHED = 6;
    private static final int TIMEOUT = 7;


    public static class TinyHandler
    {
        final static String LOG_TAG = TinyHandler.class.getCanonicalName();
        final Test_SingleSensorConnectionStability mTestBase;

        TinyHandler(Test_SingleSensorConnectionStability base)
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
        }

        @StateHandler(state = READY_TO_CONNECT, type = 0)
        public void onEntry_READY_TO_CONNECT()
        {
            Log.d(LOG_TAG, "onEntry_READY_TO_CONNECT");


            mTestBase.sensor = mTestBase.sensors.get(mTestBase.sensorIdx);
            Log.i("MDSConnectTest", "Connecting sensor: " + mTestBase.sensor.ble_address);
            mTestBase.setTimeout(MAX_CONNECTION_DURATION_MS);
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
            // This is a separate if rather than else-if; "onConnectionComplete" matches neither
            // test below, so that event only moves the machine to CONNECTED.
            if ("onError".equals(event))
            {

                mTestBase.errors.add("Error on connection");
                machine.transitionTo(FINISHED);
            }
            else if ("TIMEOUT".equals(event))
            {
                // The TIMEOUT handler then adds "Timeout" as well, so both entries appear in
                // errors.
                mTestBase.errors.add("Connection timeout");
                machine.transitionTo(TIMEOUT);
            }
        }



        @StateHandler(state = CONNECTED, type = 0)
        public void onEntry_CONNECTED()
        {
            // The CONNECTED event handler treats a TIMEOUT event here as the stability window
            // having passed.
            mTestBase.setTimeout(MINIMUM_TIME_WITHOUT_DISCONNECTS_MS);
        }

        @StateHandler(state = CONNECTED)
        public void onEvent_CONNECTED(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_CONNECTED:" + event);

            if ("onDisconnect".equals(event))
            {
                // Any disconnect before the window has passed fails the test.
                mTestBase.errors.add("Disconnect happened.");
                machine.transitionTo(FINISHED);
            }
            else if ("TIMEOUT".equals(event))
            {
                machine.transitionTo(CONNECTION_LONG_ENOUGH);
            }
        }

        @StateHandler(state = CONNECTION_LONG_ENOUGH, type = 0)
        public void onEntry_CONNECTION_LONG_ENOUGH()
        {
            // Cancels the timeout before the deliberate disconnect; the onDisconnect that follows
            // moves the machine to DISCONNECTED.
            mTestBase.cancelTimeout();
            mTestBase.disconnectSensor(mTestBase.sensor.ble_address);
        }

        @StateHandler(state = CONNECTION_LONG_ENOUGH)
        public void onEvent_CONNECTION_LONG_ENOUGH(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_CONNECTION_LONG_ENOUGH:" + event);

            if ("onDisconnect".equals(event))
            {
                machine.transitionTo(DISCONNECTED);
            }
            else if ("TIMEOUT".equals(event))
            {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = DISCONNECTED, type = 0)
        public void onEntry_DISCONNECTED()
        {

            // fwdEvent is synchronized, but Java monitors are reentrant, so calling it from inside
            // an event being forwarded on the same thread does not block.
            mTestBase.sensor = null;
            mTestBase.fwdEvent("DisconnectDone");
        }

        @StateHandler(state = DISCONNECTED )
        public void onEvent_DISCONNECTED(String event, TinyMachine machine)
        {
            Log.d(LOG_TAG, "onEvent_DISCONNECTED:" + event);

            if ("DisconnectDone".equals(event))
            {
                machine.transitionTo(FINISHED);
            }

        }

        @StateHandler(state = FINISHED, type = 0)
        public void onEntry_FINISHED()
        {
            mTestBase.cancelTimeout();
            // PASSED only if no error was added, e.g. no disconnect during the window and no MDS
            // error.
            mTestBase.callback.testCompleted(mTestBase.errors.size() == 0 ?TestResult.PASSED : TestResult.FAILED);
        }

        @StateHandler(state = TIMEOUT, type = 0)
        public void onEntry_TIMEOUT()
        {
            // sensor is still set in READY_TO_CONNECT and CONNECTION_LONG_ENOUGH, the two states
            // that move here.
            mTestBase.disconnectSensor(mTestBase.sensor.ble_address);
            mTestBase.errors.add("Timeout");
            mTestBase.callback.testCompleted(TestResult.FAILED);
        }
    }
}
