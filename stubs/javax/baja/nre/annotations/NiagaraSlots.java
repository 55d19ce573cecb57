package javax.baja.nre.annotations;

/**
 * Stand-in for the host framework's slot declarations.
 */
public @interface NiagaraSlots
{
  NiagaraProperty[] properties() default {};
  NiagaraAction[] actions() default {};
}
