package javax.baja.sys;

/**
 * Stand-in for the host framework's string value, equal by value.
 */
public final class BString extends BSimple
{
  public static final BString DEFAULT = make("");

  public static BString make(String s) { return new BString(s); }

  private BString(String s) { super(s); }

  @Override
  public boolean equals(Object o) { return o instanceof BString && o.toString().equals(toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }
}
