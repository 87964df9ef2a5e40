package com.elnoro.test.connectivitytester.testcases;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.elnoro.test.connectivitytester.TestBase;
import com.elnoro.test.connectivitytester.TestCase;

import java.util.Set;

/**
 * Test that there is no prior-pairings with Elnoro devices.
 */
@TestCase
public class Test_NoPairedSensors extends TestBase
{
    TestCompleteCallback callback;


    public Test_NoPairedSensors() {
        super("PreCondition/NoPairedSensors");

        buildFSM();
    }

    /**
     * Explanation why the precondition failed, or null when it did not fail.
     */
    private String mPreconditionResult = null;

    @Override
    public String didTestPreconditionFail() {
        return mPreconditionResult;
    }


    @Override
    protected synchronized void fwdEvent(String event) {
        Log.e("Test_NoPairedSensors", "fwdEvent: " + event);
    }

    @Override
    protected void run(TestBase.TestCompleteCallback callback) {
        this.callback = callback;

        BluetoothAdapter ba =  BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = ba.getBondedDevices();

        for (BluetoothDevice dev : devices)
        {
            String name = dev.getName();
            if (name != null && name.startsWith("Elnoro")) {
                mPreconditionResult = "There is a bonded Elnoro device: "+dev.getName();

                // Test failed, report...
                callback.testCompleted(TestResult.FAILED);
                return;
            }
        }

        // Test passed, no bonded Elnoro devices, report success!
        callback.testCompleted(TestResult.PASSED);
    }

    private void buildFSM()
    {
        /* NOP! */
    }

}
