package javax.baja.sys;

/**
 * Stand-in for the host framework's unchecked exception.
 */
public class BajaRuntimeException extends RuntimeException
{
  public BajaRuntimeException(Throwable cause) { super(cause); }
}
