package javax.baja.batchJob.driver;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;

/**
 * The operation of one run of a device network job: it knows which devices have failed.
 */
public class DeviceNetworkJobOp extends BatchJobOp
{
  public boolean deviceFailed(BDevice device)
  {
    return failedDevices.contains(device);
  }

  /**
   * Mark the device failed, so that the rest of the run passes it by.
   */
  public void setDeviceFailed(BDevice device)
  {
    failedDevices.add(device);
  }

  private final Set<BDevice> failedDevices = ConcurrentHashMap.newKeySet();
}
