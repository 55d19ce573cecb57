package javax.baja.sys;

/**
 * Stand-in for the host framework's type: the class it describes.
 */
public final class Type
{
  private final Class<?> typeClass;

  Type(Class<?> typeClass) { this.typeClass = typeClass; }

  @Override
  public String toString() { return typeClass.getName(); }
}
