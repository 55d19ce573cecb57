package javax.baja.batchJob;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A step of a job stage. Each run of the step on a target leaves a record, a BJobStepDetails.
 */
@NiagaraType
public abstract class BJobStep extends BComplex
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStep.class);

  public abstract BBatchJob getJob();

  public abstract BJobStage getStage();

  /**
   * The records of the targets this step ran on.
   */
  public abstract BJobStepDetails[] getJobStepDetails();

  /**
   * Prepare the step to run on the target, before its stage runs.
   */
  public abstract void prepareStep(BObject target)
    throws Exception;

  /**
   * Called when the step completes on a target. Override to act on the record.
   */
  public void stepComplete(BJobStepDetails details, BatchJobOp op)
  {
  }

  /**
   * Called when the step has completed on every target. Override to act on the op.
   */
  public void jobComplete(BatchJobOp op)
  {
  }
}
