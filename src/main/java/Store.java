import java.util.Vector;

/**
 * The lists the server and the phone keep: file names with their paths, bookmarks, list items,
 * the path shown and the one chosen. An instance holds stored URLs by tab.
 */
final class Store
{
    /** The entries of the file list shown: element 2i is the name of item i, 2i+1 its path. */
    static Vector names = new Vector();
    static Vector bookmarks = new Vector();
    static Vector items = new Vector();
    /** The folder the file list shows; Refresh (command 126) lists it again. */
    static String path = "/";
    /** The folder downloads go to; "/" while none was chosen. */
    static String selectedPath = "/";

    /**
     * One array per tab slot, null until the tab has stored addresses; Selector offers Stored only
     * when the array is non-null.
     */
    String[][] urls = new String[THJava.itemCount][];
}
