/*
 * Two shared instances, which make picks between.
 */
package javax.baja.sys;

/**
 * Stand-in for the host framework's boolean value.
 */
public final class BBoolean extends BSimple
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);

  public static BBoolean make(boolean b) { return b ? TRUE : FALSE; }

  private BBoolean(boolean b) { super(String.valueOf(b)); }

  public boolean getBoolean() { return this == TRUE; }
}
