package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host framework's component: a thread-safe tree of named slots, in order. The
 * static Property fields of a class are its frozen slots, named after their fields.
 */
public abstract class BComplex extends BObject
{
  private final Map<Property, BObject> slots = new LinkedHashMap<>();
  private volatile BComplex parent;
  private volatile String name;

  protected BComplex()
  {
    List<Class<?>> classes = new ArrayList<>();
    for (Class<?> c = getClass(); c != BComplex.class; c = c.getSuperclass())
      classes.add(0, c);
    try
    {
      for (Class<?> c : classes)
        for (Field f : c.getDeclaredFields())
          if (f.getType() == Action.class)
            ((Action)f.get(null)).name = f.getName();
          else if (f.getType() == Property.class)
          {
            Property p = (Property)f.get(null);
            p.name = f.getName();
            // each instance gets its own complex default: a new one of the same class
            BObject v = p.defaultValue;
            put(p, (v instanceof BComplex) ? v.getClass().getDeclaredConstructor().newInstance() : v);
          }
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Flags and facets are ignored in this stub, unlike the framework, which keeps them on the
   * property.
   */
  public static Property newProperty(int flags, BObject defaultValue, Object facets)
  {
    return new Property(null, defaultValue);
  }

  public static Property newProperty(int flags, boolean defaultValue, Object facets)
  {
    return newProperty(flags, BBoolean.make(defaultValue), facets);
  }

  /**
   * All arguments are ignored in this stub, unlike the framework, whose action keeps its flags,
   * default argument and facets.
   */
  public static Action newAction(int flags, BObject defaultArg, Object facets)
  {
    return new Action();
  }

  public BComplex getParent() { return parent; }

  public String getName() { return name; }

  public String getDisplayName(Context cx) { return getName(); }

  public synchronized SlotCursor<Property> getProperties()
  {
    return new SlotCursor<>(new ArrayList<>(slots.entrySet()));
  }

  public synchronized Property getProperty(String slotName)
  {
    for (Property p : slots.keySet())
      if (p.getName().equals(slotName))
        return p;
    return null;
  }

  public synchronized BObject get(Property p) { return slots.get(p); }

  /** The value of the named slot, or null when there is none. */
  public synchronized BObject get(String slotName)
  {
    Property p = getProperty(slotName);
    return (p == null) ? null : slots.get(p);
  }

  public void set(Property p, BObject value) { set(p, value, null); }

  /**
   * The context is dropped here, unlike the framework, which passes it to the component's changed
   * callback.
   */
  public synchronized void set(Property p, BObject value, Context cx) { put(p, value); }

  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }

  public void setBoolean(Property p, boolean value, Context cx) { set(p, BBoolean.make(value), cx); }

  public void add(String slotName, BObject value) { add(slotName, value, 0); }

  /** Add a slot. A name ending in '?' gets the first free name; a taken name throws. */
  public synchronized void add(String slotName, BObject value, int flags)
  {
    if (slotName.endsWith("?"))
    {
      String base = slotName.substring(0, slotName.length() - 1);
      slotName = base;
      for (int i = 1; getProperty(slotName) != null; i++)
        slotName = base + i;
    }
    if (getProperty(slotName) != null)
      throw new IllegalArgumentException("duplicate slot name: " + slotName);
    put(new Property(slotName, null), value);
  }

  public synchronized void remove(String slotName) { slots.remove(getProperty(slotName)); }

  public synchronized void removeAll() { slots.clear(); }

  /** Call this object's public do<Action>(arg, Context) or do<Action>(Context). */
  public void invoke(Action action, BObject arg, Context cx)
  {
    String methodName = "do" + Character.toUpperCase(action.name.charAt(0)) + action.name.substring(1);
    try
    {
      for (Method m : getClass().getMethods())
        if (m.getName().equals(methodName))
        {
          if (m.getParameterCount() == 1)
            m.invoke(this, cx);
          else
            m.invoke(this, arg, cx);
          return;
        }
      throw new NoSuchMethodException(methodName);
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof RuntimeException)
        throw (RuntimeException)e.getCause();
      throw new BajaRuntimeException(e.getCause());
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  private void put(Property p, BObject value)
  {
    if (value instanceof BComplex)
    {
      ((BComplex)value).parent = this;
      ((BComplex)value).name = p.getName();
    }
    slots.put(p, value);
  }
}
