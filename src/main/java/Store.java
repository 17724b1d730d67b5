import java.util.Vector;

/**
 * The lists the server and the phone keep: file names with their paths, bookmarks, list items,
 * the path shown and the one chosen. An instance holds stored URLs by tab.
 */
final class Store
{
    static Vector names = new Vector();
    static Vector bookmarks = new Vector();
    static Vector items = new Vector();
    static String path = "/";
    static String selectedPath = "/";

    String[][] urls = new String[THJava.itemCount][];
}
