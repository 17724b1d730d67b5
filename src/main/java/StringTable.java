/*
 * Loads the text table lazily on the first get, then answers every lookup from the hashtable; a
 * lookup never returns null.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The program's texts by id, read once from the /strings.txt resource, one "id=text" line each.
 * A missing id gives "".
 */
final class StringTable
{
    /** The id of a bookmark that has none. */
    static final String empty = "";

    private static Hashtable texts;

    static String get(int id)
    {
        if (texts == null)
        {
            load();
        }
        String text = (String) texts.get(new Integer(id));
        return (text == null) ? "" : text;
    }

    private static synchronized void load()
    {
        Hashtable table = new Hashtable();
        try
        {
            InputStream in = StringTable.class.getResourceAsStream("/strings.txt");
            byte[] data = new byte[4096];
            int length = 0;
            int n;
            // The buffer doubles each time it fills, e.g. from 4096 to 8192 bytes, so the loop
            // ends only when read returns 0 or -1.
            while ((n = in.read(data, length, data.length - length)) > 0)
            {
                length += n;
                if (length == data.length)
                {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(data, 0, bigger, 0, length);
                    data = bigger;
                }
            }
            in.close();
            String all = new String(data, 0, length, "UTF-8");
            int start = 0;
            while (start < all.length())
            {
                int end = all.indexOf('\n', start);
                if (end < 0)
                {
                    end = all.length();
                }
                // trim drops a trailing '\r' from CRLF lines; text after the first '=' is kept
                // whole, and lines that start with '=' or have none are skipped.
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                if (eq > 0)
                {
                    // A non-numeric id throws here and ends parsing, keeping the entries read
                    // before it.
                    table.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
                }
                start = end + 1;
            }
        }
        catch (Exception e)
        {
        }
        // Assigned even after a failure, so a missing resource gives an empty table and load is
        // not tried again.
        texts = table;
    }
}
