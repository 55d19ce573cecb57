package javax.baja.nre.annotations;

/**
 * Stand-in for the host framework's type annotation.
 */
public @interface NiagaraType
{
}
