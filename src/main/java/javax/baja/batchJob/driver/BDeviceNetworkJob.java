/*
 * Ties a batch job to one device network. getDevices lists the network's devices, and makeOp gives
 * each run a DeviceNetworkJobOp. BBatchJob.run passes that op to every stage, so all stages of a
 * run share its set of failed devices.
 */
package javax.baja.batchJob.driver;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A batch job on the devices of a device network.
 */
@NiagaraType
public class BDeviceNetworkJob extends BBatchJob
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetworkJob.class);

  public BDeviceNetworkJob(BDeviceNetwork network)
  {
    this.network = network;
  }

  public BDeviceNetwork getNetwork()
  {
    return network;
  }

  /**
   * The devices of the network, in order.
   */
  public BDevice[] getDevices()
  {
    List<BDevice> result = new ArrayList<>();
    SlotCursor<Property> c = network.getProperties();
    // Only children of type BDevice are collected, in slot order; other children are skipped, and
    // a network with no devices gives an empty array.
    while (c.next(BDevice.class))
      result.add((BDevice)c.get());
    return result.toArray(new BDevice[result.size()]);
  }

  /**
   * BBatchJob.run calls this once per run, so every stage in that run sees the same failed-device
   * marks.
   */
  @Override
  protected BatchJobOp makeOp()
  {
    return new DeviceNetworkJobOp();
  }

  private final BDeviceNetwork network;
}
