package javax.baja.batchJob;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The service that batch jobs run on: it lends them threads and raises their alerts.
 */
@NiagaraType
public class BBatchJobService extends BComplex
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobService.class);

  // Daemon threads, so that a finished run does not keep the VM alive.
  private final ExecutorService executor = Executors.newCachedThreadPool(r ->
  {
    Thread t = new Thread(r, "batchJob");
    t.setDaemon(true);
    return t;
  });

  /**
   * The executor that runs the jobs' parallel work.
   */
  public Executor getExecutor()
  {
    return executor;
  }

  /**
   * Raise an alert with the message, pointing at the ord that holds the details.
   */
  public void newAlert(String message, String ord)
  {
    Logger.getLogger("batchJob").warning(message + " [" + ord + "]");
  }
}
