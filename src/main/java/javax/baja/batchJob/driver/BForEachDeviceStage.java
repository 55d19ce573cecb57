/*
 * Runs the stage's device job steps on every device of the owning device-network job, after first
 * merging neighbouring steps that accept each other. doRun calls doInit on each merged step, then
 * either hands one BatchJobTask per device to the service executor or walks the devices on the
 * calling thread, as runDevicesInParallel decides. Per device, processDevice runs the steps in
 * order, gates each one on canPassDefaultCheck and reports every step through stepComplete. Device
 * states are kept as children of deviceStates, keyed by the escaped encoded device id;
 * cancelDevice writes them and checkCanceled reads them. Once all devices finish, each step gets
 * deviceNetworkJobComplete, and the stage result ranks failed over canceled over success.
 */
package javax.baja.batchJob.driver;

import com.tridium.batchJob.BBatchJobStepLogFile;
import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.platform.BIPlatformConnection;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.AuthenticationInfoMessage;
import com.tridium.platform.daemon.message.SystemPasswordMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.batchJob.BatchJobTask;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Used to run BDeviceJobSteps on each configured device.  Automatically combines
 * steps that can be combined along the chain.
 *
 */
@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(
      name = "steps",
      type = "baja:Folder",
      defaultValue = "new BFolder()",
      flags = 1
    ),
    @NiagaraProperty(
      name = "deviceStates",
      type = "baja:Folder",
      defaultValue = "new BFolder()",
      flags = 1
    ),
    @NiagaraProperty(
      name = "runDevicesInParallel",
      type = "baja:Boolean",
      defaultValue = "BBoolean.TRUE"
    )
  },
  actions = {
    @NiagaraAction(
      name = "cancelDevice",
      parameterType = "baja:Simple",
      defaultValue = "BString.DEFAULT",
      flags = 4
      )
  }

)
public class BForEachDeviceStage extends BJobStage
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property steps = newProperty(1, new BFolder(), null);

  public BFolder getSteps() { return (BFolder)get(steps); }

  public void setSteps(BFolder v) { set(steps, v, null); }

  public static final Property deviceStates = newProperty(1, new BFolder(), null);

  public BFolder getDeviceStates() { return (BFolder)get(deviceStates); }

  public void setDeviceStates(BFolder v) { set(deviceStates, v, null); }

  // When true, doRun uses executeParallel on the service executor; when false, it uses
  // executeSequential on the calling thread.
  public static final Property runDevicesInParallel = newProperty(0, BBoolean.TRUE.getBoolean(), null);

  public boolean getRunDevicesInParallel() { return getBoolean(runDevicesInParallel); }

  public void setRunDevicesInParallel(boolean v) { setBoolean(runDevicesInParallel, v, null); }

  // The parameter is the batch device id, the same key getDeviceId produces, and doCancelDevice
  // handles it.
  public static final Action cancelDevice = newAction(4, BString.DEFAULT, null);

  public void cancelDevice(BSimple parameter) { invoke(cancelDevice, parameter, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForEachDeviceStage.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BForEachDeviceStage()
  {
  }

  /**
   * Create the stage with the given name.
   */
  public BForEachDeviceStage(String stageName)
  {
    super(stageName);
  }

////////////////////////////////////////////////////////////////
// Device State
////////////////////////////////////////////////////////////////

  public BJobState getDeviceState(BSimple deviceId)
  {
    try
    {
      // The encoded id is escaped so that it can serve as a legal slot name under deviceStates,
      // and setDeviceState builds the same name so that reads and writes meet.
      String slotName = SlotPath.escape(deviceId.encodeToString());
      Property prop = getDeviceStates().getProperty(slotName);
      // A device that never had a state recorded reads as unknown, never as null, so callers can
      // compare with == safely.
      return (prop == null) ? BJobState.unknown : (BJobState)getDeviceStates().get(prop);
    }
    catch (IOException e)
    {
      // The IOException from encoding the id is rethrown unchecked, so callers see a
      // BajaRuntimeException.
      throw new BajaRuntimeException(e);
    }
  }

  public BJobState getDeviceState(BDevice device)
  {
    return getDeviceState(getDeviceId(device));
  }

  protected BSimple getDeviceId(BDevice device)
  {
    // The id comes from the network's batch agent, the same lookup BDeviceJobStep.checkCanceled
    // uses, so both sides agree on the key.
    return BNetworkBatchAgent.get(getNetwork(), null).getBatchDeviceId(device);
  }

  public void setDeviceState(BDevice device, BJobState value)
  {
    setDeviceState(getDeviceId(device), value);
  }

  public void setDeviceState(BSimple deviceId, BJobState value)
  {
    try
    {
      String slotName = SlotPath.escape(deviceId.encodeToString());
      Property prop = getDeviceStates().getProperty(slotName);
      // The first write for a device adds a new slot; each later write replaces the value in
      // place, so there is at most one state per device id.
      if (prop == null)
        getDeviceStates().add(slotName, value);
      else
        getDeviceStates().set(prop, value);
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public BDevice[] getDevices()
  {
    // The owning job must be a BDeviceNetworkJob; any other job type makes this cast throw
    // ClassCastException.
    return ((BDeviceNetworkJob)getJob()).getDevices();
  }

  public BDeviceNetwork getNetwork()
  {
    return((BDeviceNetworkJob)getJob()).getNetwork();
  }

  /**
   * Check that the device's platform reports no default credentials.
   * Privileged steps always pass.
   */
  public boolean canPassDefaultCheck(BDevice device, BDeviceJobStep step)
  {
    // Privileged steps return before any platform connection or daemon query, so they run even on
    // devices that have no platform connection.
    if (step instanceof BIPrivilegedDeviceJobStep)
      return true;
    // A device with no platform connection child fails the check, and the reason is logged on the
    // job.
    BIPlatformConnection platformConnection = (BIPlatformConnection)device.get("provisioningNiagara_PlatformConnection");

    if (platformConnection == null)
    {
      getJob().log().failed("batchJob", "ForEachDeviceStage.fail.platformConnection");
      return false;
    }

    BDaemonSession daemonSession;
    try
    {
      // If opening the session throws, the result is the same logged failure as a null session.
      daemonSession = platformConnection.getDaemonSession();
    }
    catch (Exception e)
    {
      getJob().log().failed("batchJob", "ForEachDeviceStage.fail.daemonSession");
      return false;
    }

    if (daemonSession == null)
    {
      getJob().log().failed("batchJob", "ForEachDeviceStage.fail.daemonSession");
      return false;
    }

    try
    {
      // Any exception while fetching or parsing the authentication reply is logged as badResponse
      // and fails the check; a missing default attribute counts as false.
      XElem authInfo = XParser.make(daemonSession.getInputStream(new AuthenticationInfoMessage(), "text/xml")).parse();
      if (authInfo.elem("auth").elem("user").getb("default", false))
      {
        getJob().log().failed("batchJob", "ForEachDeviceStage.fail.defaultsPresent");
        return false;
      }
    }
    catch (Exception e)
    {
      getJob().log().failed("batchJob", "ForEachDeviceStage.fail.badResponse", e);
      return false;
    }

    try
    {
      // The system password is checked only after the user check has passed, so true is returned
      // only when neither reply reports defaults.
      XElem systemPasswordElem = XParser.make(daemonSession.getInputStream(new SystemPasswordMessage(), "text/xml")).parse();
      if (!systemPasswordElem.getb("default", false))
        return true;
      getJob().log().failed("batchJob", "ForEachDeviceStage.fail.defaultsPresent");
      return false;
    }
    catch (Exception e)
    {
      getJob().log().failed("batchJob", "ForEachDeviceStage.fail.badResponse", e);
      return false;
    }
  }


////////////////////////////////////////////////////////////////
// Step Execution
////////////////////////////////////////////////////////////////

  /**
   * Run all of the sub steps for each of the devices.
   */
  @Override
  public BJobState doRun(BBatchJobService service, BBatchJob job, BatchJobOp opIn)
  {
    // The op passed in must be a DeviceNetworkJobOp, because every later call works with that
    // type.
    DeviceNetworkJobOp op = (DeviceNetworkJobOp) opIn;

    // Steps are merged once per run, before initialization, so doInit, the per-device work and the
    // completion callbacks all see the merged list.
    BDeviceJobStep[] steps = getCombinedSteps(op);
    BDevice[] devices = getDevices();


    // Do initialization here
    for (BDeviceJobStep step: steps)
    {
      try
      {
        // The first step whose doInit throws ends the stage as failed before any device is
        // touched, and no deviceNetworkJobComplete callback runs.
        step.doInit(service, op);
      }
      catch (Exception e)
      {
        getJob().log().failed("batchJob","ForEachDeviceStage.initializationFailed",e);
        return BJobState.failed;
      }
    }


    if (getRunDevicesInParallel())
      return executeParallel(service, op, steps, devices);
    else
      return executeSequential(service, op, steps, devices);
  }


  /**
   * Execute device steps in parallel on the service's executor.
   *
   * @param service the batch job service
   * @param op the device network job operation
   * @param steps the steps to execute for each device
   * @param devices the devices to process
   * @return the overall job state
   */
  private BJobState executeParallel(BBatchJobService service, DeviceNetworkJobOp op,
                                    BDeviceJobStep[] steps, BDevice[] devices)
  {
    // These flags are atomic because the whenComplete callbacks that set them run on executor
    // threads rather than on the stage's thread.
    AtomicBoolean anyFailed = new AtomicBoolean(false);
    AtomicBoolean anyCanceled = new AtomicBoolean(false);

    @SuppressWarnings("unchecked")
    CompletableFuture<Void>[] futures = new CompletableFuture[devices.length];
    Executor executor = service.getExecutor();

    for (int i = 0; i < devices.length; i++)
    {
      BDevice device = devices[i];

      // A device the op already marks as failed gets no task, no state change and no log line.
      if (!op.deviceFailed(device))
      {
        // A device canceled before its task starts keeps the canceled state, so its first cancel
        // check throws and the step ends canceled.
        if (getDeviceState(device) != BJobState.canceled)
          setDeviceState(device, BJobState.running);
        getJob().log().message("batchJob", "ForEachDeviceStage.processingDevice", device.getDisplayName(null));

        BatchJobTask task = new BatchJobTask(this, service, device, op, steps, i);


        // The flags are set only when the task completes exceptionally; a device whose steps end
        // failed while the task returns normally leaves both flags unset.
        futures[i] = CompletableFuture.runAsync(task, executor)
           .whenComplete((ok, ex) ->
                           {
                             if (ex != null)
                             {
                               // runAsync hands on what the task threw wrapped in a CompletionException.
                               if(ex.getCause() instanceof CancellationException)
                               {
                                 getJob().log().failed("batchJob","ForEachDeviceStage.jobTaskCancelled",ex.getCause());
                                 anyCanceled.set(true);
                               }
                               else
                               {
                                 // Any exception other than a CancellationException counts as a
                                 // failure of this device's task.
                                 getJob().log().failed("batchJob","ForEachDeviceStage.jobTaskFailed",ex.getCause());
                                 anyFailed.set(true);
                                }
                             }
                           });
      }
      else
      {
        // skipped devices still need a future for allOf
        futures[i] = CompletableFuture.completedFuture(null);
      }
    }

    // If the handle lambda throws, join throws a CompletionException; the catch logs its cause and
    // returns failed.
    try
    {
      // handle runs once, after every device future has finished, whether or not any failed.
      // Failed outranks canceled, which outranks success.
      // join blocks the stage's thread until all device tasks and the completion callbacks are
      // done.
      return CompletableFuture
        .allOf(futures)
        .handle((ok, ex) ->
                {
                  // allOf completes exceptionally when any device future did, so the error logged
                  // here is one already recorded per device by whenComplete.
                  if (ex != null)
                  {
                    getJob().log().failed("batchJob","ForEachDeviceStage.deviceExecutionFailed",ex.getCause());
                  }

                  // Run deviceNetworkJobComplete
                  for (BDeviceJobStep step: steps)
                  {
                    try
                    {
                      // Each step's exception is caught on its own, so one failing cleanup does
                      // not stop the other steps' callbacks.
                      step.deviceNetworkJobComplete(op);
                    }
                    catch (Exception e1)
                    {
                      getJob().log().failed("batchJob","ForEachDeviceStage.cleanupFailed",e1);
                    }
                  }

                  // For example, with one device task cancelled and another failed, both flags are
                  // true and the stage reports failed.
                  if(anyFailed.get())
                    return BJobState.failed;
                  else if (anyCanceled.get())
                    return BJobState.canceled;
                  else
                    return BJobState.success;
                }
        ).join();
    }
    catch (Exception e)
    {
      getJob().log().failed("batchJob","ForEachDeviceStage.deviceExecutionFailed",e.getCause());
      return BJobState.failed;
    }
  }

  /**
   * Execute device steps sequentially.
   *
   * @param service the batch job service
   * @param op the device network job operation
   * @param steps the steps to execute for each device
   * @param devices the devices to process
   * @return the overall job state
   */
  private BJobState executeSequential(BBatchJobService service, DeviceNetworkJobOp op,
                                      BDeviceJobStep[] steps, BDevice[] devices)
  {
    // Here the flags come from the state each device ends in, not from thrown exceptions.
    boolean anyFailed = false;
    boolean anyCanceled = false;

    for (BDevice device : devices)
    {
      if (!op.deviceFailed(device))
      {
        // A device canceled before its turn keeps that state, so its first step ends canceled.
        if (getDeviceState(device) != BJobState.canceled)
          setDeviceState(device, BJobState.running);

        getJob().log().message("batchJob", "ForEachDeviceStage.processingDevice", device.getDisplayName(null));

        // Devices run one after another, so a later device starts only after every step on the
        // earlier one has finished.
        BJobState deviceState = processDevice(service, op, steps, device);
        anyFailed |= deviceState == BJobState.failed;
        anyCanceled |= deviceState == BJobState.canceled;
      }
    }

    // Now run deviceNetworkJobComplete
    for (BDeviceJobStep step: steps)
    {
      try
      {
        step.deviceNetworkJobComplete(op);
      }
      catch (Exception e1)
      {
        getJob().log().failed("batchJob","ForEachDeviceStage.cleanupFailed",e1);
      }
    }

    if (anyFailed)
      return BJobState.failed;
    else if (anyCanceled)
      return BJobState.canceled;
    else
      return BJobState.success;

  }

  /**
   * Run the steps on one device, in order, until one fails or is canceled, and return the state
   * the device ends in. The sequential and the parallel path both process each device here.
   */
  public BJobState processDevice(BBatchJobService service, DeviceNetworkJobOp op,
                                 BDeviceJobStep[] steps, BDevice device)
  {
    // With an empty step array the loop never runs, so the device is stored as running and counts
    // as neither failed nor canceled.
    BJobState deviceState = BJobState.running;

    for (BDeviceJobStep step: steps)
    {
      BDeviceStepDetails stepDetails;
      // A step that fails the default check is never run; instead its details are built by hand
      // and attached as a hidden child named after the escaped device name, as makeDetails does.
      if (canPassDefaultCheck(device, step))
        stepDetails = step.run(service, device, op);
      else
      {
        stepDetails = new BDeviceStepDetails(device, step);

        step.add(SlotPath.escape(device.getName()), stepDetails, 4);

        stepDetails.failed("batchJob","ForEachDeviceStage.fail.defaultCheck");
        // The details are completed as failed at once, so the state read below is failed and the
        // device stops here.
        stepDetails.complete(BJobState.failed);
      }
      // For example, when doRun ends with the state still running, BDeviceJobStep.run turns it
      // into success, so the else branch reports it and the loop moves on to the next step.
      deviceState = stepDetails.getState();

      if (deviceState == BJobState.failed)
      {
        // The failed step is still reported, so its completion callback, log file and alert happen
        // before the device is marked failed in the op.
        stepComplete(service, stepDetails, op);
        op.setDeviceFailed(device);
        break;
      }
      else if (deviceState == BJobState.canceled || deviceState == BJobState.canceling)
      {
        if (deviceState == BJobState.canceling)
        {
          //nothing else runs for this device,
          //so canceling ends as canceled.
          deviceState = BJobState.canceled;
          stepDetails.setState(deviceState);
        }

        // A canceled device is also marked failed in the op, so deviceFailed becomes true for it,
        // as it does for a real failure.
        op.setDeviceFailed(device);

        stepComplete(service, stepDetails, op);
        break;
      }
      else
      {
        stepComplete(service, stepDetails, op);
      }
    }

    // The final state overwrites the running value set before processing; for example, a device
    // canceled mid-run reaches here with canceled through JobCancelException in
    // BDeviceJobStep.run.
    setDeviceState(device, deviceState);
    return deviceState;
  }

////////////////////////////////////////////////////////////////
// Steps
////////////////////////////////////////////////////////////////

  @Override
  public void addStep(BJobStep step)
  {
    getSteps().add("step?", step);
  }

  @Override
  public void removeAllSteps()
  {
    getSteps().removeAll();
  }

  @Override
  public BJobStep[] getAllSteps()
  {
    // Only BDeviceJobStep children of the steps folder are returned; children of any other type
    // are skipped.
    List<BJobStep> result = new ArrayList<>();

    SlotCursor<Property> c = getSteps().getProperties();

    while (c.next(BDeviceJobStep.class))
    {
      result.add((BJobStep)c.get());
    }

    return result.toArray(new BJobStep[result.size()]);
  }

  /**
   * Automatically combine all steps that can possibly be
   * combined.
   */
  protected BDeviceJobStep[] getCombinedSteps(DeviceNetworkJobOp op)
  {
    List<BDeviceJobStep> result = new ArrayList<>();

    BDeviceJobStep combineWith = null;

    // Steps are visited in folder order, so the order of that folder decides which steps become
    // neighbours.
    SlotCursor<Property> c = getSteps().getProperties();

    while (c.next(BDeviceJobStep.class))
    {
      BDeviceJobStep step = (BDeviceJobStep)c.get();

      // A step merges only into the last step kept, and only when the two accept each other. For
      // example, for A, B, C, D where A and B, and A and C, accept each other but A and D do not,
      // the result is [A, D].
      if ((combineWith != null) && (combineWith.canCombine(step)) && step.canCombine(combineWith))
      {
        // The kept step takes in the merged step's work, and the merged step never appears in the
        // result, so it never runs by itself.
        combineWith.combine(step);
      }
      else
      {
        result.add(step);
        // Only a step that starts a new entry can absorb later ones, so a non-matching step breaks
        // the chain.
        combineWith = step;
      }
    }

    return result.toArray(new BDeviceJobStep[result.size()]);
  }

  /**
   * Prepare this stage's steps to run by calling prepareStep on each
   * device step in order.
   *
   * @param target the station projection
   */
  @Override
  public void prepareStage(BObject target)
    throws Exception
  {
    // Preparation walks the raw folder order before any merging, so each step, combined or not,
    // gets its own prepareStep call.
    SlotCursor<Property> c = getSteps().getProperties();
    while(c.next(BDeviceJobStep.class))
    {
      BDeviceJobStep step = (BDeviceJobStep)c.get();
      step.prepareStep(target);
    }
  }

  public void stepComplete(BBatchJobService batch, BDeviceStepDetails stepDetails, DeviceNetworkJobOp op)
  {
    // The details must belong to a BDeviceJobStep, or the cast throws.
    BDeviceJobStep step = (BDeviceJobStep)stepDetails.getStep();

    // The step's callback runs before the log file is written and is outside the try, so an
    // exception from it reaches the caller.
    step.deviceJobStepComplete(stepDetails, op);

    try
    {
      BBatchJobStepLogFile logFile = BBatchJobStepLogFile.create(stepDetails, getJob().getStartTime());

      // An alert is raised only for failed or canceled steps, and only when the job has
      // alertOnStepFailure set.
      if ((stepDetails.getState() == BJobState.failed || stepDetails.getState() == BJobState.canceled)
        && getJob().getAlertOnStepFailure())
      {
        batch.newAlert(stepDetails.getFailureAlarmMessage(null), logFile.getOrdInSession());
      }

      // The details log is reset only after it has been persisted; any error along the way is
      // logged as severe and swallowed, so device processing continues.
      stepDetails.resetLog();
    }
    catch (Exception e)
    {
      Logger.getLogger("batchJob").log(Level.SEVERE, "error persisting job step", e);
    }
  }

  // Both cancel checks synchronize on the stage and look at job-wide cancellation before the
  // per-device state.
  protected synchronized final boolean isCanceled(BSimple deviceId)
  {
    if (getJob().isCanceled())
      return true;

    BJobState deviceState = getDeviceState(deviceId);

    return deviceState == BJobState.canceling || deviceState == BJobState.canceled;
  }

  protected synchronized final void checkCanceled(BSimple deviceId)
  {
    getJob().checkCanceled();

    BJobState deviceState = getDeviceState(deviceId);

    // A device that is canceling or canceled makes the check throw JobCancelException, which
    // BDeviceJobStep.run turns into canceled step details.
    if (deviceState == BJobState.canceling || deviceState == BJobState.canceled)
      throw new JobCancelException();
  }

////////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////

  @Override
  public void doDispose(Context cx)
  {
    // Disposal is refused outside a station, and in that case no details record is disposed.
    if (Sys.getStation() == null)
      throw new IllegalStateException("Cannot dispose outside of station vm");

    BJobStepDetails[] recs = getJobStepDetails();

    // Each record is disposed on its own, so one failure is logged and the remaining records are
    // still disposed.
    for (BJobStepDetails rec : recs)
    {
      try
      {
        rec.dispose();
      }
      catch (Exception e)
      {
        Logger.getLogger("batchJob").log(Level.SEVERE, "Error disposing step record", e);
      }
    }
  }

  public void doCancelDevice(BSimple deviceId, Context cx)
  {
    // Requests that arrive while the job is not running are ignored, so no device state changes.
    if (!getJob().getJobState().isRunning()) return;

    BJobState deviceState = getDeviceState(deviceId);

    // A running device moves to canceling and is stopped at its next check; finished devices stay
    // as they are; any other state, such as unknown for a device not yet started, becomes canceled
    // so the device is stopped at its first check.
    if (deviceState.isRunning())
      setDeviceState(deviceId, BJobState.canceling);
    else if (deviceState == BJobState.success || deviceState == BJobState.failed)
      ; // noop
    else
      setDeviceState(deviceId, BJobState.canceled);
  }
}
