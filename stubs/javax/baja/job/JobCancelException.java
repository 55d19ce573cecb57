package javax.baja.job;

/**
 * Stand-in for the host framework's exception that ends a canceled job's work.
 */
public class JobCancelException extends RuntimeException
{
}
