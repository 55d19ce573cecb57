package javax.baja.batchJob;

import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The record of one step on one target: its state and its log.
 */
@NiagaraType
public class BJobStepDetails extends BComplex
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStepDetails.class);

  public BJobStepDetails(BJobStep step)
  {
    this.step = step;
  }

  public BJobStep getStep() { return step; }

  public BJobState getState() { return state; }

  public void setState(BJobState state) { this.state = state; }

  public JobLog getLog() { return log; }

  public void resetLog() { log.clear(); }

////////////////////////////////////////////////////////////////
// Outcome
////////////////////////////////////////////////////////////////

  public void success() { complete(BJobState.success); }

  public void canceled() { complete(BJobState.canceled); }

  /**
   * Fail the step with the exception that ended it.
   */
  public void failed(Throwable e)
  {
    log.failed("batchJob", "JobStepDetails.failed", e);
    complete(BJobState.failed);
  }

  /**
   * Fail the step with the reason from the module's lexicon.
   */
  public void failed(String module, String key)
  {
    log.failed(module, key);
    complete(BJobState.failed);
  }

  /**
   * End the step in the state.
   */
  public void complete(BJobState state)
  {
    setState(state);
  }

  /**
   * The text of an alert that names the step, its target and its state.
   */
  public String getFailureAlarmMessage(Context cx)
  {
    return JobLog.text("batchJob", "JobStepDetails.alarm", step.getDisplayName(cx), getDisplayName(cx), state);
  }

  /**
   * Remove this record from its step.
   */
  public void dispose()
  {
    step.remove(getName());
  }

  private final BJobStep step;
  private volatile BJobState state = BJobState.running;
  private final JobLog log = new JobLog();
}
