import java.util.Vector;

/**
 * A file transfer.
 */
final class Job implements Runnable
{
    static Vector jobs = new Vector();
    static int selectedIndex;
    static boolean ready;
    private static String path = "/";

    String url;
    byte kind;
    int id;
    private int type;
    private byte direction;
    private int slot;

    Job(int type, byte direction, int slot)
    {
        this.type = type;
        this.direction = direction;
        this.slot = slot;
    }

    static void setPath(String p)
    {
        path = p;
    }

    static String getPath()
    {
        return path;
    }

    static void run(byte direction, int slot)
    {
    }

    static String[] loadNames()
    {
        return new String[0];
    }

    static void open(int slot)
    {
    }

    static int nextId(int id)
    {
        return id + 1;
    }

    /** Worker kinds 1, 2, 3 and 8. */
    static void work(int kind, int slot)
    {
    }

    /** Offers to fetch the server file at url (a page link of type 3). */
    static void offer(String url, int slot)
    {
    }

    /** Opens the downloads list. */
    static void showJobs(int slot)
    {
    }

    public final void run()
    {
    }
}
