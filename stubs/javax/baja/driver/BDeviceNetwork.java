package javax.baja.driver;

import javax.baja.sys.BComplex;

/**
 * Stand-in for the host framework's device network: its devices are its children.
 */
public class BDeviceNetwork extends BComplex
{
}
