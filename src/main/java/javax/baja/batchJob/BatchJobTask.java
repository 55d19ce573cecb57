package javax.baja.batchJob;

import java.util.concurrent.CancellationException;

import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;

/**
 * Runs a stage's steps on one device, on the service's executor. It ends by throwing when the
 * device ended canceled or failed, so that the stage counts the outcome.
 */
public class BatchJobTask implements Runnable
{
  /**
   * @param index the device's place among the stage's devices
   */
  public BatchJobTask(BForEachDeviceStage stage, BBatchJobService service, BDevice device,
                      DeviceNetworkJobOp op, BDeviceJobStep[] steps, int index)
  {
    this.stage = stage;
    this.service = service;
    this.device = device;
    this.op = op;
    this.steps = steps;
    this.index = index;
  }

  @Override
  public void run()
  {
    BJobState state = stage.processDevice(service, op, steps, device);
    if (state == BJobState.canceled)
      throw new CancellationException("device " + index + " " + device.getName() + " canceled");
    if (state == BJobState.failed)
      throw new IllegalStateException("device " + index + " " + device.getName() + " failed");
  }

  private final BForEachDeviceStage stage;
  private final BBatchJobService service;
  private final BDevice device;
  private final DeviceNetworkJobOp op;
  private final BDeviceJobStep[] steps;
  private final int index;
}
