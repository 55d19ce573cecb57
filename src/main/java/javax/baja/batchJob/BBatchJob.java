package javax.baja.batchJob;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A job that runs its stages in order, stopping at the first stage that does not succeed.
 */
@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(
      name = "alertOnStepFailure",
      type = "baja:Boolean",
      defaultValue = "BBoolean.FALSE"
    )
  }
)
public class BBatchJob extends BJob
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property alertOnStepFailure = newProperty(0, false, null);

  public boolean getAlertOnStepFailure() { return getBoolean(alertOnStepFailure); }

  public void setAlertOnStepFailure(boolean v) { setBoolean(alertOnStepFailure, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJob.class);

////////////////////////////////////////////////////////////////
// Run
////////////////////////////////////////////////////////////////

  /**
   * Make the operation that the stages of one run share.
   */
  protected BatchJobOp makeOp()
  {
    return new BatchJobOp();
  }

  /**
   * Run each stage on the station, in order, and end the job in the state of the last stage run.
   */
  public void run(BBatchJobService service)
  {
    start();
    BatchJobOp op = makeOp();
    BJobState state = BJobState.success;
    try
    {
      SlotCursor<Property> c = getProperties();
      while (state == BJobState.success && c.next(BJobStage.class))
      {
        BJobStage stage = (BJobStage)c.get();
        stage.prepareStage(Sys.getStation());
        state = stage.doRun(service, this, op);
      }
    }
    catch (Exception e)
    {
      log().failed("batchJob", "BatchJob.failed", e);
      state = BJobState.failed;
    }
    complete(state);
  }
}
