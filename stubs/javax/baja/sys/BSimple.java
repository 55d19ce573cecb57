package javax.baja.sys;

import java.io.IOException;

/**
 * Stand-in for the host framework's immutable value, encoded as its text.
 */
public abstract class BSimple extends BObject
{
  private final String text;

  protected BSimple(String text) { this.text = text; }

  public String encodeToString() throws IOException { return text; }

  @Override
  public String toString() { return text; }
}
