package javax.baja.sys;

/**
 * Stand-in for the host framework's call context.
 */
public interface Context
{
}
