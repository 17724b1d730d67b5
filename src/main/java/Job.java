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

    public final void run()
    {
    }
}
