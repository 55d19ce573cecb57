package javax.baja.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the host framework's XML element.
 */
public final class XElem
{
  private final Element element;

  XElem(Element element) { this.element = element; }

  /** The first child element of the name, or null. */
  public XElem elem(String name)
  {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals(name))
        return new XElem((Element)n);
    return null;
  }

  public boolean getb(String attr, boolean def)
  {
    return element.hasAttribute(attr) ? Boolean.parseBoolean(element.getAttribute(attr)) : def;
  }
}
