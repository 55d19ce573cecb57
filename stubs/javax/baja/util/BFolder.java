package javax.baja.util;

import javax.baja.sys.BComplex;

/**
 * Stand-in for the host framework's folder: a component that holds children.
 */
public class BFolder extends BComplex
{
}
