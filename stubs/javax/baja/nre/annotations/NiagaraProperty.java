package javax.baja.nre.annotations;

/**
 * Stand-in for the host framework's property declaration.
 */
public @interface NiagaraProperty
{
  String name();
  String type();
  String defaultValue();
  int flags() default 0;
}
