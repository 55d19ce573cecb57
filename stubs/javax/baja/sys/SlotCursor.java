package javax.baja.sys;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host framework's cursor over a snapshot of an object's slots.
 */
public final class SlotCursor<T>
{
  private final List<Map.Entry<Property, BObject>> slots;
  private int index = -1;

  SlotCursor(List<Map.Entry<Property, BObject>> slots) { this.slots = slots; }

  /** Move to the next slot whose value is an instance of the class. */
  public boolean next(Class<?> c)
  {
    while (++index < slots.size())
      if (c.isInstance(get()))
        return true;
    return false;
  }

  public BObject get() { return slots.get(index).getValue(); }
}
