import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;

/**
 * A file transfer between the phone's files (FileConnection) and the server's: HTTP at the host
 * of the JAD setting Server, next port; GET /files/ lists them, GET and POST /files/NAME fetch
 * and store one. A file link's address http://files/NAME stands for /files/NAME.
 *
 * Paths: "/" is the root, listing the roots; folders end with '/' ("/c/docs/"), files do not;
 * ".." of "/c/docs/" is "/c/", of "/c/" "/".
 *
 * Lists (Store.names: name and path of each entry): 20 phone files to send (key 0, Refresh),
 * 29 phone folders to save in, 21 a folder's files to send, 28 a link's offer (0 save in
 * Store.selectedPath, 1 host, 2 choose the folder), 31 a worker's choice, 32 the downloads (22
 * when not extended). In a folder lists 20 and 29 begin: 0 "Use for downloads" while ready
 * (type 1), else "Save here" (29: type 6) or "Fetch here" (20: worker 2); 1 ".."; 2 "Fetch
 * here" (workers 1, 8). A folder chosen is listed, a file chosen in 20 is sent.
 *
 * Types: 1 makes the folder the download folder, then offers again (direction 2) or says so;
 * 2 sends the file at the path; 4 shows a phone file as a page (direction 2: the selected
 * download); 6 fetches the offered file into the folder, kept in jobs. Kinds: 0 running, 1
 * paused (it stops, keeping its bytes), 2 resumed (going on from them), 3 done, 4 failed.
 * Workers: 3 sends the selected file, or lists a folder's (21); 1, 2 and 8 fetch a server file
 * the user picks (31) into the folder shown.
 *
 * ready: the user browses (key 0, Refresh, "Choose folder"); an offer clears it, so that the
 * folders listed from it save the file.
 */
final class Job implements Runnable
{
    /** The downloads, in the order of the downloads list. */
    static Vector jobs = new Vector();
    /** The entry chosen in the list shown. */
    static int selectedIndex;
    /** The user browses the phone's folders (see the class comment). */
    static boolean ready;
    /**
     * The folder being browsed; "/" lists the roots.
     */
    private static String path = "/";
    /** The mode of the last list of entries: 20, 21, 22 or 29. */
    private static int mode;
    /** The address of the server file offered last. */
    private static String offered;

    /** The server file a download fetches; null for other jobs. */
    String url;
    /** A download's state (see the class comment). */
    volatile byte kind;
    int id;
    /** The phone file the job reads or writes. */
    String file;
    /** The bytes a download holds, and its file's size (-1: not known). */
    long done;
    long size = -1;
    private int type;
    private byte direction;
    private int slot;

    /** A job of the type; a download fetches the offered file into the folder at the path. */
    Job(int type, byte direction, int slot)
    {
        this.type = type;
        this.direction = direction;
        this.slot = slot;
        if (type == 6)
        {
            url = offered;
            file = path + name(url);
            Store.selectedPath = path;
        }
        else if (type == 4 && direction == 2)
        {
            // 171 comes from the downloads list shown; list 22 is hidden by then.
            Widget list = GameView.current;
            file = ((Job) jobs.elementAt((list instanceof Actor) ? ((Actor) list).selectedIndex : selectedIndex)).file;
        }
    }

    static void setPath(String p)
    {
        path = p;
    }

    static String getPath()
    {
        return path;
    }

    /** Lists the folder at the path: direction 0 in list 20 with the options menu, 2 in list 29. */
    static void run(byte direction, int slot)
    {
        show(list(path, (direction == 0) ? 20 : 29, slot), direction == 0);
    }

    /** Shows the list, if any: with the options menu (main) or with select and back. */
    private static void show(Actor list, boolean main)
    {
        if (list != null && main)
        {
            list.showMainMenu();
        }
        else if (list != null)
        {
            list.showSecondaryMenu();
        }
    }

    /** Puts the folder's entries into Store.names and gives their list; null if it cannot be read. */
    private static Actor list(String folder, int listMode, int slot)
    {
        mode = listMode;
        Store.path = folder;
        Store.names.removeAllElements();
        try
        {
            Enumeration entries;
            if (folder.equals("/"))
            {
                entries = FileSystemRegistry.listRoots();
            }
            else
            {
                // List 21 holds only a folder's files, without the leading entries.
                if (listMode != 21)
                {
                    // The label is 441 while ready, else 442 in list 29 or 443; its path is the
                    // folder itself.
                    add(StringTable.get(ready ? 441 : (listMode == 29) ? 442 : 443), folder);
                    // Searching from length - 2 skips the trailing '/': "/c/docs/" gives "/c/",
                    // and "/c/" gives "/".
                    add("..", folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1));
                    add(StringTable.get(443), folder);
                }
                FileConnection fc = (FileConnection) Connector.open("file://" + folder);
                entries = fc.list();
                fc.close();
            }
            while (entries.hasMoreElements())
            {
                String name = (String) entries.nextElement();
                // List 20 keeps every entry, list 29 only folders (names ending in '/'), and list
                // 21 only files.
                if (listMode == 20 || (listMode == 29) == name.endsWith("/"))
                {
                    add(name, folder + name);
                }
            }
        }
        catch (Exception e)
        {
            fail(slot);
            return null;
        }
        // Store.names holds name and path pairs, so entry i's name is at 2i and its path at 2i +
        // 1.
        String[] items = new String[Store.names.size() / 2];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = (String) Store.names.elementAt(2 * i);
        }
        return new Actor(items, folder.equals("/") ? StringTable.get(6) : folder, 0, listMode, slot);
    }

    private static void add(String name, String path)
    {
        Store.names.addElement(name);
        Store.names.addElement(path);
    }

    /** The downloads list's entries: file, then state and progress (a second line when extended). */
    static String[] loadNames()
    {
        // Vector's own methods lock this same object, so no job is added while the names are
        // built.
        synchronized (jobs)
        {
            String[] names = new String[jobs.size()];
            for (int i = 0; i < names.length; i++)
            {
                Job job = (Job) jobs.elementAt(i);
                // 512 of 2048 bytes shows 25%; an unknown (-1) or zero size shows 0%.
                names[i] = job.file + (THJava.extended ? "\n" : " ") + StringTable.get(446 + job.kind) + " " +
                           ((job.size > 0) ? job.done * 100 / job.size : 0) + "%";
            }
            return names;
        }
    }

    /** Opens entry selectedIndex of the list shown: a done download, a folder or a file to send. */
    static void open(int slot)
    {
        if (mode == 22)
        {
            // Only a done download opens; fire on any other does nothing.
            if (((Job) jobs.elementAt(selectedIndex)).kind == 3)
            {
                new Thread(new Job(4, (byte) 2, slot)).start();
            }
            return;
        }
        // The path is set first, because the folder list and the job (file null) read it.
        path = (String) Store.names.elementAt(2 * selectedIndex + 1);
        if (path.endsWith("/"))
        {
            run((byte) ((mode == 29) ? 2 : 0), slot);
        }
        else
        {
            // Sending runs on its own thread, keeping the HTTP request off the calling thread.
            new Thread(new Job(2, (byte) 0, slot)).start();
        }
    }

    /** An id above id and above every job's id. */
    static int nextId(int id)
    {
        // Ids 3 and 7 with id 5 give 8; the job just added is included with its own id.
        for (int i = jobs.size() - 1; i >= 0; i--)
        {
            id = Math.max(id, ((Job) jobs.elementAt(i)).id);
        }
        return id + 1;
    }

    /** Worker kinds 1, 2, 3 and 8; see the class comment. */
    static void work(int kind, int slot)
    {
        String folder = path;
        try
        {
            if (kind == 3)
            {
                // The chosen entry becomes the path, which the listing or the send below reads.
                path = (String) Store.names.elementAt(2 * selectedIndex + 1);
                if (path.endsWith("/"))
                {
                    later(list(path, 21, slot));
                }
                else
                {
                    // Runs on this worker's thread rather than a new one.
                    new Job(2, (byte) 0, slot).run();
                }
                return;
            }
            // An empty first name means the server listed no files; then no list is shown and
            // target stays null.
            String[] names = Worker.split(TextDecoder.decode(read(Connector.openInputStream(base() + "/files/"))).trim(), '\n');
            // Cleared so that only a choice made in list 31 starts a download.
            Worker.target = null;
            // The lock is held from showing the list until wait(), so a choice cannot notify
            // before this thread waits.
            synchronized (THJava.instance)
            {
                if (names[0].length() > 0)
                {
                    THJava.busy = true;
                    later(new Actor(names, StringTable.get(443), 0, 31, slot));
                    THJava.instance.wait();
                }
            }
            if (Worker.target != null)
            {
                // Given in a file link's form, so the download turns it into /files/NAME.
                offered = "http://files/" + Worker.target;
                // The new job reads the path, so it is set back to the folder shown when the
                // worker started.
                path = folder;
                Job job = new Job(6, (byte) 2, slot);
                jobs.addElement(job);
                job.id = nextId(job.id);
                job.run();
            }
        }
        catch (Exception e)
        {
            fail(slot);
        }
    }

    /** Shows the list from the screen's thread, once the command that started the worker hid its own. */
    private static void later(final Actor list)
    {
        Display.getDisplay(THJava.instance).callSerially(new Runnable()
        {
            public void run()
            {
                show(list, false);
            }
        });
    }

    /** Offers to fetch the server file at url (a page link of type 3): list 28, when extended. */
    static void offer(String url, int slot)
    {
        if (THJava.extended)
        {
            offered = url;
            // Cleared so that the folders listed next save this file rather than browse.
            ready = false;
            String[] items = {StringTable.get(444) + " " + Store.selectedPath, StringTable.get(218), StringTable.get(445)};
            new Actor(items, name(url), 0, 28, slot).showSecondaryMenu();
        }
    }

    /** Opens the downloads list. */
    static void showJobs(int slot)
    {
        mode = 22;
        show(new Actor(loadNames(), StringTable.get(440), 0, THJava.extended ? 32 : 22, slot), THJava.extended);
    }

    /** Does the job of its type on the path, set after the job was made; see the class comment. */
    public final void run()
    {
        // Jobs made without a file use the path as it is when they run.
        if (file == null)
        {
            file = path;
        }
        try
        {
            if (type == 1)
            {
                Store.selectedPath = file;
                if (direction == 2)
                {
                    offer(offered, slot);
                }
                else
                {
                    MessageBox.show(StringTable.get(440), StringTable.get(452) + " " + file, 1, 0, 0, slot);
                }
            }
            else if (type == 2)
            {
                HttpConnection c = (HttpConnection) Connector.open(base() + "/files/" + name(file));
                c.setRequestMethod(HttpConnection.POST);
                OutputStream out = c.openOutputStream();
                // The whole file is read into memory and sent as the body of one POST.
                out.write(load(file));
                out.close();
                // A reply other than 200 is reported as a failure by the catch below.
                if (c.getResponseCode() != HttpConnection.HTTP_OK)
                {
                    throw new IOException();
                }
                c.close();
                MessageBox.show(StringTable.get(62), StringTable.get(451) + " " + name(file), 1, 0, 0, slot);
            }
            else if (type == 4)
            {
                String[] lines = Worker.split(TextDecoder.decode(load(file)), '\n');
                // The page is "title NAME" followed by one "pre LINE" per line of the file.
                StringBuffer page = new StringBuffer("title ").append(name(file));
                for (int i = 0; i < lines.length; i++)
                {
                    page.append("\npre ").append(lines[i]);
                }
                THJava.tabs[slot].data = TextRenderer.toBytes(page.toString());
                THJava.instance.open(slot, 3);
            }
            else
            {
                download();
            }
        }
        catch (Exception e)
        {
            fail(slot);
        }
    }

    /** Fetches url into the file, on from the bytes it holds, until paused; one run at a time. */
    private synchronized void download()
    {
        try
        {
            HttpConnection c = (HttpConnection) Connector.open(base() + url.substring(url.indexOf("//") + 1));
            InputStream in = c.openInputStream();
            // -1 when the server sends no length, which keeps the progress at 0%.
            size = c.getLength();
            FileConnection fc = (FileConnection) Connector.open("file://" + file);
            if (!fc.exists())
            {
                fc.create();
            }
            // Writing starts at offset done, so a resumed download appends after the bytes it
            // kept.
            OutputStream out = fc.openOutputStream(done);
            byte[] buffer = new byte[1024];
            // The server sends the file from its start, so the first done bytes are read and
            // dropped. With done 1500 and 1024-byte reads, the first read is all dropped and the
            // second writes 548 bytes from offset 476.
            long skip = done;
            int n;
            // kind is checked before each read, so a pause takes effect after the current buffer.
            while (kind != 1 && (n = in.read(buffer)) > 0)
            {
                int k = (int) Math.min(n, skip);
                skip -= k;
                out.write(buffer, k, n - k);
                done += n - k;
                refresh();
            }
            out.close();
            fc.close();
            in.close();
            c.close();
            // A paused download stays paused; only one that ran to the end is done.
            if (kind != 1)
            {
                kind = 3;
            }
        }
        catch (Exception e)
        {
            kind = 4;
        }
        refresh();
    }

    /** Puts the jobs' states into the downloads list if it is shown. */
    private static void refresh()
    {
        Widget list = GameView.current;
        if (list instanceof Actor && ((Actor) list).getMode() == (THJava.extended ? 32 : 22))
        {
            ((Actor) list).setItems(loadNames());
        }
        THJava.updateScreen();
    }

    /** The server's HTTP address: the host of the JAD setting Server, on the port after its own. */
    private static String base()
    {
        String server = THJava.instance.getAppProperty("Server");
        int colon = server.lastIndexOf(':');
        return "http" + server.substring(server.indexOf(':'), colon + 1) + (Integer.parseInt(server.substring(colon + 1)) + 1);
    }

    /** The bytes of the phone file at the path. */
    private static byte[] load(String path) throws IOException
    {
        FileConnection fc = (FileConnection) Connector.open("file://" + path);
        byte[] data = read(fc.openInputStream());
        fc.close();
        return data;
    }

    /** The bytes of the stream, which is closed. */
    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Stops at end of stream (-1) or on a read of 0 bytes.
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The name of the file at the path or address. */
    private static String name(String path)
    {
        // Without a '/' the whole string is the name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Tells the user that a file could not be read or sent. */
    private static void fail(int slot)
    {
        MessageBox.show(StringTable.get(52), StringTable.get(453), 1, 0, 0, slot);
    }
}
