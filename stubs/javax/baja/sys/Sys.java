package javax.baja.sys;

/**
 * Stand-in for the host framework's runtime: types and the station, which the host part sets.
 */
public final class Sys
{
  private static volatile BComplex station;

  public static Type loadType(Class<?> c) { return new Type(c); }

  public static BComplex getStation() { return station; }

  public static void setStation(BComplex s) { station = s; }
}
