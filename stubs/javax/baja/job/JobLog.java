package javax.baja.job;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host framework's job log: its lines take their text from the module's
 * lexicon resource, &lt;module&gt;.lexicon, formatted with the arguments.
 */
public class JobLog
{
  private static final Map<String, Properties> lexicons = new ConcurrentHashMap<>();
  private final List<String> items = new CopyOnWriteArrayList<>();

  public void message(String module, String key, Object... args) { items.add(text(module, key, args)); }

  public void failed(String module, String key, Object... args) { items.add("failed: " + text(module, key, args)); }

  public List<String> getItems() { return items; }

  public void clear() { items.clear(); }

  /** The lexicon text of the key, formatted with the arguments. */
  public static String text(String module, String key, Object... args)
  {
    Properties lexicon = lexicons.computeIfAbsent(module, m ->
    {
      try (InputStream in = JobLog.class.getClassLoader().getResourceAsStream(m + ".lexicon"))
      {
        Properties p = new Properties();
        p.load(in);
        return p;
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    });
    return MessageFormat.format(lexicon.getProperty(key, key), args);
  }
}
