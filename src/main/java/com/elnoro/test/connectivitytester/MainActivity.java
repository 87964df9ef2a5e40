/*
 * Runs a fixed sequence of sensor connectivity test cases and reports the results in an on-screen
 * list and as analytics events. Pressing the start button saves the two serial fields, builds the
 * shared sensor list and submits a run to a single-thread executor. Each test class is then
 * instantiated, given the context, sensors and Mds instance through setCurrentTest, and run on its
 * own thread while the run thread waits on a semaphore for the step's result callback. Results
 * reach the list through addTestMessage, and setTestMode toggles the start button and progress
 * bar; both post their UI work to the UI thread because worker threads call them. After the last
 * step the run thread tallies results, disconnects the sensors and logs a summary event, or logs a
 * crash event if the run aborts.
 */
package com.elnoro.test.connectivitytester;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.test.connectivitytester.testcases.Test_AllSensorsAvailable;
import com.elnoro.test.connectivitytester.testcases.Test_ConnectInfoDisconnect;
import com.elnoro.test.connectivitytester.testcases.Test_FetchSensorDatastream;
import com.elnoro.test.connectivitytester.testcases.Test_MultiSensorConnectionStability;
import com.elnoro.test.connectivitytester.testcases.Test_MultiSensorDatastream;
import com.elnoro.test.connectivitytester.testcases.Test_MultiSensorReconnect;
import com.elnoro.test.connectivitytester.testcases.Test_NoPairedSensors;
import com.elnoro.test.connectivitytester.testcases.Test_Reconnect;
import com.elnoro.test.connectivitytester.testcases.Test_SingleSensorConnectionStability;
import com.polidea.rxandroidble2.RxBleClient;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * onCreate must have run before a test run starts, because it creates the result adapter and the
 * Mds instance that the run loop and every step use.
 */
public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * This is evaluated once when the class loads, so attaching a debugger afterwards does not
     * change it. When it is true, the summary event carries an extra DEBUG_TESTING_MODE flag.
     */
    private static final boolean DEBUG_TESTING_MODE = Debug.isDebuggerConnected();
    /* BLE library instance */
    private static RxBleClient mBleClient;

    /**
     * These are request codes for the three permission dialogs. onRequestPermissionsResult ignores
     * them and re-checks all three permissions instead.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_WRITE = 2;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_READ = 3;

    private static final String AMPLITUDE_API_KEY_PROD = "YOUR_AMPLITUDE_API_KEY_PROD";
    private static final String AMPLITUDE_API_KEY_DEV = "YOUR_AMPLITUDE_API_KEY_DEV";
    private static final String AMPLITUDE_API_KEY = AMPLITUDE_API_KEY_PROD;
    private static final boolean AMPLITUDE_ENABLED = true;

    /**
     * These are the preference keys under which the two serial fields are stored between launches.
     */
    private static final String SETTINGS_KEY_SENSOR1 = "Sensor1";
    private static final String SETTINGS_KEY_SENSOR2 = "Sensor2";

    /**
     * This is a static reference to the most recently created activity, assigned in onCreate.
     */
    static MainActivity instance;

    private Mds mMds;
    /** Global appsettings **/
    static AppSettings sAppSettings = new AppSettings();

    /**
     * initMds fills this asynchronously. It stays empty if the version request fails or the reply
     * has no Content field, and the summary event then reports the empty string.
     */
    private static String mdsVersion = "";
    CustomAdapter resultAdapter;

    /**
     * This array sets the run order. Each class is instantiated with newInstance, so it needs an
     * accessible no-argument constructor and must be a TestBase. The array length is also the
     * denominator of PassingPercentage.
     */
    static Class[] sTestClasses = new Class[]
            {
                    Test_NoPairedSensors.class,
                    Test_AllSensorsAvailable.class,
                    Test_ConnectInfoDisconnect.class,
                    Test_Reconnect.class,
                    Test_MultiSensorReconnect.class,
                    Test_FetchSensorDatastream.class,
                    Test_MultiSensorDatastream.class,
                    Test_SingleSensorConnectionStability.class,
                    Test_MultiSensorConnectionStability.class

            };

    /**
     * With a single thread, runs submitted from the start button execute one after another and
     * never in parallel.
     */
    ExecutorService testExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (AMPLITUDE_ENABLED)
        {
            Amplitude.getInstance().initialize(MainActivity.this, AMPLITUDE_API_KEY).enableForegroundTracking(getApplication());
            Amplitude.getInstance().setServerUrl("https://api2.amplitude.com/");
        }
        // The adapter starts empty; addTestMessage appends rows to its list and setTestMode(true)
        // clears it.
        resultAdapter = new CustomAdapter(this, new ArrayList<TestBase.TestStepResult>());
        ListView resultList = findViewById(R.id.listTestResult);
        resultList.setAdapter(resultAdapter);

        instance = this;

        // Just log & ignore errors from rxjava internals for now...
        RxJavaPlugins.setErrorHandler(throwable -> Log.e(LOG_TAG,"RxJava error:",throwable));


        // At most one missing permission is requested here; the others follow from the result
        // callback.
        requestNeededPermissions();

        // Mds is created before any run can start, and setCurrentTest hands this same instance to
        // every step.
        initMds();

        initSettings();
    }

    private void initSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        EditText edit1 = findViewById(R.id.editSerial1);
        EditText edit2 = findViewById(R.id.editSerial2);

        // A stored serial takes priority. Without one, field 1 gets a built-in default serial and
        // field 2 stays empty.
        edit1.setText(sharedPref.getString(SETTINGS_KEY_SENSOR1,"182730000033"));
        edit2.setText(sharedPref.getString(SETTINGS_KEY_SENSOR2,""));

    }
    private void saveSettings()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        EditText edit1 = findViewById(R.id.editSerial1);
        EditText edit2 = findViewById(R.id.editSerial2);

        SharedPreferences.Editor edit = sharedPref.edit();
        // Empty fields are not written, so a previously saved value stays stored and reappears at
        // the next launch; clearing a field never clears its preference. commit writes
        // synchronously before returning.
        if (edit1.getText().length()>0) {
            edit.putString(SETTINGS_KEY_SENSOR1, edit1.getText().toString());
        }
        if (edit2.getText().length()>0) {
            edit.putString(SETTINGS_KEY_SENSOR2, edit2.getText().toString());
        }
        edit.commit();
    }

    private void initMds() {
        mMds = Mds.builder().build(this);

        // The request completes asynchronously. Only a reply whose JSON holds a Content string
        // updates mdsVersion; a parse error or a failed request is only logged.
        mMds.get("suunto://MDS/Whiteboard/MdsVersion", null, new MdsResponseListener() {
            @Override
            public void onSuccess(String data, MdsHeader header) {
                Log.i(LOG_TAG, "GET MdsVersion: " + data);

                try {
                    JSONObject jsonObject = new JSONObject(new JSONTokener(data));
                    if (jsonObject.has("Content")) {
                        mdsVersion = jsonObject.getString("Content");
                    }

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "JSON parse error: ", e);
                }

            }

            @Override
            public void onError(MdsException e) {
                Log.e(LOG_TAG, "GET MdsVersion error: " + e);
            }
        });
    }

    /**
     * Location is checked first, then storage read, then storage write, and only the first one not
     * yet granted is requested. Each dialog answer calls this again, so the next missing
     * permission is asked for after every answer.
     */
    void requestNeededPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE_READ);
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE_WRITE);
        }
    }

    /**
     * The answer itself is not inspected. Re-running the check moves on to the next missing
     * permission, or asks again for one that is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //  No matter what, let's call again this same function!
        requestNeededPermissions();
    }


    /**
     * Inflates popup_window and shows it centred over the window of the given view. Any touch on
     * the popup's content dismisses it and consumes the event.
     */
    public void onButtonShowPopupWindowClick(View view) {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate the popup_window.xml
        View popup_view = inflater.inflate(R.layout.popup_window, null);

        // Creating the PopupWindow
        final PopupWindow popupWindow = new PopupWindow(popup_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Offsets relative to the centered position.
        int OFFSET_X = 0;
        int OFFSET_Y = 0;

        // Displaying the popup at the specified location, + offsets.
        popupWindow.showAtLocation(view, Gravity.CENTER, OFFSET_X, OFFSET_Y);

        // Close the popup when it is touched.
        popup_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
    }


    /**
     * Can be called from worker threads. Logging happens on the caller's thread, while the list
     * change and redraw are posted to the UI thread, so rows appear in the order of the calls.
     */
    public void addTestMessage(TestBase testStep, TestBase.TestResult testResult, String message) {
        Log.i("TEST_RUN","Test: "+testStep.testName+" message: "+message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TestBase.TestStepResult item = new TestBase.TestStepResult();
                item.step = testStep;
                item.message = message;
                resultAdapter.resultList.add(item);
                resultAdapter.notifyDataSetInvalidated();
            }
        });

    }


    /**
     * The step being run. The run thread writes it, and it is reset to null after each step and at
     * the end of a run.
     */
    TestBase currentTest;
    /** From Test cases. Set currently running test step **/
    public void setCurrentTest(TestBase testCase) {
        currentTest = testCase;
        // Null only clears the label. For a real step, the context, the shared sensor list and Mds
        // are injected before the run loop calls test.run.
        if (testCase != null) {
            testCase.setContext(this);
            testCase.setSensors(sAppSettings.sensors_to_use);
            testCase.setMds(mMds);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = findViewById(R.id.textViewCurrentTest);
                if (testCase != null)
                    textView.setText(testCase.testName);
                else
                    textView.setText("");
                Log.d(LOG_TAG,"Current test set: "+textView.getText());
            }
        });


    }

    /** Switch the UI into or out of test run mode **/
    public void setTestMode(boolean testMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starting a run clears earlier results. The start button stays disabled while
                // testMode is true, so the UI cannot queue a second run.
                if (testMode)
                {
                    resultAdapter.resultList.clear();
                    resultAdapter.notifyDataSetInvalidated();
                }
                // Only setTestMode(false) enables the button again, and both the completion path
                // and the exception path call it.
                findViewById(R.id.buttonStartTestRun).setEnabled(!testMode);
                ProgressBar progressBar = findViewById(R.id.ctrlActivityIndicator);
                progressBar.setVisibility(testMode ? View.VISIBLE : View.GONE);
            }
        });


    }

    public void onStartTestRunClicked(View view)
    {

        // Closes the soft keyboard if either serial field opened it.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.editSerial1).getWindowToken(),0);
        imm.hideSoftInputFromWindow(findViewById(R.id.editSerial2).getWindowToken(),0);

        // These three steps run on the UI thread before the run is queued. That way the metadata
        // cache is removed and sensors_to_use is filled before any step receives the list.
        cleanMetaData();
        saveSettings();
        prepSensors();

        testExecutor.submit(() -> {
            // Run tests in a single thread executor with some basic sanity isolation.


            Amplitude.getInstance().logEvent("TestRun Started");
            // Holds every instantiated step in run order. The tally and the summary are built only
            // from this list, and a run that aborts never reaches them.
            ArrayList<TestBase> testCases = new ArrayList();
            try {
                setTestMode(true);
                for (Class clazz: sTestClasses)
                {
                    // A failed instantiation throws a checked exception, which ends the whole run
                    // in the catch below.
                    final TestBase test = (TestBase)clazz.newInstance();
                    testCases.add(test);

                    setCurrentTest(test);

                    Log.i("TEST_RUN","Running test step: "+test.testName);
                    // A fresh step must already have a non-null testResult; otherwise name()
                    // throws here and the run aborts.
                    Log.d(LOG_TAG, "1 Test " + test.testName + ", result: " + test.testResult.name());
                    // Used as a one-shot latch. It is taken here and released by the result
                    // consumer, or when run throws, so the second acquire below waits until the
                    // step reports.
                    Semaphore testFinished = new Semaphore(1, true);
                    testFinished.acquire();

                    // test.run executes on a separate thread, so this thread can block on the
                    // semaphore meanwhile. The pool ends once that call has returned.
                    ExecutorService stepRunner = Executors.newFixedThreadPool(1);
                    stepRunner.submit(() -> {
                        Log.i("TEST_RUN", "Calling test.run()");
                        try {
                        // Vital that this Consumer does not run on UI or our thread... (->calls from mds library)
                            test.run((TestBase.TestResult testResult) -> {
                                // The callback records the result, builds a summary, appends a
                                // list row and then releases the semaphore so the run thread can
                                // continue.
                                test.testResult=testResult;
                                Log.i("TEST_RUN", "Test step execution finished " + test.testName + ": " + testResult.name());

                                // Summarize the step's errors and info messages
                                StringBuffer summary = new StringBuffer();
                                // Errors come before info messages, each on its own prefixed line.
                                // For example, one error "timeout" and no info gives "ERROR:
                                // timeout\n", and a step with neither gives "Test completed.".
                                for (String error: test.errors)
                                {
                                    summary.append("ERROR: ");
                                    summary.append(error);
                                    summary.append("\n");
                                }
                                for (String info: test.info)
                                {
                                    summary.append("INFO: ");
                                    summary.append(info);
                                    summary.append("\n");
                                }
                                if (summary.length()==0)
                                    summary.append("Test completed.");

                                // The row is posted before the release, so it always comes before
                                // any row from the next step.
                                addTestMessage(test,testResult,summary.toString());
                                testFinished.release();
                                Log.d("TEST_RUN","testFinished.signal()");
                            });
                        }
                        catch (Throwable t)
                        {
                            Log.e(LOG_TAG,"Error in run: ",t);
                            // A step that throws reports no result, so it fails here and the run
                            // goes on.
                            test.errors.add("" + t);
                            test.testResult = TestBase.TestResult.FAILED;
                            addTestMessage(test, test.testResult, "ERROR: " + t);
                            testFinished.release();
                        }
                    });
                    stepRunner.shutdown();
                    Log.d(LOG_TAG, "2 Test " + test.testName + ", result: " + test.testResult.name());
                    // Blocks until the callback or the catch releases the semaphore; if neither
                    // ever does, the run waits here indefinitely. The release afterwards returns
                    // the permit, and a new semaphore is made for each step.
                    testFinished.acquire();
                    testFinished.release();

                    // Check test precondition failed
                    String preFail = test.didTestPreconditionFail();
                    if (preFail!=null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Test precondition failed")
                                        .setMessage(preFail)
                                        .show();
                            }
                        });
                        throw new Exception("TestTest precondition failed: "+preFail);
                    }
                    setCurrentTest(null);
                    // Waits ten seconds between steps, including after the last one before the
                    // tally.
                    Thread.sleep(10000);
                    Log.d(LOG_TAG, "3 Test " + test.testName + ", result: " + test.testResult.name());

                }
                // Counts steps by result. A step whose result is none of FAILED, PASSED or SKIPPED
                // falls into no count.
                int failedCount=0;
                int passedCount=0;
                int skippedCount=0;
                for (TestBase testCase: testCases)
                {
                    TestBase.TestResult result = testCase.testResult;
                    if (result==TestBase.TestResult.FAILED)
                        failedCount++;
                    else if (result==TestBase.TestResult.PASSED)
                        passedCount++;
                    else if (result==TestBase.TestResult.SKIPPED)
                        skippedCount++;
                }
                // Disconnect sensors, just in case.
                for (SensorInfo si: sAppSettings.sensors_to_use)
                {
                    // Each sensor is disconnected separately, and an MdsException is only logged,
                    // so one failing sensor does not stop the others or the summary.
                    try {
                        mMds.disconnect(si.ble_address);
                    } catch (MdsException e) {
                        Log.e(LOG_TAG,"mMds.disconnect sensor "+si.ble_address+" error: ",e);
                    }
                }
                JSONObject jsonData = new JSONObject();
                try {
                    // Skipped steps count as passing here, and integer division truncates. With 9
                    // steps and 2 failures, (9 - 2) * 100 / 9 = 700 / 9 = 77.
                    jsonData.put("PassingPercentage", ((sTestClasses.length - failedCount) * 100/sTestClasses.length));
                    jsonData.put("FailedCount",failedCount);
                    jsonData.put("SkippedCount",skippedCount);
                    jsonData.put("PassedCount",passedCount);
                    jsonData.put("MDSVersion", mdsVersion);

                    if (DEBUG_TESTING_MODE) {
                        Log.i(LOG_TAG, "DEBUG_TESTING_MODE: true");
                        jsonData.put("DEBUG_TESTING_MODE", DEBUG_TESTING_MODE);
                    }

                    // The counter rises for every listed sensor, even one without jsonInfo, so
                    // keys keep their list position. If only the second sensor has info, only
                    // Sensor_2 is written.
                    int sensorCount=0;
                    // sensor meta data to log
                    for (SensorInfo sensor: sAppSettings.sensors_to_use)
                    {
                        sensorCount++;
                        try {
                            if ((sensor.jsonInfo!=null)) {
                                // Stores the Content object of the sensor's info reply, with the
                                // app info's Content nested under AppInfo when present. A
                                // malformed or Content-less reply skips that sensor silently.
                                JSONObject data = new JSONObject(new JSONTokener(sensor.jsonInfo)).getJSONObject("Content");
                                if (sensor.jsonInfoApp!=null)
                                    data.put("AppInfo",new JSONObject(new JSONTokener(sensor.jsonInfoApp)).getJSONObject("Content"));
                                Log.d(LOG_TAG,"jsonSensorInfo:"+data);
                                jsonData.put("Sensor_"+sensorCount, data);
                            }
                        } catch (JSONException e) {
                            // Warn JSON error?
                        }

                    }
                    JSONArray stepLogs = new JSONArray();
                    for (TestBase step: testCases)
                    {
                        // There is one key per step name, so two steps with the same name would
                        // leave only the later result.
                        jsonData.put("TEST:"+step.testName, step.testResult);

                        JSONObject stepObject = new JSONObject();
                        boolean noTestLogs = true;
                        stepObject.put("StepName",step.testName);
                        // Only steps with at least one error or info message appear in Logs, so a
                        // run without messages sends an empty array.
                        if (step.errors.size()>0) {
                            stepObject.put("Errors", step.errors);
                            noTestLogs = false;
                        }
                        if (step.info.size()>0) {
                            stepObject.put("Info", step.info);
                            noTestLogs = false;
                        }
                        if (!noTestLogs)
                            stepLogs.put(stepObject);
                    }
                    jsonData.put("Logs",stepLogs);
                }
                catch (JSONException e) {
                    Log.e(LOG_TAG, "JSON error: ", e);
                    // Rethrown unchecked so that the outer catch logs a crash event in place of
                    // the completion event.
                    throw new RuntimeException(e);
                }

                // The dialog below is posted to the UI thread because this code runs on the
                // executor thread.
                Amplitude.getInstance().logEvent("TestRun Completed", jsonData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Test completed")
                                .setMessage("All tests have been run and results sent to cloud.")
                                .show();
                    }
                });

                // Clears the label and re-enables the start button; the exception path does the
                // same.
                setCurrentTest(null);
                setTestMode(false);
            }
            catch (Exception e)
            {
                // TODO: Clean up sensors if needed/possible

                Log.e(LOG_TAG,"Exception: ",e);
                // The crash event carries only the stack trace text, and it stays empty if putting
                // it fails. Any Exception lands here, including a precondition failure, a
                // reflection error or an interrupted wait.
                JSONObject jsonData = new JSONObject();
                try {
                    final Writer result = new StringWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    e.printStackTrace(printWriter);
                    jsonData.put("Exception",result.toString() );
                } catch (JSONException ex) {
                }
                // Without these calls the start button would stay disabled and the progress bar
                // visible after an aborted run.
                setTestMode(false);
                setCurrentTest(null);
                Amplitude.getInstance().logEvent("TestRun Crashed",jsonData);
            }

        });



    }
    /** Sensors to use **/
    private void prepSensors() {
        // The list is rebuilt from the fields on every start, giving zero, one or two sensors. An
        // empty field adds none, and the same serial in both fields adds two entries.
        sAppSettings.sensors_to_use.clear();
        EditText edit1 = findViewById(R.id.editSerial1);
        EditText edit2 = findViewById(R.id.editSerial2);
        if (edit1.getText().length()>0) {
            sAppSettings.sensors_to_use.add(new SensorInfo(edit1.getText().toString()));
        }
        if (edit2.getText().length()>0) {
            sAppSettings.sensors_to_use.add(new SensorInfo(edit2.getText().toString()));
        }

        for (SensorInfo si: sAppSettings.sensors_to_use)
        {
            Log.d(LOG_TAG,"Sensor to use: "+si.serialPostfix);
        }
    }

    private void cleanMetaData() {
        for (String file: fileList())
        {
            // fileList and deleteFile act on the app's internal storage, and only files whose
            // names start with this prefix are removed.
            if (file.startsWith("mdcache_")) {
                Log.d(LOG_TAG,"removing MDS metadatafile: "+file);
                deleteFile(file);
            }
        }
    }

    /**
     * Holds the sensor list. One static instance is shared by the run loop, the disconnect step,
     * the summary and every test step.
     */
    public static class AppSettings
    {
        public ArrayList<SensorInfo> sensors_to_use = new ArrayList<SensorInfo>();
    }
}
