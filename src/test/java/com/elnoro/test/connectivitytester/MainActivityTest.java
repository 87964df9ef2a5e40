/*
 * Drives MainActivity end to end under Robolectric. Each test builds the activity with setup(),
 * acts on its views or on the Bluetooth and permission shadows, and then idles the main looper
 * through Bench.waitUntil until a log line or a view state shows the outcome. Outcomes are read
 * back from three places: the Android log (where the Amplitude events and the MdsVersion answer
 * are written), the result list's adapter rows, and the latest dialog. MainActivity.sTestClasses
 * is static, so tests that shorten it depend on the @After hook to put the full step list back.
 */
package com.elnoro.test.connectivitytester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoro.test.connectivitytester.testcases.Test_AllSensorsAvailable;
import com.elnoro.test.connectivitytester.testcases.Test_ConnectInfoDisconnect;
import com.elnoro.test.connectivitytester.testcases.Test_NoPairedSensors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application; its shadow grants and denies permissions and records the popup
     * windows shown.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is created, before any test swaps in a shorter list, so
     * restoreSteps can put the full sequence back.
     */
    private final Class[] allSteps = MainActivity.sTestClasses;

    @Before
    public void bluetoothOn() {
        // An enabled adapter and granted coarse location are the baseline for every test; the
        // permission test revokes location itself before building the activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void restoreSteps() {
        // Without this, a test's shortened step list would stay in the static field and change
        // which steps every later test in the same JVM runs.
        MainActivity.sTestClasses = allSteps;
    }

    /**
     * Reads a TextView's text as a String; an id that names a view of another type throws
     * ClassCastException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenShowsDefaultsAndAsksMdsVersion() throws Exception {
        // setup() takes the activity through create, start and resume, so each check sees the
        // resumed screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("182730000033", text(activity, R.id.editSerial1));
        assertEquals("", text(activity, R.id.editSerial2));
        assertTrue(activity.findViewById(R.id.buttonStartTestRun).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.ctrlActivityIndicator).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listTestResult)).getAdapter().getCount());
        // The version answer arrives on the Mds thread, so the log line can appear only after some
        // polling; the wait idles the looper every 20 ms until the line shows or 5 s pass.
        Bench.waitUntil(() -> Bench.logged("MainActivity", "GET MdsVersion: ") != null, 5);
        // The logged body is a JSON object whose Content key holds the library version that
        // Mds.get returns for the MdsVersion URI.
        assertEquals("{\"Content\":\"1.0.0\"}", Bench.logged("MainActivity", "GET MdsVersion: "));
    }

    @Test
    public void permissionsAreAskedOneAtATimeUntilAllGranted() {
        // Location is denied before the activity exists, so the first thing the activity asks for
        // is coarse location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The expected request sequence: i=0 asks for location and is denied, i=1 asks for
        // location again and is granted, then i=2 and i=3 ask for read and write storage one at a
        // time.
        String[] order = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (int i = 0; i < order.length; i++) {
            // Each pass reads the request that the activity made in answer to the previous
            // dispatch; a request for several permissions at once would fail assertArrayEquals.
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertArrayEquals(new String[]{order[i]}, request.requestedPermissions);
            // The first answer is a denial, which asks again; the others grant.
            boolean granted = i > 0;
            if (granted) {
                // The permission is granted in the shadow before dispatch, so any later check by
                // the activity sees it as held.
                shadowOf(app).grantPermissions(order[i]);
            }
            // Answered the way the system answers: through the activity's dispatch.
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            // The dispatch method is not public, so it is called reflectively with the request
            // code that the activity chose; this reaches onRequestPermissionsResult by the same
            // route a system answer takes.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
            if (i == order.length - 1) {
                // After the last grant no new request is made, so the latest request is still the
                // write-storage one answered in this pass.
                assertSame(request, shadow.getLastRequestedPermission());
            }
        }
    }

    @Test
    public void infoPopupOpensAndClosesOnTouch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The info button is found as the second child of the start button's parent, not by id, so
        // this test depends on the order of that layout.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.buttonStartTestRun).getParent();

        buttons.getChildAt(1).performClick();
        // getLatestPopupWindow gives the popup most recently shown in this application, which here
        // is the one opened by the click.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1,1) on the popup's content dismisses it; no ACTION_UP is sent.
        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void startRunsTheStepsAndReportsTheRun() throws Exception {
        // Each Bench sensor has its own address and serial, and the adapter knows that address
        // under an Elnoro name.
        SensorInfo first = Bench.sensor();
        SensorInfo second = Bench.sensor();
        // Only two steps run, the precondition scan and the connect step, so the report's counts
        // are out of 2.
        MainActivity.sTestClasses = new Class[]{Test_AllSensorsAvailable.class, Test_ConnectInfoDisconnect.class};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both files exist before Start so the test can check what the run removes: afterward the
        // cache file is gone and results.txt remains.
        activity.openFileOutput("mdcache_1.json", 0).close();
        activity.openFileOutput("results.txt", 0).close();
        ((EditText) activity.findViewById(R.id.editSerial1)).setText(first.serialPostfix);
        ((EditText) activity.findViewById(R.id.editSerial2)).setText(second.serialPostfix);

        activity.findViewById(R.id.buttonStartTestRun).performClick();
        // Checked straight after the click, before any wait idles the looper.
        assertEquals(Collections.singletonList("results.txt"), Arrays.asList(activity.fileList()));
        // The label shows the running step as group/name; waiting for it confirms the run has
        // begun before the busy UI is checked.
        Bench.waitUntil(() -> text(activity, R.id.textViewCurrentTest).equals("PreCondition/AllSensorsAvailable"), 10);
        assertFalse(activity.findViewById(R.id.buttonStartTestRun).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ctrlActivityIndicator).getVisibility());
        // The sensors advertise until the run is over.
        Bench.waitUntil(() -> {
            // Each poll sends one advertisement round from both addresses to every running scan,
            // so the precondition scan finds them whenever it starts.
            Bench.advertise(first.ble_address, second.ble_address);
            // The Completed event's JSON follows this prefix in the log, and its presence marks
            // the end of the run.
            return Bench.logged("Amplitude", "TestRun Completed ") != null;
        }, 60);
        // A second wait, for the button to be enabled again, keeps the UI checks below from
        // running before the screen has been reset.
        Bench.waitUntil(() -> activity.findViewById(R.id.buttonStartTestRun).isEnabled(), 5);

        JSONObject event = new JSONObject(Bench.logged("Amplitude", "TestRun Completed "));
        // 100 follows from 2 passed out of 2 run.
        assertEquals(100, event.getInt("PassingPercentage"));
        assertEquals(2, event.getInt("PassedCount"));
        assertEquals(0, event.getInt("FailedCount"));
        assertEquals("1.0.0", event.getString("MDSVersion"));
        assertEquals(first.serialPostfix, event.getJSONObject("Sensor_1").getString("serial"));
        // AppInfo holds the Info/App answer that the connect step read from the second sensor.
        assertEquals("MdsConnTesterApp", event.getJSONObject("Sensor_2").getJSONObject("AppInfo").getString("name"));
        assertEquals("PASSED", event.getString("TEST:SimpleTests/ConnectInfoDisconnect"));
        assertEquals(1, event.getJSONArray("Logs").length());

        ListView list = activity.findViewById(R.id.listTestResult);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second step; passing a null convertView makes the adapter build a fresh
        // row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("SimpleTests/ConnectInfoDisconnect", ((TextView) row.findViewById(R.id.step_name)).getText().toString());
        TextView result = row.findViewById(R.id.result_text);
        assertEquals("PASSED", result.getText().toString());
        // The text color marks the outcome: test_passed here, test_failed in the failing tests.
        assertEquals(activity.getResources().getColor(R.color.test_passed), result.getCurrentTextColor());
        // The message column gathers the step's info lines behind an INFO: prefix, and they
        // include the battery reading.
        assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().contains("INFO: Battery Level: 80"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Test completed", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // When the run ends, the step label is cleared and the progress indicator is hidden.
        assertEquals("", text(activity, R.id.textViewCurrentTest));
        assertEquals(View.GONE, activity.findViewById(R.id.ctrlActivityIndicator).getVisibility());

        // The serials were saved: a new start shows them.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new activity in the same app shows the serials that the finished run stored, in place
        // of the defaults.
        assertEquals(first.serialPostfix, text(restarted, R.id.editSerial1));
        assertEquals(second.serialPostfix, text(restarted, R.id.editSerial2));
    }

    @Test
    public void preconditionFailureStopsTheRunAsCrashed() throws Exception {
        // A bonded device named like a sensor is what the NoPairedSensors precondition rejects.
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:01");
        shadowOf(bonded).setName("Elnoro 182730000099");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        // NoPairedSensors comes first, so its failure ends the run before AllSensorsAvailable
        // starts.
        MainActivity.sTestClasses = new Class[]{Test_NoPairedSensors.class, Test_AllSensorsAvailable.class};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.buttonStartTestRun).performClick();
        // A failed precondition ends the run with a Crashed event rather than a Completed one.
        Bench.waitUntil(() -> Bench.logged("Amplitude", "TestRun Crashed ") != null, 20);
        Bench.waitUntil(() -> activity.findViewById(R.id.buttonStartTestRun).isEnabled(), 5);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There is a bonded Elnoro device: Elnoro 182730000099",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(Bench.logged("Amplitude", "TestRun Crashed ").contains("precondition failed"));
        // This check has no trailing space, so any Completed event at all would fail it.
        assertNull(Bench.logged("Amplitude", "TestRun Completed"));
        ListView list = activity.findViewById(R.id.listTestResult);
        // Only the failed first step has a row, because the second step never ran.
        assertEquals(1, list.getAdapter().getCount());
        TextView result = list.getAdapter().getView(0, null, list).findViewById(R.id.result_text);
        assertEquals("FAILED", result.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.test_failed), result.getCurrentTextColor());
        assertEquals("", text(activity, R.id.textViewCurrentTest));
        assertEquals(View.GONE, activity.findViewById(R.id.ctrlActivityIndicator).getVisibility());
    }

    @Test
    public void stepThatThrowsFailsAndTheRunGoesOn() throws Exception {
        MainActivity.sTestClasses = new Class[]{Test_ConnectInfoDisconnect.class};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With both fields empty the step has no sensor to connect, and throws.
        ((EditText) activity.findViewById(R.id.editSerial1)).setText("");

        activity.findViewById(R.id.buttonStartTestRun).performClick();
        // The step's exception is caught and the run still reaches Completed.
        Bench.waitUntil(() -> Bench.logged("Amplitude", "TestRun Completed ") != null, 20);

        // FailedCount of 1 shows the throw became a step failure rather than a crash of the run.
        assertEquals(1, new JSONObject(Bench.logged("Amplitude", "TestRun Completed ")).getInt("FailedCount"));
        ListView list = activity.findViewById(R.id.listTestResult);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("FAILED", ((TextView) row.findViewById(R.id.result_text)).getText().toString());
        // The exception's text is listed behind an ERROR: prefix.
        assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().startsWith("ERROR: "));
    }

    @Test
    public void noPairedSensorsPassesWithOtherBondedDevices() {
        // The name does not start with Elnoro, so this bonded device must not fail the
        // precondition.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:02");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBase step = new Test_NoPairedSensors();

        // No sensors are given; Bench.start clears sensors_to_use, and this step needs none.
        CompletableFuture<TestBase.TestResult> result = Bench.start(activity, step);
        // getNow(null) reads the result without waiting, so this passes only if run completes the
        // result before returning; otherwise it reads null.
        assertEquals(TestBase.TestResult.PASSED, result.getNow(null));
        // A null from didTestPreconditionFail means that no precondition failure was recorded.
        assertNull(step.didTestPreconditionFail());
    }

    @Test
    public void allSensorsAvailableRecordsFoundSensorsAndFailsOnTimeout() throws Exception {
        SensorInfo found = Bench.sensor();
        SensorInfo missing = Bench.sensor();
        String foundMac = found.ble_address;
        // Both addresses are cleared so the scan has to fill them in; the found sensor's address
        // is kept aside so it can advertise.
        found.ble_address = null;
        missing.ble_address = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBase step = new Test_AllSensorsAvailable();

        CompletableFuture<TestBase.TestResult> result = Bench.start(activity, step, found, missing);
        // Only the found sensor advertises on each poll, and the wait ends once the step has
        // written its address back.
        Bench.waitUntil(() -> {
            Bench.advertise(foundMac);
            return found.ble_address != null;
        }, 10);
        assertEquals(foundMac, found.ble_address);
        // The result is still pending because the missing sensor was never seen.
        assertFalse(result.isDone());
        // Stands for the 30 s scan timeout.
        step.fwdEvent("TIMEOUT");
        // Cancels the pending scan timer so it cannot fire later into a step that has already
        // finished.
        step.cancelTimeout();

        assertEquals(TestBase.TestResult.FAILED, Bench.result(result, 5));
        assertEquals("Not all listed sensors found available in scan", step.didTestPreconditionFail());
        // The forced event leaves Timeout as the only error.
        assertEquals(Collections.singletonList("Timeout"), step.errors);
        // The missing sensor never advertised, so its address stays null.
        assertNull(missing.ble_address);
    }
}
