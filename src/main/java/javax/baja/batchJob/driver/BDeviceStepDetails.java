package javax.baja.batchJob.driver;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The record of one device job step on one device.
 */
@NiagaraType
public class BDeviceStepDetails extends BJobStepDetails
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceStepDetails.class);

  public BDeviceStepDetails(BDevice device, BDeviceJobStep step)
  {
    super(step);
    this.device = device;
  }

  /**
   * The record shows as its device.
   */
  @Override
  public String getDisplayName(Context cx)
  {
    return device.getDisplayName(cx);
  }

  private final BDevice device;
}
