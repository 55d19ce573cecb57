package javax.baja.job;

import javax.baja.sys.BSimple;

/**
 * Stand-in for the host framework's job state.
 */
public final class BJobState extends BSimple
{
  public static final BJobState unknown = new BJobState("unknown");
  public static final BJobState running = new BJobState("running");
  public static final BJobState canceling = new BJobState("canceling");
  public static final BJobState canceled = new BJobState("canceled");
  public static final BJobState success = new BJobState("success");
  public static final BJobState failed = new BJobState("failed");

  private BJobState(String tag) { super(tag); }

  /** True for running alone: a job or step that is canceling is no longer running. */
  public boolean isRunning() { return this == running; }
}
