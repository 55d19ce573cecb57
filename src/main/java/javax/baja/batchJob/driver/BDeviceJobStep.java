package javax.baja.batchJob.driver;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.job.JobCancelException;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A base class for job steps that run on Niagara 4 network managed devices.
 */
public abstract class BDeviceJobStep extends BJobStep
{

////////////////////////////////////////////////////////////////
// BJobStep
////////////////////////////////////////////////////////////////

  /**
   * Prepare the step to run.  See BJobStep#prepareStep for more information.
   * For a BForEachDeviceStage, this will be called for each
   * child step.
   */
  public void prepareStep(BObject target)
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceJobStep.class);

////////////////////////////////////////////////////////////////
// Execution Methods
////////////////////////////////////////////////////////////////

  protected BDeviceStepDetails makeDetails(BDevice device)
  {
    // The details record is created and attached before the first cancel check, so a step canceled
    // before doRun still leaves a child that getJobStepDetails reports.
    BDeviceStepDetails result = new BDeviceStepDetails(device, this);

    // added as a hidden child (flags 4)
    add(SlotPath.escape(device.getName()), result, 4);

    return result;
  }

  /**
   * Get a list of all of the step details children.  This is not one-to-one with the number
   * of devices.  It is just the job steps that ran.
   */
  @Override
  public BJobStepDetails[] getJobStepDetails()
  {
    List<BJobStepDetails> result = new ArrayList<>();

    SlotCursor<Property> cr = getProperties();

    // Collects only BJobStepDetails properties; other children of the step are skipped.
    while (cr.next(BJobStepDetails.class))
      result.add((BJobStepDetails)cr.get());

    return result.toArray(new BJobStepDetails[result.size()]);
  }

  /**
   * Run the step on a device.  This method should not be overridden.  Write your
   * execution code in doRun().
   * @param svc the current service instance
   * @param device the device to run on
   * @param op The operation that wraps this step.
   * @return the step details for the device and step.
   */
  public final BDeviceStepDetails run(BBatchJobService svc, BDevice device, DeviceNetworkJobOp op)
  {
    // Stays null only if makeDetails throws; neither catch block can then record the outcome, and
    // run returns null.
    BDeviceStepDetails stepDetails = null;
    try
    {
      stepDetails = makeDetails(device);

      // Checked both before and after doRun. A job-wide or per-device cancel then ends the step as
      // canceled rather than running it or reporting it as a success.
      checkCanceled(device);

      doRun(svc, stepDetails, device, op);

      checkCanceled(device);

      //if the step state is still running after a
      //successful run, make sure
      //all good work is reported as success.
      if (stepDetails.getState().isRunning())
        stepDetails.success();

      return stepDetails;
    }
    catch (JobCancelException jce)
    {
      if (stepDetails != null)
        stepDetails.canceled();
    }
    catch (Throwable e)
    {
      if (stepDetails != null)
        stepDetails.failed(e);
    }

    return stepDetails;
  }

  /**
   * A chance for a Device Job Step to do some work at the beginning of the job
   */
  protected void doInit(BBatchJobService svc, DeviceNetworkJobOp op)
    throws Exception
  {

  }

  /**
   * Run the step on a device.  The batch job
   * service arg can be used to get a batch job executor.
   */
  protected abstract void doRun(BBatchJobService svc, BDeviceStepDetails stepDetails, BDevice device, DeviceNetworkJobOp op)
    throws Exception;

  /**
   * Return true if this step can be combined to be run with the
   * step.  Override if necessary.
   */
  public boolean canCombine(BDeviceJobStep step)
  {
    return false;
  }

  /**
   * Combine this job to be run with the given step.
   */
  public void combine(BDeviceJobStep step)
  {
    // The stage calls this only after canCombine returned true. A subclass that returns true there
    // must override this as well.
    throw new IllegalStateException();
  }

  /**
   * Return true if the job has been canceled.
   */
  public boolean isCanceled()
  {
    return getJob().isCanceled();
  }

////////////////////////////////////////////////////////////////
// Step Complete
////////////////////////////////////////////////////////////////

  /**
   * A job step completes work on a device and report success/failure.  This callback
   * is used to complete a device job step.
   */
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op)
  {
    super.stepComplete(details, op);
  }

  /**
   * Get called on a step when the job is complete.  The step could use this
   * method to aggregate data into the operation after all devices have
   * completed.  Be sure to null out any added child state so that the memory can
   * be garbage collected.
   */
  public void deviceNetworkJobComplete(DeviceNetworkJobOp op)
  {
    super.jobComplete(op);
  }

////////////////////////////////////////////////////////////////
// Stage Access
////////////////////////////////////////////////////////////////

  @Override
  public BBatchJob getJob()
  {
    return getStage().getJob();
  }

  @Override
  public BJobStage getStage()
  {
    BComplex p = getParent();

    // Walks past intermediate containers, such as the stage's steps folder, to the nearest
    // BJobStage. If the step is not under any stage, this returns null and getJob throws
    // NullPointerException.
    while (p != null && !(p instanceof BJobStage))
      p = p.getParent();

    return (BJobStage)p;
  }

  public BForEachDeviceStage getForEachDeviceStage()
  {
    // Throws ClassCastException if the enclosing stage is any other BJobStage type.
    return (BForEachDeviceStage)getStage();
  }

  protected void checkCanceled(BDevice device)
  {
    // Uses the same batch device id that keys the stage's deviceStates folder, so a per-device
    // cancel matches this device.
    BSimple deviceId = BNetworkBatchAgent.get(getForEachDeviceStage().getNetwork(), null).getBatchDeviceId(device);

    getForEachDeviceStage().checkCanceled(deviceId);
  }

}
