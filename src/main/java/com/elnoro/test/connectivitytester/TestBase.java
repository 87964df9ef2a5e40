/*
 * Base for asynchronous connectivity tests: a subclass's run drives its own state machine, and
 * fwdEvent is the single entry point for events, including the TIMEOUT event that setTimeout posts
 * from a shared background thread. Sensors are connected through MDS by MAC address, each with its
 * own DisablableConnListener, which forwards connection callbacks to the overridable onConnect,
 * onConnectionComplete, onDisconnect and onError hooks until disconnectSensor has ended that
 * connection. Callers set the context, sensors and MDS object before running, and the context must
 * be set before getRxBleClient first builds the BLE client.
 */
package com.elnoro.test.connectivitytester;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.MdsException;
import com.polidea.rxandroidble2.RxBleClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Test case abstraction
 */
public abstract class TestBase {
    /**
     * Every URI below is this scheme prefix followed by a resource path.
     */
    public static final String SCHEME_PREFIX = "suunto://";
    public static final String URI_EVENTLISTENER = SCHEME_PREFIX + "MDS/EventListener";
    public static final String URI_CONNECTEDDEVICES = SCHEME_PREFIX + "MDS/ConnectedDevices";
    public static final String URI_MDSVERSION = SCHEME_PREFIX + "MDS/Whiteboard/MdsVersion";

    /**
     * Time limits in milliseconds made available to subclasses.
     */
    protected static final int MAX_GET_INFO_DURATION_MS = 2000;
    protected static final int MAX_GET_INFO_APP_DURATION_MS = 6000;
    protected static final int MAX_CONNECTION_DURATION_MS = 20000;
    protected static final int MAX_SUBSCRIPTION_STARTUP_LATENCY_MS = 10000;
    protected static final int MULTISUBSCRIPTION_IMU_SAMPLERATE = 13;

    /**
     * Receives the final TestResult; in Test_AllSensorsAvailable it is invoked from the state
     * entry handlers.
     */
    public interface TestCompleteCallback {
        void testCompleted(TestResult result);
    }

    /// Context/Activity
    protected Context mCtx;

    /// Test name
    public String testName;
    /// Test result
    public TestResult testResult;
    /// Test failure details
    public ArrayList<String> errors = new ArrayList<>();
    /**
     * Free-form notes gathered during a run, kept apart from errors.
     */
    public ArrayList<String> info = new ArrayList<>();
    /// List of Elnoro sensors to test
    public ArrayList<SensorInfo> sensors;

    /// MDS object for connecting and communicating with Elnoro sensors
    public Mds mMds;

    /// Listens too connect callbacks from MDS
    public Map<String, DisablableConnListener> mdsConnectionListeners = new HashMap<>();

    /// RxLibAble library base object
    private RxBleClient mBleClient;


    public void setContext(Context ctx) {
        mCtx = ctx;
    }

    public void setSensors(ArrayList<SensorInfo> _sensors) {
        sensors = _sensors;
    }

    public TestBase(String _testName) {
        testName = _testName;
        // Every test starts as UNDEFINED until a result is assigned.
        testResult = TestResult.UNDEFINED;
    }

    /**
     * Set MDS object where to connect
     */
    public void setMds(Mds mds) {
        mMds = mds;
    }

    /**
     * Returns null when the precondition held; subclasses override this to return a failure
     * message instead.
     */
    public String didTestPreconditionFail()
    {
        return null;
    }

    /**
     * Run a test; note this is asynchronous but must finish on test result callback.
     */
    protected abstract void run(TestCompleteCallback callback);

    /**
     * State machine event forwarding
     */
    protected abstract void fwdEvent(String event);

    /**
     * Get RxAndroidBle base client object
     */
    public RxBleClient getRxBleClient() {
        // Created lazily on the first call and then reused, so setContext must have run
        // beforehand.
        if (mBleClient == null) {
            mBleClient = RxBleClient.create(mCtx);
        }
        return mBleClient;
    }

    /**
     * Connect a Elnoro sensor by its Bluetooth MAC address
     */
    public void connectSensor(String MAC) {
        Log.d("TestBase", "connectSensor(): "+MAC);
        // A fresh listener for each connect, stored by MAC so that disconnectSensor can find it;
        // connecting the same MAC again replaces the earlier entry in the map.
        DisablableConnListener mdsConnectionListener = new DisablableConnListener(this);
        mdsConnectionListeners.put(MAC, mdsConnectionListener);
        mMds.connect(MAC, mdsConnectionListener);
    }

    /**
     * Empty hooks that subclasses override; they are reached only through an enabled
     * DisablableConnListener.
     */
    public void onConnect(String macAddress) {

    }

    public void onConnectionComplete(String macAddress, String serial) {

    }

    public void onDisconnect(String macAddress) {
    }

    public void onError(MdsException e) {

    }

    public void disconnectSensor(String MAC) {
        Log.d("TestBase", "disconnectSensor(): "+MAC);
        // Requires an earlier connectSensor for this MAC. Marking the listener before
        // disconnecting lets it still forward the coming onDisconnect and then drop any later
        // callbacks.
        mdsConnectionListeners.get(MAC).markDisconnected();
        mMds.disconnect(MAC);
    }

    // Timeout future
    static ExecutorService timeoutExecutor = Executors.newSingleThreadExecutor();
    /**
     * The pending timeout of this test; only one is kept, because setTimeout cancels the previous
     * one first. The executor above is static and single-threaded, so timeout tasks from all tests
     * run one after another.
     */
    Future timeoutFuture = null;

    protected void setTimeout(int timeoutMS) {
        cancelTimeout();

        Log.i("TIMEOUT", "(Re-)Setting timeout for " + timeoutMS + " ms.");
        // The task sleeps and then posts TIMEOUT through fwdEvent on the executor thread;
        // cancelling it interrupts the sleep, so the event is skipped. For example,
        // setTimeout(30000) followed by setTimeout(5000) leaves only the 5 s task able to fire.
        timeoutFuture = timeoutExecutor.submit(() -> {
            try {
                Thread.sleep(timeoutMS);
                fwdEvent("TIMEOUT");
            } catch (InterruptedException e) {
                Log.d("TimeoutFuture","Timeout cancelled.");
            }
        });
    }

    protected void cancelTimeout() {
        if (timeoutFuture != null) {
            if (!timeoutFuture.isDone() && !timeoutFuture.isCancelled()) {
                // cancel(true) interrupts a running task, which then ends through the
                // InterruptedException branch.
                timeoutFuture.cancel(true);
            }
        }
        // Cleared in every case, so a later cancelTimeout has nothing left to do.
        timeoutFuture = null;
    }

    /**
     * The Gson names map the JSON keys Body and Timestamp of a measurement notification.
     */
    public static class MeasNotificationResponse {
        @SerializedName("Body")
        public final Body body;

        public MeasNotificationResponse(Body bdy) {
            body = bdy;
        }

        public static class Body {
            @SerializedName("Timestamp")
            public final long timestamp;

            /**
             * When built without data, the timestamp is 0.
             */
            public Body() {
                timestamp = 0;
            }

        }
    }


    /**
     * Result
     */
    public enum TestResult {
        UNDEFINED, PASSED, FAILED, SKIPPED,
    }

    /**
     * This wrapper is used to discard messages regarding connection statuses after test case has finished
     */
    static class DisablableConnListener implements MdsConnectionListener {
        final TestBase test;
        private boolean mIsEnabled;
        private boolean mMarkDisconnected;
        private boolean mIsBLEConnected;

        /**
         * If the link is already down, the listener is disabled at once; otherwise the next
         * onDisconnect is still forwarded and only later callbacks are dropped. For example,
         * onConnect, then markDisconnected, then onDisconnect reaches the test once, and an
         * onConnect after that is ignored.
         */
        public void markDisconnected() {
            Log.d("DisablableConnListener","markDisconnected() mIsEnabled: "+mIsEnabled);
            this.mMarkDisconnected = true;
            if (!mIsBLEConnected) {
                mIsEnabled = false;
            }
        }

        public DisablableConnListener(TestBase _test) {
            test = _test;
            mIsEnabled = true;
            mIsBLEConnected = false;
            mMarkDisconnected = false;
        }


        @Override
        public void onConnect(String macAddress) {
            Log.d("DisablableConnListener","onConnect: "+macAddress+", mIsEnabled: "+mIsEnabled);
            // Tracked even while disabled, so that markDisconnected knows whether a disconnect is
            // still to come.
            mIsBLEConnected = true;
            if (mIsEnabled) {
                test.onConnect(macAddress);
            }
        }

        @Override
        public void onConnectionComplete(String macAddress, String serial) {
            Log.d("DisablableConnListener","onConnectionComplete: "+macAddress+", mIsEnabled: "+mIsEnabled);
            if (mIsEnabled) {
                test.onConnectionComplete(macAddress, serial);
            }
        }

        @Override
        public void onError(MdsException e) {
            Log.d("DisablableConnListener","onError: "+e+", mIsEnabled: "+mIsEnabled);
            if (mIsEnabled) {
                test.onError(e);
            }
        }

        @Override
        public void onDisconnect(String macAddress) {
            Log.d("DisablableConnListener","onDisconnect: "+macAddress+", mIsEnabled: "+mIsEnabled);
            mIsBLEConnected = false;
            if (mIsEnabled) {
                test.onDisconnect(macAddress);
            }
            // Disabling only after forwarding lets the test see the disconnect it asked for.
            if (mMarkDisconnected) {
                mIsEnabled = false;
            }
        }
    }

    public static class TestStepResult {
        public String message;
        public TestBase step;
    }

}
