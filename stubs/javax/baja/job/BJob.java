package javax.baja.job;

import javax.baja.sys.BComplex;

/**
 * Stand-in for the host framework's job: its state, start time, job-wide cancel and log.
 */
public abstract class BJob extends BComplex
{
  private volatile BJobState jobState = BJobState.unknown;
  private volatile long startTime;
  private volatile boolean canceled;
  private final JobLog log = new JobLog();

  /** Mark the job running from now. */
  protected void start()
  {
    startTime = System.currentTimeMillis();
    jobState = BJobState.running;
  }

  /** End the job in the given state. */
  protected void complete(BJobState state) { jobState = state; }

  public void cancel() { canceled = true; }

  public boolean isCanceled() { return canceled; }

  public void checkCanceled()
  {
    if (canceled)
      throw new JobCancelException();
  }

  public BJobState getJobState() { return jobState; }

  public long getStartTime() { return startTime; }

  public JobLog log() { return log; }
}
