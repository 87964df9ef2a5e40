/*
 * Precondition test that scans for BLE devices until every listed sensor has a Bluetooth address.
 * Each named advertisement whose name ends with a sensor's serialPostfix stores that device's MAC
 * in the sensor and fires ScanRes. A TinyMachine moves from START to SOME_SENSORS_FOUND on
 * ScanStarted and re-checks all sensors on each ScanRes. Finding them all cancels the timeout,
 * stops the scan and reports PASSED; a 30 s TIMEOUT stops the scan, records an error and a
 * precondition message, and reports FAILED.
 */
package com.elnoro.test.connectivitytester.testcases;

import android.util.Log;

import com.elnoro.test.connectivitytester.SensorInfo;
import com.elnoro.test.connectivitytester.TestBase;
import com.elnoro.test.connectivitytester.TestCase;
import com.polidea.rxandroidble2.scan.ScanSettings;

import de.halfbit.tinymachine.StateHandler;
import de.halfbit.tinymachine.TinyMachine;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

@TestCase
public class Test_AllSensorsAvailable extends TestBase {
    static final String LOG_TAG = Test_AllSensorsAvailable.class.getName();
    private static final int SCAN_SENSORS_FOUND_TIMEOUT_MS = 30000;

    private static final int START = 0;
    private static final int SOME_SENSORS_FOUND = 1;
    private static final int ALL_SENSORS_FOUND = 2;
    private static final int TIMEOUT = 3;

    /**
     * Null until the timeout path sets a message; returned by didTestPreconditionFail.
     */
    private String mPreconditionResult;

    private TinyMachine mTinyMachine;
    TestCompleteCallback callback;
    Disposable scanSubscription;

    public Test_AllSensorsAvailable() {
        super("PreCondition/AllSensorsAvailable");
        mPreconditionResult = null;
    }

    @Override
    public String didTestPreconditionFail()
    {
        return mPreconditionResult;
    }


    /**
     * True only when every sensor has an address; an empty sensor list also gives true.
     */
    private boolean allSensorsAvailable() {
        boolean allOk = true;
        for (SensorInfo si : sensors) {
            allOk = allOk && (si.ble_address != null);
        }
        return allOk;
    }

    /**
     * Synchronized because events arrive both from the scan's io thread and from the timeout
     * executor thread.
     */
    protected synchronized void fwdEvent(String event) {
        Log.d(LOG_TAG, "fwdEvent: " + event);
        mTinyMachine.fireEvent(event);
    }

    private void startScanning() {
        scanSubscription = getRxBleClient().scanBleDevices(new ScanSettings.Builder().build())
                .observeOn(Schedulers.io())
                .subscribe(
                        scanResult -> {
                            Log.d(LOG_TAG, "scanResult: " + scanResult);

                            // Devices without a name are skipped and fire no event.
                            if (scanResult.getBleDevice() != null) {

                                if (scanResult.getBleDevice().getName() != null) {
                                    Log.d("Scan", "Scan result: " + scanResult.getBleDevice().getName());

                                    String name = scanResult.getBleDevice().getName();
                                    for (SensorInfo si : sensors) {
                                        // A later device whose name matches the same postfix
                                        // overwrites the stored address.
                                        if (name.endsWith(si.serialPostfix)) {
                                            si.ble_address = scanResult.getBleDevice().getMacAddress();
                                        }
                                    }
                                    // Fired for every named device, matching or not; the state
                                    // machine then decides through allSensorsAvailable.
                                    fwdEvent("ScanRes");
                                }

                            }
                        },
                        throwable -> {
                            Log.e(LOG_TAG, "scan error: ", throwable);
                            // Scan errors are only added to errors, and the pending timeout is
                            // left running.
                            errors.add(""+throwable);
                        }
                );

        // The timeout is armed before ScanStarted moves the machine out of START.
        setTimeout(SCAN_SENSORS_FOUND_TIMEOUT_MS);
        fwdEvent("ScanStarted");
    }

    /**
     * Run a test; note this is asynchronous but must finish on test result callback.
     */
    @Override
    protected void run(TestCompleteCallback callback) {
        // The machine must exist before scanning starts, because scan results call fwdEvent
        // straight away.
        mTinyMachine = new TinyMachine(new TinyHandler(this), START);
        this.callback = callback;
        startScanning();
    }

    /**
     * Conventional/Boring TinyMachine style handler
     */
    public static class TinyHandler {
        static final String LOG_TAG = TinyHandler.class.getCanonicalName();
        final Test_AllSensorsAvailable mTestBase;

        TinyHandler(Test_AllSensorsAvailable test) {
            mTestBase = test;
        }

        // type = 0 marks a state entry handler
        @StateHandler(state = START, type = 0)
        public void onEntry_START() {
            // things to execute when entering this state
            Log.d(LOG_TAG, "onEntry_START");
        }

        @StateHandler(state = START)
        public void onEvent_START(String event, TinyMachine machine) {
            // define transitions - if reacts to ScanStarted, goes to SOME_SENSOR_FOUND. If
            // reacts to TIMEOUT, goes to TIMEOUT
            Log.d(LOG_TAG, "onEvent_START:" + event);
            // START reacts only to ScanStarted and TIMEOUT; a ScanRes arriving in this state is
            // not acted on.
            if ("ScanStarted".equals(event)) {
                machine.transitionTo(SOME_SENSORS_FOUND);
            } else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = SOME_SENSORS_FOUND)
        public void onEvent_SOME_SENSORS_FOUND(String event, TinyMachine machine) {
            // SOME_SENSORS_FOUND goes to ALL_SENSORS_FOUND at ScanRes only if all sensors
            // found
            Log.d(LOG_TAG, "onEvent_SOME_SENSORS_FOUND:" + event);
            if ("ScanRes".equals(event)) {
                if (mTestBase.allSensorsAvailable()) {
                    machine.transitionTo(ALL_SENSORS_FOUND);
                } else {
                    // Stays in SOME_SENSORS_FOUND and waits for the next scan result or TIMEOUT.
                    machine.transitionTo(SOME_SENSORS_FOUND);
                }
            } else if ("TIMEOUT".equals(event)) {
                machine.transitionTo(TIMEOUT);
            }
        }

        @StateHandler(state = ALL_SENSORS_FOUND, type = 0)
        public void onEntry_ALL_SENSORS_FOUND() {
            // Cancelling first keeps a later TIMEOUT from reaching the machine after the test has
            // passed.
            mTestBase.cancelTimeout();
            // things to execute when entering this state
            mTestBase.scanSubscription.dispose();
            mTestBase.callback.testCompleted(TestResult.PASSED);
        }

        @StateHandler(state = TIMEOUT, type = 0)
        public void onEntry_TIMEOUT() {
            // things to execute when entering this state
            mTestBase.scanSubscription.dispose();
            mTestBase.errors.add("Timeout");
            // This message makes didTestPreconditionFail report a failure.
            mTestBase.mPreconditionResult = "Not all listed sensors found available in scan";
            mTestBase.callback.testCompleted(TestResult.FAILED);
        }

    }

}
