import com.tridium.platform.BPlatformConnection;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

/**
 * The start: it does the host's part (a station, a network of devices and what their platforms
 * report, the service), runs a device network job with a step of its own on each device, and
 * prints what came of it.
 */
public class BatchJobExample
{
  /**
   * The example's step: it reports each device it runs on.
   */
  public static class ReportStep extends BDeviceJobStep
  {
    @Override
    protected void doRun(BBatchJobService svc, BDeviceStepDetails stepDetails, BDevice device, DeviceNetworkJobOp op)
    {
      System.out.println("step ran on " + device.getName());
    }
  }

  public static void main(String[] args)
  {
    BFolder station = new BFolder();
    Sys.setStation(station);

    BDeviceNetwork network = new BDeviceNetwork();
    station.add("network", network);
    addDevice(network, "Boiler", new BDaemonSession(false, false));
    addDevice(network, "Chiller", new BDaemonSession(false, false));
    addDevice(network, "Lobby", new BDaemonSession(true, false));
    network.add("Roof", new BDevice());

    BBatchJobService service = new BBatchJobService();
    station.add("batchJobService", service);

    BDeviceNetworkJob job = new BDeviceNetworkJob(network);
    job.setAlertOnStepFailure(true);
    station.add("job", job);
    BForEachDeviceStage stage = new BForEachDeviceStage("Report");
    stage.setRunDevicesInParallel(false);
    job.add("stage", stage);
    stage.addStep(new ReportStep());

    job.run(service);

    System.out.println("job: " + job.getJobState());
    for (BDevice device : job.getDevices())
      System.out.println("device " + device.getName() + ": " + stage.getDeviceState(device));
    System.out.println("job log:");
    job.log().getItems().forEach(line -> System.out.println("  " + line));
  }

  private static void addDevice(BDeviceNetwork network, String name, BDaemonSession platform)
  {
    BDevice device = new BDevice();
    device.add("provisioningNiagara_PlatformConnection", new BPlatformConnection(platform));
    network.add(name, device);
  }
}
