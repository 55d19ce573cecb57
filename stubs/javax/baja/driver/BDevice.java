package javax.baja.driver;

import javax.baja.sys.BComplex;

/**
 * Stand-in for the host framework's device.
 */
public class BDevice extends BComplex
{
}
