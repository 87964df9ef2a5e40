/*
 * Runs each sensor-facing step against SimulatedSensor devices reached through Mds, with one
 * passing case and one or more failing cases per test. Bench.sensor registers a fresh address and
 * serial for each sensor, Bench.start hands the step the activity, the sensor list and a result
 * future, and Bench.result idles the main looper until that future completes. Mds answers on its
 * own thread and keeps one static set of connections, so the helpers here wait for a connection to
 * form or drop before going on. Long step timers are cut short by forwarding a TIMEOUT event, and
 * the away-time cap property is cleared after every test.
 */
package com.elnoro.test.connectivitytester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.SimulatedSensor;
import com.elnoro.test.connectivitytester.TestBase.TestResult;
import com.elnoro.test.connectivitytester.testcases.Test_ConnectInfoDisconnect;
import com.elnoro.test.connectivitytester.testcases.Test_FetchSensorDatastream;
import com.elnoro.test.connectivitytester.testcases.Test_MultiSensorConnectionStability;
import com.elnoro.test.connectivitytester.testcases.Test_MultiSensorDatastream;
import com.elnoro.test.connectivitytester.testcases.Test_MultiSensorReconnect;
import com.elnoro.test.connectivitytester.testcases.Test_Reconnect;
import com.elnoro.test.connectivitytester.testcases.Test_SingleSensorConnectionStability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

/** Each sensor step against the simulated sensors, through MainActivity's injection of context, sensors and Mds. */
@RunWith(RobolectricTestRunner.class)
public class SensorStepsTest {
    /**
     * A fresh activity is built before each test, and every step in that test is started through
     * it.
     */
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void sensorsStayAwayAsTold() {
        // Mds.put reads this property on every DisconnectForAWhile, so a cap left set by one test
        // would shorten the drops in the next.
        System.clearProperty(Mds.MAX_AWAY_MILLIS_PROPERTY);
    }

    private static long count(TestBase step, String prefix) {
        // Counts the step's info lines that begin with prefix; for example, two sensors that each
        // log a Connect duration line give 2.
        return step.info.stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** Tells the sensor, as a client of its own, to drop and stay away; returns once it has dropped. */
    private static void drop(SensorInfo sensor) throws InterruptedException {
        CompletableFuture<String> answer = new CompletableFuture<>();
        // A separate Mds instance still reaches the step's connection, because connections live in
        // one static map and put finds the sensor by serial; build ignores the null context.
        Mds.builder().build(null).put("suunto://" + sensor.serialPostfix + "/Test/DisconnectForAWhile",
                "{\"config\":{\"Timeout\":60}}", new MdsResponseListener() {
                    @Override
                    public void onSuccess(String data, MdsHeader header) {
                        answer.complete(data);
                    }

                    @Override
                    public void onError(MdsException e) {
                        answer.completeExceptionally(e);
                    }
                });
        // Mds calls onSuccess and then drops the connection in the same task, so this wait ends at
        // about the moment of the drop.
        Bench.waitUntil(answer::isDone, 5);
        assertFalse(answer.isCompletedExceptionally());
        // A short pause gives the disconnect time to reach the step before the test goes on.
        Thread.sleep(200);
    }

    /** Waits until the step has seen every sensor connect. */
    private static void connected(SensorInfo... sensors) throws InterruptedException {
        for (SensorInfo sensor : sensors) {
            // Polls until the step has set device_serial for this sensor; each sensor gets its own
            // 10 s limit.
            Bench.waitUntil(() -> sensor.device_serial != null, 10);
        }
        // A short pause lets work that the step starts after connecting begin before the test
        // acts.
        Thread.sleep(200);
    }

    @Test
    public void connectInfoDisconnectChecksVersionBatteryAndApp() throws Exception {
        SensorInfo first = Bench.sensor();
        SensorInfo second = Bench.sensor();
        TestBase healthy = new Test_ConnectInfoDisconnect();
        // Both sensors give matching version, battery and app answers, so the step passes.
        assertEquals(TestResult.PASSED, Bench.result(Bench.start(activity, healthy, first, second), 10));
        // Each of these lines is logged once per sensor, which gives 2 for two sensors.
        assertEquals(2, count(healthy, "Connect duration: "));
        assertEquals(2, count(healthy, "GET /Info duration: "));
        assertEquals(2, count(healthy, "GET /Info/App duration: "));
        assertEquals(2, count(healthy, "Battery Level: 80"));

        // One sensor's /Info and another's /Info/App answer with an error.
        SensorInfo noInfo = Bench.sensor();
        SensorInfo noApp = Bench.sensor();
        // Wraps the Mds handed to the step so that noInfo's /Info and noApp's /Info/App both get
        // errors while every other request passes through.
        TestBase unanswered = new Test_ConnectInfoDisconnect() {
            @Override
            public void setMds(Mds mds) {
                super.setMds(new Mds() {
                    @Override
                    public void get(String uri, String contract, MdsResponseListener listener) {
                        boolean lost = uri.equals("suunto://" + noInfo.serialPostfix + "/Info")
                                || uri.equals("suunto://" + noApp.serialPostfix + "/Info/App");
                        // Appending /Missing keeps the serial but turns the path into one that
                        // Mds.get does not know, which leads to its 404 branch.
                        super.get(lost ? uri + "/Missing" : uri, contract, listener);
                    }
                });
            }
        };
        assertEquals(TestResult.FAILED, Bench.result(Bench.start(activity, unanswered, noInfo, noApp), 10));
        // The app check for noApp reads the name as null, because its /Info/App request got an
        // error instead of an answer.
        assertEquals("Sensor " + noApp.serialPostfix + " wrong app: null, should be 'MdsConnTesterApp'",
                unanswered.didTestPreconditionFail());
        assertEquals(3, unanswered.errors.size());

        // Mds.get reads these fields when it answers, so editing the second sensor's device
        // changes what the rerun below receives from it.
        SimulatedSensor other = SimulatedSensor.at(second.ble_address);
        other.sw = "9.9.9";
        other.batteryLevel = 14;
        other.appName = "OtherApp";
        TestBase failing = new Test_ConnectInfoDisconnect();
        assertEquals(TestResult.FAILED, Bench.result(Bench.start(activity, failing, first, second), 10));
        String serial = second.serialPostfix;
        // The battery and app failures are joined in one precondition message separated by a
        // comma, while the version mismatch is recorded as the first error.
        assertEquals("Sensor " + serial + " has too low battery level: 14, Sensor " + serial
                + " wrong app: OtherApp, should be 'MdsConnTesterApp'", failing.didTestPreconditionFail());
        assertEquals("Sensor " + serial + " has different version (9.9.9) than previous sensors", failing.errors.get(0));
        assertEquals(3, failing.errors.size());
    }

    @Test
    public void reconnectSeesEachSensorDropAndComeBack() throws Exception {
        // Mds.put takes the smaller of the requested time and this cap, so each drop lasts 300 ms
        // and the run fits in 20 s.
        System.setProperty(Mds.MAX_AWAY_MILLIS_PROPERTY, "300");
        SensorInfo first = Bench.sensor();
        SensorInfo second = Bench.sensor();
        TestBase step = new Test_Reconnect();
        assertEquals(TestResult.PASSED, Bench.result(Bench.start(activity, step, first, second), 20));
        // Each of the two sensors is seen to drop once and come back once.
        assertEquals(2, count(step, "Disconnect detected in "));
        assertEquals(2, count(step, "Reconnect detected in "));

        // Cleared so that the next sensor stays away for the full number of seconds the step asks
        // for.
        System.clearProperty(Mds.MAX_AWAY_MILLIS_PROPERTY);
        TestBase stuck = new Test_Reconnect();
        CompletableFuture<TestResult> result = Bench.start(activity, stuck, Bench.sensor());
        // Waits until the drop has been seen; the sensor does not return within the test.
        Bench.waitUntil(() -> count(stuck, "Disconnect detected in ") == 1, 10);
        // Stands for the reconnect timeout: the sensor stays away for 60 s.
        stuck.fwdEvent("TIMEOUT");
        stuck.cancelTimeout();
        assertEquals(TestResult.FAILED, Bench.result(result, 5));
        assertEquals("Timeout", stuck.errors.get(0));
    }

    @Test
    public void multiSensorReconnectChecksWhichSensorDrops() throws Exception {
        System.setProperty(Mds.MAX_AWAY_MILLIS_PROPERTY, "300");
        TestBase step = new Test_MultiSensorReconnect();
        assertEquals(TestResult.PASSED, Bench.result(Bench.start(activity, step, Bench.sensor(), Bench.sensor()), 20));
        assertTrue(step.errors.isEmpty());

        SensorInfo first = Bench.sensor();
        SensorInfo second = Bench.sensor();
        // The second sensor is made to drop first, so the disconnect the step sees comes from an
        // address it did not ask to drop.
        TestBase wrongDrop = new Test_MultiSensorReconnect() {
            // Counts the connections completed for this step; it starts at 0 like any int field.
            int completed;

            @Override
            public void onConnectionComplete(String macAddress, String serial) {
                // Once both are up, the second sensor drops before the first is told to.
                if (++completed == 2) {
                    // Mds runs its tasks on one thread, so this put is queued before anything
                    // super.onConnectionComplete queues, and the second sensor drops first.
                    mMds.put("suunto://" + second.serialPostfix + "/Test/DisconnectForAWhile",
                            "{\"config\":{\"Timeout\":1}}", new MdsResponseListener() {
                                @Override
                                public void onSuccess(String data, MdsHeader header) {
                                }

                                @Override
                                public void onError(MdsException e) {
                                }
                            });
                }
                super.onConnectionComplete(macAddress, serial);
            }
        };
        assertEquals(TestResult.FAILED, Bench.result(Bench.start(activity, wrongDrop, first, second), 20));
        // The error names the disconnect callback together with the second sensor's address.
        assertEquals("Wrong sensor disconnected: onDisconnect:" + second.ble_address, wrongDrop.errors.get(0));
    }

    @Test
    public void fetchSensorDatastreamCountsNotifications() throws Exception {
        TestBase step = new Test_FetchSensorDatastream();
        assertEquals(TestResult.PASSED, Bench.result(Bench.start(activity, step, Bench.sensor()), 30));
        // Mds spaces the timestamps at n times 1000/13 ms from the start and rounds them, so
        // nothing is skipped unless the sensor loses a notification.
        assertTrue(step.info.contains("Notifications skipped: 0"));
        assertEquals(1, count(step, "Subscription start latency: "));

        SensorInfo sensor = Bench.sensor();
        TestBase dropped = new Test_FetchSensorDatastream();
        CompletableFuture<TestResult> result = Bench.start(activity, dropped, sensor);
        // Waits until the subscription is running before the sensor is dropped.
        Bench.waitUntil(() -> count(dropped, "Subscription start latency: ") == 1, 10);
        // The drop ends the stream in Mds, so no more notifications arrive.
        drop(sensor);
        // Stands for the 30 s wait for data, which the stopped stream cannot fill.
        dropped.fwdEvent("TIMEOUT");
        dropped.cancelTimeout();
        assertEquals(TestResult.FAILED, Bench.result(result, 5));
        // The error reports how many notifications arrived out of 260; \d+ accepts whatever count
        // had come in before the drop.
        assertTrue(dropped.errors.get(0), dropped.errors.get(0).matches("Timeout while waiting data: \\d+/260"));
    }

    @Test
    public void multiSensorDatastreamCountsBothStreams() throws Exception {
        SensorInfo lossy = Bench.sensor();
        // The stream leaves out the 10th notification, so this sensor's timestamps show exactly
        // one gap.
        SimulatedSensor.at(lossy.ble_address).lostNotification = 10;
        TestBase step = new Test_MultiSensorDatastream();
        assertEquals(TestResult.PASSED, Bench.result(Bench.start(activity, step, lossy, Bench.sensor()), 30));
        // Index 0 is the lossy sensor, listed first; index 1 is the second sensor.
        assertTrue(step.info.contains("Notifications skipped[0]: 1"));
        assertTrue(step.info.contains("Notifications skipped[1]: 0"));

        SensorInfo staying = Bench.sensor();
        // The override never disconnects the staying sensor, so the step's wait for that
        // disconnect runs out.
        TestBase stuck = new Test_MultiSensorDatastream() {
            @Override
            public void disconnectSensor(String MAC) {
                // This sensor never confirms the disconnect.
                if (!MAC.equals(staying.ble_address)) {
                    super.disconnectSensor(MAC);
                }
            }
        };
        // The step fails on its own timer here, which is why this case gets the longest wait.
        assertEquals(TestResult.FAILED, Bench.result(Bench.start(activity, stuck, Bench.sensor(), staying), 40));
        assertEquals("Timeout", stuck.errors.get(0));
    }

    @Test
    public void connectionStabilityFailsOnADisconnect() throws Exception {
        SensorInfo single = Bench.sensor();
        TestBase stable = new Test_SingleSensorConnectionStability();
        CompletableFuture<TestResult> result = Bench.start(activity, stable, single);
        connected(single);
        // Stands for the 5 minutes without a disconnect.
        stable.fwdEvent("TIMEOUT");
        // The step passes because TIMEOUT arrived with no disconnect before it.
        assertEquals(TestResult.PASSED, Bench.result(result, 10));

        SensorInfo unstable = Bench.sensor();
        TestBase dropped = new Test_SingleSensorConnectionStability();
        result = Bench.start(activity, dropped, unstable);
        connected(unstable);
        // The drop reaches the step as a disconnect, and that disconnect fails it.
        drop(unstable);
        assertEquals(TestResult.FAILED, Bench.result(result, 5));
        assertEquals("Disconnect happened.", dropped.errors.get(0));
    }

    @Test
    public void multiSensorConnectionStabilityFailsOnADisconnectOrAMissingSensor() throws Exception {
        SensorInfo first = Bench.sensor();
        SensorInfo second = Bench.sensor();
        TestBase stable = new Test_MultiSensorConnectionStability();
        CompletableFuture<TestResult> result = Bench.start(activity, stable, first, second);
        connected(first, second);
        // Stands for the 5 minutes without a disconnect.
        stable.fwdEvent("TIMEOUT");
        assertEquals(TestResult.PASSED, Bench.result(result, 10));

        // Fresh sensors for each case, so the connections left over from the previous case are not
        // reused.
        first = Bench.sensor();
        second = Bench.sensor();
        TestBase dropped = new Test_MultiSensorConnectionStability();
        result = Bench.start(activity, dropped, first, second);
        connected(first, second);
        // A drop of just one of the two sensors is enough to fail the step.
        drop(second);
        assertEquals(TestResult.FAILED, Bench.result(result, 5));
        assertEquals("Disconnect happened.", dropped.errors.get(0));

        // With one sensor listed, the second connection never completes.
        TestBase alone = new Test_MultiSensorConnectionStability();
        // With one sensor listed, the step waits for a second connection that never comes and
        // fails on its own connection timer.
        assertEquals(TestResult.FAILED, Bench.result(Bench.start(activity, alone, Bench.sensor()), 30));
        assertEquals("Connection timeout", alone.errors.get(0));
    }
}
