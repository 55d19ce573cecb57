package javax.baja.sys;

/**
 * Stand-in for the host framework's base of all values.
 */
public abstract class BObject
{
  public Type getType() { return Sys.loadType(getClass()); }
}
