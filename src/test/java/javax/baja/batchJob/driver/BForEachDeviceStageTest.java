/*
 * Each test builds a fresh station, device network, service and device network job with one
 * for-each-device stage. It adds TestStep instances that record every call, runs the job, then
 * checks the job state, per-device states, per-step records, log lines and alerts. Alerts are
 * caught by a handler on the batchJob logger, which is where BBatchJobService.newAlert writes
 * them. Cancel tests run the job on a second thread and use the step's started and release latches
 * to act while a device or doInit is held.
 */
package javax.baja.batchJob.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.platform.BPlatformConnection;
import com.tridium.platform.daemon.BDaemonSession;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs device network jobs as the example joins them: station, network, service, job, stage.
 */
public class BForEachDeviceStageTest
{
  /** A step that records its calls; it throws on the device failOn and waits on the device waitOn, or in doInit for "init". */
  public static class TestStep extends BDeviceJobStep
  {
    /**
     * These lists are copy-on-write because in parallel runs doRun and deviceJobStepComplete may
     * be called from the service's executor threads.
     */
    final List<String> ran = new CopyOnWriteArrayList<>();
    final List<String> completed = new CopyOnWriteArrayList<>();
    final List<String> failedInOp = new ArrayList<>();
    final List<BDeviceJobStep> combined = new ArrayList<>();
    /**
     * Holds the steps that canCombine answers true for.
     */
    final Set<BDeviceJobStep> accepts = new HashSet<>();
    /**
     * pause counts started down so the test knows the step is held, then waits on release until
     * the test counts it down. Each latch counts once, so only the first pause blocks.
     */
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * failOn and waitOn are device names matched in doRun; a waitOn of "init" holds doInit
     * instead.
     */
    String failOn, waitOn;
    Exception initFailure;
    BObject preparedOn;
    int networkCompletes;

    /**
     * Records the target; the test expects the station, since BBatchJob.run prepares each stage on
     * Sys.getStation().
     */
    @Override
    public void prepareStep(BObject target) { preparedOn = target; }

    @Override
    protected void doInit(BBatchJobService svc, DeviceNetworkJobOp op) throws Exception
    {
      // Throwing here is expected to fail the stage before any device runs, leaving device states
      // unknown and skipping deviceNetworkJobComplete.
      if (initFailure != null)
        throw initFailure;
      if ("init".equals(waitOn))
        pause();
    }

    private void pause() throws InterruptedException
    {
      started.countDown();
      release.await();
    }

    @Override
    protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
      throws Exception
    {
      // The name is recorded before any throw or pause, so a failing or held device still appears
      // in ran.
      ran.add(device.getName());
      if (device.getName().equals(failOn))
        throw new Exception("boom");
      if (device.getName().equals(waitOn))
        pause();
    }

    @Override
    public boolean canCombine(BDeviceJobStep step) { return accepts.contains(step); }

    @Override
    public void combine(BDeviceJobStep step) { combined.add(step); }

    @Override
    public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op)
    {
      // Records are named from the escaped device name: device "b$c" gives a record named "b$24c".
      completed.add(details.getName() + "=" + details.getState());
    }

    @Override
    public void deviceNetworkJobComplete(DeviceNetworkJobOp op)
    {
      networkCompletes++;
      // Reads the op's failed-device set at the end of the stage, which shows which devices the
      // run marked failed.
      for (BDevice device : getForEachDeviceStage().getDevices())
        if (op.deviceFailed(device))
          failedInOp.add(device.getName());
    }
  }

  public static class PrivilegedStep extends TestStep implements BIPrivilegedDeviceJobStep
  {
  }

  /**
   * Copy-on-write because warnings may be logged from executor threads.
   */
  private final List<String> alerts = new CopyOnWriteArrayList<>();
  private final Handler alertHandler = new Handler()
  {
    @Override public void publish(LogRecord r) { alerts.add(r.getMessage()); }
    @Override public void flush() {}
    @Override public void close() {}
  };
  private BFolder station;
  private BDeviceNetwork network;
  private BBatchJobService service;
  private BDeviceNetworkJob job;
  private BForEachDeviceStage stage;

  @Before
  public void setUp()
  {
    // The logger is global, so the handler is removed after each test; otherwise alerts from later
    // tests would pile into stale lists.
    Logger.getLogger("batchJob").addHandler(alertHandler);
    newJob(false);
  }

  @After
  public void tearDown()
  {
    Logger.getLogger("batchJob").removeHandler(alertHandler);
  }

  /**
   * Replaces the station and every part of the job. runSummary and the parallel tests call this
   * again to swap setUp's sequential stage for a parallel one.
   */
  private void newJob(boolean parallel)
  {
    station = new BFolder();
    Sys.setStation(station);
    network = new BDeviceNetwork();
    station.add("network", network);
    service = new BBatchJobService();
    station.add("service", service);
    job = new BDeviceNetworkJob(network);
    station.add("job", job);
    stage = new BForEachDeviceStage("stage");
    stage.setRunDevicesInParallel(parallel);
    job.add("stage", stage);
  }

  /** Add devices whose platforms report no default credentials. */
  private void addDevices(String... names)
  {
    // BDaemonSession(false, false) is the session the default-credential check lets through, as
    // the "ok" device shows.
    for (String name : names)
      addDevice(name, new BPlatformConnection(new BDaemonSession(false, false)));
  }

  private void addDevice(String name, BPlatformConnection connection)
  {
    BDevice device = new BDevice();
    // A null connection leaves the device without its platform connection slot, which is the
    // "noConnection" case.
    if (connection != null)
      device.add("provisioningNiagara_PlatformConnection", connection);
    network.add(name, device);
  }

  private <T extends TestStep> T addStep(T step)
  {
    stage.addStep(step);
    return step;
  }

  private String deviceStates()
  {
    return Arrays.stream(job.getDevices()).map(d -> d.getName() + "=" + stage.getDeviceState(d)).collect(Collectors.joining(" "));
  }

  private static String records(BDeviceJobStep step)
  {
    // Records are sorted so that parallel runs, which may add them in any order, compare equal to
    // sequential runs.
    return Arrays.stream(step.getJobStepDetails()).map(d -> d.getName() + "=" + d.getState()).sorted().collect(Collectors.joining(" "));
  }

  /**
   * job.run blocks until the job ends, so cancel tests run it here and join after releasing the
   * held step.
   */
  private Thread runInBackground()
  {
    Thread t = new Thread(() -> job.run(service));
    t.start();
    return t;
  }

////////////////////////////////////////////////////////////////
// Sequential run
////////////////////////////////////////////////////////////////

  @Test
  public void sequentialRunRunsEachStepOnEachDeviceAndKeepsARecordPerDevice() throws Exception
  {
    addDevices("a", "b$c");
    TestStep s1 = addStep(new TestStep());
    TestStep s2 = addStep(new TestStep());

    job.run(service);

    assertEquals(BJobState.success, job.getJobState());
    assertEquals("a=success b$c=success", deviceStates());
    assertEquals(Arrays.asList("a", "b$c"), s2.ran);
    assertEquals("a=success b$24c=success", records(s1));
    assertEquals(Arrays.asList("a=success", "b$24c=success"), s1.completed);
    assertEquals(1, s2.networkCompletes);
    assertEquals(station, s1.preparedOn);
    // "step1" is the slot name of the second step, so this checks s2's log file for device a under
    // the run's start time.
    assertTrue(Files.exists(Paths.get("batchJob", "" + job.getStartTime(), "step1", "a.log")));
    assertTrue(alerts.isEmpty());
  }

  @Test
  public void firstFailingStepStopsTheDeviceAndRaisesAnAlert() throws Exception
  {
    job.setAlertOnStepFailure(true);
    addDevices("a", "b", "c");
    TestStep s1 = addStep(new TestStep());
    TestStep s2 = addStep(new TestStep());
    s1.failOn = "b";

    job.run(service);

    assertEquals(BJobState.failed, job.getJobState());
    // The failure on b ends only b; a and c still finish, yet the job ends failed.
    assertEquals("a=success b=failed c=success", deviceStates());
    assertEquals(Arrays.asList("a", "c"), s2.ran);
    assertEquals(Arrays.asList("b"), s2.failedInOp);
    String file = Paths.get("batchJob", "" + job.getStartTime(), "step", "b.log").toString();
    // The failure line is written to the log file of the first step, named "step", for device b.
    assertEquals(Arrays.asList("failed: Step failed: java.lang.Exception: boom"), Files.readAllLines(Paths.get(file)));
    // The alert names the step, the device and the state, followed by the record's log file path
    // in brackets.
    assertEquals(Arrays.asList("Step step on b ended failed [" + file + "]"), alerts);
    // The test expects the in-memory log of the record at index 1 to be empty after the run.
    assertTrue(s1.getJobStepDetails()[1].getLog().getItems().isEmpty());
  }

  @Test
  public void defaultCredentialCheckFailsTheDeviceUnlessTheStepIsPrivileged()
  {
    addDevices("ok");
    // The devices named for a default user and a default password, and the two without a usable
    // connection, are all expected to fail the check.
    addDevice("defaultUser", new BPlatformConnection(new BDaemonSession(true, false)));
    addDevice("defaultPassword", new BPlatformConnection(new BDaemonSession(false, true)));
    addDevice("noConnection", null);
    addDevice("noSession", new BPlatformConnection(null));
    TestStep privileged = addStep(new PrivilegedStep());
    TestStep plain = addStep(new TestStep());

    job.run(service);

    // The privileged step runs on all five devices because it skips the default-credential check;
    // the plain step runs only on "ok".
    assertEquals(5, privileged.ran.size());
    assertEquals(Arrays.asList("ok"), plain.ran);
    assertEquals("ok=success defaultUser=failed defaultPassword=failed noConnection=failed noSession=failed", deviceStates());
    assertEquals("defaultPassword=failed defaultUser=failed noConnection=failed noSession=failed ok=success", records(plain));
    List<String> failures = job.log().getItems().stream().filter(l -> l.startsWith("failed")).collect(Collectors.toList());
    // One failure line per failed device, in network order: two credential failures, then no
    // connection, then no session.
    assertEquals(Arrays.asList(
      "failed: The device platform still has default credentials",
      "failed: The device platform still has default credentials",
      "failed: The device has no platform connection",
      "failed: No platform daemon session could be opened on the device"), failures);
    assertTrue("alertOnStepFailure is off", alerts.isEmpty());
  }

  @Test
  public void stepsThatAcceptEachOtherAreCombined()
  {
    addDevices("a");
    TestStep s1 = addStep(new TestStep());
    TestStep s2 = addStep(new TestStep());
    TestStep s3 = addStep(new TestStep());
    // s1 accepts s2 and s3, s2 accepts s1, and s3 accepts only itself. Only s2, the one step that
    // both accepts and is accepted by s1, is expected to merge into s1; s3 still runs alone.
    s1.accepts.addAll(Arrays.asList(s2, s3));
    s2.accepts.add(s1);
    s3.accepts.add(s3);

    job.run(service);

    assertEquals(Arrays.asList(s2), s1.combined);
    assertEquals(Arrays.asList(), s2.ran);
    assertEquals(Arrays.asList("a"), s3.ran);
  }

  @Test
  public void failedInitFailsTheStageBeforeAnyDevice()
  {
    addDevices("a");
    TestStep s1 = addStep(new TestStep());
    s1.initFailure = new Exception("no init");

    job.run(service);

    assertEquals(BJobState.failed, job.getJobState());
    assertEquals(Arrays.asList(), s1.ran);
    assertEquals("a=unknown", deviceStates());
    assertEquals(0, s1.networkCompletes);
    assertEquals(Arrays.asList("failed: Step initialization failed: java.lang.Exception: no init"), job.log().getItems());
  }

  @Test
  public void stageKeepsItsStepsAndRecords() throws Exception
  {
    addDevices("a");
    TestStep s1 = addStep(new TestStep());
    TestStep s2 = addStep(new TestStep());
    // addStep leaves slot naming to the stage: the first step is "step", the second "step1".
    assertEquals("step1", s2.getName());
    assertEquals(Arrays.asList(s1, s2), Arrays.asList(stage.getAllSteps()));

    job.run(service);

    // Devices are looked up by batch id, the device name as a BString; an id the stage never saw
    // gives unknown.
    assertEquals(BJobState.success, stage.getDeviceState(BString.make("a")));
    assertEquals(BJobState.unknown, stage.getDeviceState(BString.make("other")));
    BJobStepDetails[] records = stage.getJobStepDetails();
    assertEquals(Arrays.asList(s1, s2), Arrays.asList(records[0].getStep(), records[1].getStep()));
    stage.removeAllSteps();
    assertEquals(0, stage.getAllSteps().length);
  }

////////////////////////////////////////////////////////////////
// Parallel run
////////////////////////////////////////////////////////////////

  private String runSummary(boolean parallel)
  {
    newJob(parallel);
    addDevices("a", "b", "c", "d");
    TestStep s1 = addStep(new TestStep());
    TestStep s2 = addStep(new TestStep());
    // With b failing in s1, s2 skips b, so s1 has four records and s2 has three.
    s1.failOn = "b";
    job.run(service);
    return job.getJobState() + " " + deviceStates() + " " + records(s1) + " " + records(s2);
  }

  @Test
  public void parallelRunGivesTheSequentialOutcome()
  {
    String sequential = runSummary(false);
    assertEquals("failed a=success b=failed c=success d=success a=success b=failed c=success d=success a=success c=success d=success", sequential);
    // The parallel summary must match the sequential one string for string.
    assertEquals(sequential, runSummary(true));
  }

////////////////////////////////////////////////////////////////
// Cancel and dispose
////////////////////////////////////////////////////////////////

  @Test(timeout = 10000)
  public void cancelDeviceCancelsARunningOrWaitingDeviceAndKeepsAFinishedOne() throws Exception
  {
    addDevices("done", "busy", "later");
    TestStep step = addStep(new TestStep());
    step.failOn = "done";
    step.waitOn = "busy";
    Thread run = runInBackground();
    step.started.await();

    for (String id : Arrays.asList("done", "busy", "later"))
      stage.cancelDevice(BString.make(id));
    // At cancel time, "done" has already failed and stays failed, "busy" is held in doRun and
    // shows canceling, and "later" has not started, so it is canceled at once.
    assertEquals("done=failed busy=canceling later=canceled", deviceStates());
    step.release.countDown();
    run.join();

    // A failure on one device outranks cancels on others in the job's end state.
    assertEquals("a failure outranks a cancel", BJobState.failed, job.getJobState());
    assertEquals("done=failed busy=canceled later=canceled", deviceStates());
    assertEquals(Arrays.asList("done", "busy"), step.ran);
    assertEquals("busy=canceled done=failed later=canceled", records(step));
    // After the job ends, cancelling an unknown id changes nothing.
    stage.cancelDevice(BString.make("other"));
    assertEquals("the job has ended", BJobState.unknown, stage.getDeviceState(BString.make("other")));
  }

  @Test(timeout = 10000)
  public void deviceCanceledBeforeItsTurnInParallelCancelsTheStage() throws Exception
  {
    newJob(true);
    addDevices("a", "b");
    TestStep step = addStep(new TestStep());
    // Holding doInit keeps both devices from starting, so "a" is canceled before its turn; "b"
    // still succeeds, but the stage and the job end canceled.
    step.waitOn = "init";
    Thread run = runInBackground();
    step.started.await();

    stage.cancelDevice(BString.make("a"));
    step.release.countDown();
    run.join();

    assertEquals(BJobState.canceled, job.getJobState());
    assertEquals("a=canceled b=success", deviceStates());
    assertEquals(Arrays.asList("b"), step.ran);
  }

  @Test(timeout = 10000)
  public void cancelJobCancelsEveryStepStillToRun() throws Exception
  {
    job.setAlertOnStepFailure(true);
    addDevices("a", "b");
    TestStep s1 = addStep(new TestStep());
    TestStep s2 = addStep(new TestStep());
    s1.waitOn = "a";
    Thread run = runInBackground();
    s1.started.await();

    // Cancelling while s1 is held on "a" ends "a" canceled and cancels "b" before any step runs on
    // it. Because alertOnStepFailure is on, an alert is raised for a's cancel.
    job.cancel();
    s1.release.countDown();
    run.join();

    assertEquals(BJobState.canceled, job.getJobState());
    assertEquals("a=canceled b=canceled", deviceStates());
    assertEquals("a=canceled b=canceled", records(s1));
    assertEquals(Arrays.asList("a"), s1.ran);
    assertEquals(Arrays.asList(), s2.ran);
    assertTrue(alerts.get(0).startsWith("Step step on a ended canceled"));
  }

  @Test
  public void disposeRemovesTheRecordsOnlyInAStation()
  {
    addDevices("a", "b");
    addStep(new TestStep());
    job.run(service);

    // With no station set, dispose is expected to throw and keep both records (one step on two
    // devices); once the station is restored, dispose removes them.
    Sys.setStation(null);
    try
    {
      stage.dispose();
      fail("dispose outside a station");
    }
    catch (IllegalStateException expected)
    {
    }
    assertEquals(2, stage.getJobStepDetails().length);
    Sys.setStation(station);
    stage.dispose();
    assertEquals(0, stage.getJobStepDetails().length);
  }
}
