package javax.baja.nre.annotations;

/**
 * Stand-in for the host framework's action declaration.
 */
public @interface NiagaraAction
{
  String name();
  String parameterType() default "";
  String defaultValue() default "";
  int flags() default 0;
}
