package javax.baja.sys;

/**
 * Stand-in for the host framework's action slot, dispatched by name.
 */
public final class Action
{
  String name;
}
