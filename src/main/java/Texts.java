/*
 * Reads a whole resource into memory, decodes it as UTF-8 and splits it into trimmed lines. Each
 * KEY=VALUE pair goes into a table that get looks up.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** The game's texts: a UTF-8 resource of KEY=VALUE lines. */
public final class Texts {
  private final Hashtable table = new Hashtable();

  public Texts(String resource) throws IOException {
    InputStream in = getClass().getResourceAsStream(resource);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int n;
    while ( (n = in.read(buffer)) > 0 ) { bytes.write(buffer, 0, n); }
    in.close();
    // The appended newline terminates the last line, so the loop also stores it.
    String text = new String(bytes.toByteArray(), "UTF-8") + "\n";
    int start = 0;
    for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
      String line = text.substring(start, end).trim();
      int eq = line.indexOf('=');
      // Lines without '=' or with an empty key are skipped. The split is at the first '=', and a
      // repeated key keeps its last value.
      if ( eq > 0 ) { table.put(line.substring(0, eq), line.substring(eq + 1)); }
      start = end + 1;
    }
  }

  public String get(String key) {
    // A key with no entry returns null.
    return (String) table.get(key);
  }
}
