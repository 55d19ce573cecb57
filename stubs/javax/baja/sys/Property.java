package javax.baja.sys;

/**
 * Stand-in for the host framework's property slot: its name and default value.
 */
public final class Property
{
  String name;
  final BObject defaultValue;

  Property(String name, BObject defaultValue)
  {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public String getName() { return name; }
}
