package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The program's numbered resources, read from the suite jar: integer tables from /tables.txt and
 * sound bytes from /sound&lt;id&gt;.mid.
 *
 * <p>In tables.txt a line ":id entries" starts a table and the integers after it, up to the next
 * such line, are its values; "#" starts a comment.
 */
public final class SoundData {
  /** A sound bank entry has attributes 0 to 6. */
  private static final int ATTRIBUTES = 7;
  private static final Hashtable tables = new Hashtable();
  private static final Hashtable entryCounts = new Hashtable();
  static int width;
  static int height;

  static {
    byte[] text = read("/tables.txt");
    // Each integer takes at least one byte plus a separator, so count never exceeds the text
    // length.
    int[] values = new int[text.length];
    int count = 0;
    int first = -1;
    int start = -1;
    boolean comment = false;
    for (int i = 0; i <= text.length; i++) {
      // The index one past the end reads as a newline, so a number at the end of the file is
      // closed and the last table stored.
      int c = i < text.length ? text[i] : '\n';
      boolean digit = !comment && (c == '-' || (c >= '0' && c <= '9'));
      if (digit && start < 0) {
        start = i;
      } else if (!digit && start >= 0) {
        // A number is closed before the '#' test, so "12#x" still yields 12.
        values[count++] = Integer.parseInt(new String(text, start, i - start));
        start = -1;
      }
      if (c == '#') {
        comment = true;
      } else if (c == '\n') {
        comment = false;
      }
      // A ':' stores the table begun at the previous one: ":1 2 10 20" gives id 1, entry count 2,
      // values {10, 20}.
      if ((c == ':' && !comment) || i == text.length) {
        // Integers before the first ':' belong to no table and are dropped; a repeated id replaces
        // the earlier table.
        if (first >= 0) {
          int[] table = new int[count - first - 2];
          System.arraycopy(values, first + 2, table, 0, table.length);
          tables.put(new Integer(values[first]), table);
          entryCounts.put(new Integer(values[first]), new Integer(values[first + 1]));
        }
        // The next two integers parsed are this table's id and entry count.
        first = count;
      }
    }
  }

  private static byte[] read(String name) {
    try {
      InputStream in = SoundData.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // A missing resource gives a null stream; the exception is caught and an empty array
      // returned, so a missing tables.txt yields no tables.
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return new byte[0];
    }
  }

  public static boolean hasTable(int id) {
    return tables.containsKey(new Integer(id));
  }

  public static int[] getTable(int id) {
    // Null for an unknown id.
    return (int[]) tables.get(new Integer(id));
  }

  public static int getEntryCount(int id) {
    // Throws for an unknown id, since the missing count is unboxed; check hasTable first.
    return ((Integer) entryCounts.get(new Integer(id))).intValue();
  }

  public static int getAttribute(int group, int entry, int attribute) {
    // Entries are stored flat, seven ints each: entry 2, attribute 3 is index 2 * 7 + 3 = 17.
    return getTable(group)[entry * ATTRIBUTES + attribute];
  }

  public static byte[] getBytes(int id) {
    // Id 4 reads /sound4.mid; a missing file gives an empty array.
    return read("/sound" + id + ".mid");
  }

  /** Records the game's view size. */
  public static void setSize(int w, int h) {
    width = w;
    height = h;
  }
}
