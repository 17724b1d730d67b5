/**
 * The tab slots and their order on the strip. Slot-indexed arrays hold each tab's flags, entry
 * counts, current entry and caption (the page title); order lists the open slots from left to
 * right. An instance is one entry of a tab, described by data.
 */
public final class Grid
{
    /**
     * Tab flags: 1 strip pinned over the content, 4 greyed slot, 128 and 256 session states, 512
     * and 1024 modal states, 8192 captioned by the server.
     */
    static int[] flags = new int[THJava.itemCount];
    static int[] counts = new int[THJava.itemCount];
    static int[] ids = new int[THJava.itemCount];
    static Grid[] items = new Grid[THJava.itemCount];
    static String[] captions = new String[THJava.itemCount];
    static Object[] tags = new Object[THJava.itemCount];
    /** The command the next new tab sends first; "" opens the start page. */
    static String newTabText = "";

    /**
     * order[0] to order[size - 1] hold the open slots left to right; entries past size are stale.
     */
    private static int[] order = new int[THJava.itemCount];
    private static int size;

    Bookmark data;

    public Grid()
    {
    }

    /**
     * -1 when the slot is not open.
     */
    private static int position(int slot)
    {
        for (int i = 0; i < size; i++)
        {
            if (order[i] == slot)
            {
                return i;
            }
        }
        return -1;
    }

    /** The open tab left of slot, -1 at the left end. */
    static int previous(int slot)
    {
        int p = position(slot);
        return (p > 0) ? order[p - 1] : -1;
    }

    /** The open tab right of slot, -1 at the right end. */
    static int retreat(int slot)
    {
        int p = position(slot);
        return (p >= 0 && p < size - 1) ? order[p + 1] : -1;
    }

    /** The tab's entry with this id, null when it has none. */
    static Grid find(int slot, int id)
    {
        // Only the low 16 bits of ids are compared; e.g. 65537 matches id 1.
        return (items[slot] != null && (ids[slot] & 65535) == id) ? items[slot] : null;
    }

    /** Exchanges the places of two tabs on the strip. */
    static void swap(short a, short b)
    {
        int pa = position(a);
        int pb = position(b);
        // Nothing happens unless both tabs are open.
        if (pa >= 0 && pb >= 0)
        {
            order[pa] = b;
            order[pb] = a;
            THJava.updateScreen();
        }
    }

    /** Moves tab a to the place of tab b; the tabs between move one place toward a's old one. */
    static void move(short a, short b)
    {
        int pa = position(a);
        int pb = position(b);
        if (pa >= 0 && pb >= 0)
        {
            // E.g. x a b c with a moved to c's place gives x b c a.
            int step = (pb > pa) ? 1 : -1;
            for (int p = pa; p != pb; p += step)
            {
                order[p] = order[p + step];
            }
            order[pb] = a;
            THJava.updateScreen();
        }
    }

    /** A slot with no tab, -1 when all are open. */
    static int indexOfFree()
    {
        // The lowest free slot is returned.
        for (int slot = 0; slot < THJava.itemCount; slot++)
        {
            if (position(slot) < 0)
            {
                return slot;
            }
        }
        return -1;
    }

    /** An open tab that shows no page yet, -1 when there is none. */
    static int indexOfEmpty()
    {
        for (int i = 0; i < size; i++)
        {
            Tab tab = THJava.tabs[order[i]];
            // Needs a tab object with no data and an empty address.
            if (tab != null && tab.data == null && tab.getUrl().length() == 0)
            {
                return order[i];
            }
        }
        return -1;
    }

    /** Puts slot on the strip right of after, or at the right end when after is not open. */
    static void insert(int slot, int after)
    {
        int p = position(after);
        // E.g. after the tab at place 1 the new slot goes to place 2 and the rest move right.
        p = (p < 0) ? size : p + 1;
        // Nothing checks room: size must be below itemCount and slot not already open.
        for (int i = size; i > p; i--)
        {
            order[i] = order[i - 1];
        }
        order[p] = slot;
        size++;
        // visibleCount follows size after every insert and remove.
        THJava.visibleCount = size;
    }

    static void remove(int slot)
    {
        int p = position(slot);
        // A slot that is not open is left as it is.
        if (p >= 0)
        {
            for (int i = p; i < size - 1; i++)
            {
                order[i] = order[i + 1];
            }
            size--;
            THJava.visibleCount = size;
            // Clears the slot's state in these arrays, so a reused slot starts empty.
            flags[slot] = 0;
            counts[slot] = 0;
            ids[slot] = 0;
            items[slot] = null;
            captions[slot] = null;
            tags[slot] = null;
        }
    }
}
