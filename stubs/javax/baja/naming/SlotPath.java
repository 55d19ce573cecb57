package javax.baja.naming;

/**
 * Stand-in for the host framework's slot path names.
 */
public final class SlotPath
{
  /** Every character but letters, digits and '_' becomes '$' and two hex digits. */
  public static String escape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray())
      if (Character.isLetterOrDigit(c) || c == '_')
        sb.append(c);
      else
        sb.append(String.format("$%02x", (int)c));
    return sb.toString();
  }
}
