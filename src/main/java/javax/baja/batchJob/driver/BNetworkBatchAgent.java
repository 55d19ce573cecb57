package javax.baja.batchJob.driver;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tells batch jobs how the devices of a network are known.
 */
@NiagaraType
public class BNetworkBatchAgent extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkBatchAgent.class);

  /**
   * The agent of the network.
   */
  public static BNetworkBatchAgent get(BDeviceNetwork network, Context cx)
  {
    return INSTANCE;
  }

  /**
   * The id of the device in batch jobs: its name.
   */
  public BSimple getBatchDeviceId(BDevice device)
  {
    return BString.make(device.getName());
  }

  private static final BNetworkBatchAgent INSTANCE = new BNetworkBatchAgent();
}
