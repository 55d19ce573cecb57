package javax.baja.batchJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A stage of a batch job: it holds steps and runs them.
 */
@NiagaraType
@NiagaraSlots(
  actions = {
    @NiagaraAction(
      name = "dispose"
    )
  }
)
public abstract class BJobStage extends BComplex
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Action dispose = newAction(0, null, null);

  public void dispose() { invoke(dispose, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStage.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BJobStage()
  {
    this(null);
  }

  /**
   * Create the stage with the name that a user sees.
   */
  public BJobStage(String stageName)
  {
    this.stageName = stageName;
  }

  @Override
  public String getDisplayName(Context cx)
  {
    return (stageName == null) ? super.getDisplayName(cx) : stageName;
  }

////////////////////////////////////////////////////////////////
// Stage
////////////////////////////////////////////////////////////////

  /**
   * The nearest job above this stage.
   */
  public BBatchJob getJob()
  {
    BComplex p = getParent();
    while (p != null && !(p instanceof BBatchJob))
      p = p.getParent();
    return (BBatchJob)p;
  }

  /**
   * Run the stage's steps and return the state the stage ends in.
   */
  public abstract BJobState doRun(BBatchJobService service, BBatchJob job, BatchJobOp op);

  public abstract void addStep(BJobStep step);

  public abstract void removeAllSteps();

  public abstract BJobStep[] getAllSteps();

  /**
   * Prepare the stage's steps to run on the target.
   */
  public abstract void prepareStage(BObject target)
    throws Exception;

  /**
   * The records of all of the stage's steps.
   */
  public BJobStepDetails[] getJobStepDetails()
  {
    List<BJobStepDetails> result = new ArrayList<>();
    for (BJobStep step : getAllSteps())
      result.addAll(Arrays.asList(step.getJobStepDetails()));
    return result.toArray(new BJobStepDetails[result.size()]);
  }

  /**
   * Handle the dispose action: let go of the stage's records.
   */
  public abstract void doDispose(Context cx);

  private final String stageName;
}
