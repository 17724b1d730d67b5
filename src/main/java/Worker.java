import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * A background thread of a tab. Kind 0 reads the replies of the tab's server connection and
 * dispatches each one. Each reply is a header line "<KIND length[ argument]>\r\n" followed by
 * length bytes:
 * PG a page, IM an image for the tab's cache (argument: its id), WG a widget list block, GV the
 * source of a media item, OK nothing to show, ER a message for the user.
 */
final class Worker extends Thread
{
    /** Below this many free bytes, a new page's images give up their cached data. */
    static final int LOW_MEMORY = 100000;

    /** The target a busy worker was given from list mode 31. */
    static String target;

    private int kind;
    private int slot;
    /** A reply to dispatch on the screen's thread (kind -1): its kind, argument and bytes. */
    private String reply;
    private String argument;
    private byte[] payload;

    Worker(int kind, int slot)
    {
        this.kind = kind;
        this.slot = slot;
    }

    public final void run()
    {
        // Kind 0 is the reply reader, kind -1 dispatches one reply on the screen's thread, and
        // every other kind goes to Job.work.
        if (kind == 0)
        {
            readReplies();
        }
        else if (kind == -1)
        {
            dispatch(reply, argument, payload);
        }
        else
        {
            Job.work(kind, slot);
        }
    }

    private void readReplies()
    {
        InputStream in = THJava.instance.inputs[slot];
        try
        {
            while (true)
            {
                String header = readLine(in);
                // null means the stream ended. The loop stops and the tab is disconnected below.
                if (header == null)
                {
                    break;
                }
                // A line not wrapped in angle brackets is skipped, so stray text does not stop the
                // reading.
                if (!header.startsWith("<") || !header.endsWith(">"))
                {
                    continue;
                }
                // For example, "<IM 512 7>" gives parts IM, 512 and 7: a 512-byte payload for
                // image id 7.
                String[] parts = split(header.substring(1, header.length() - 1), ' ');
                // Without a length field the payload is empty. A length that is not a number
                // throws, which ends the loop and disconnects the tab.
                int length = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
                byte[] payload = new byte[length];
                int read = 0;
                // read may return fewer bytes than asked for. The loop runs until the whole
                // payload is in, so the next header starts on the right byte.
                while (read < length)
                {
                    int n = in.read(payload, read, length - read);
                    if (n < 0)
                    {
                        // A stream that ends in the middle of a payload ends the reading like any
                        // other error.
                        throw new java.io.EOFException();
                    }
                    read += n;
                }
                // Replies are handled on the screen's thread, in the order they came.
                Worker task = new Worker(-1, slot);
                task.reply = parts[0];
                task.argument = (parts.length > 2) ? parts[2] : "";
                task.payload = payload;
                Display.getDisplay(THJava.instance).callSerially(task);
            }
        }
        catch (Exception e)
        {
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory, such as on a large payload, is handed to the app's handler.
            // The tab is still disconnected after it.
            THJava.handleOutOfMemory();
        }
        // Reached on end of stream, on a read or parse error, and on running out of memory.
        THJava.instance.disconnect(slot);
    }

    private void dispatch(String kind, String argument, byte[] payload)
    {
        Tab tab = THJava.tabs[slot];
        // The tab may have closed after the reply was queued. In that case the reply is dropped.
        if (tab == null)
        {
            return;
        }
        if (kind.equals("PG"))
        {
            // The address before the rebuild, used to tell a new page from a reload.
            String shown = tab.getUrl();
            tab.data = payload;
            build(slot);
            if (slot == THJava.focusIndex && !shown.equals(tab.getUrl()))
            {
                // A new address is shown from its top; a reload keeps its place.
                GameView.verticalScrollBar.setValue(0);
                GameView.horizontalScrollBar.setValue(0);
            }
            // Checked after the build, so the new page's items count toward the memory in use.
            if (THJava.freeMemory() < LOW_MEMORY)
            {
                tab.clearCache();
                tab.trimMemory(LOW_MEMORY);
            }
        }
        else if (kind.equals("WG"))
        {
            InstalledWidget.readWidgets(new DataReader(payload));
            // Tokens 0 and 1 bring a list; 3 and 4 change the pending list, which refresh reads
            // again when it is shown.
            int token = (payload.length > 0) ? payload[0] : 0;
            InstalledWidget.refresh((token > 1) ? 3 : token, false, null);
        }
        else if (kind.equals("LS"))
        {
            // A list of bookmarks (mode 25) or items (27), "ID|TYPE|TITLE" a line.
            int mode = Integer.parseInt(argument);
            Vector list = (mode == 25) ? Store.bookmarks : Store.items;
            list.removeAllElements();
            String[] lines = split(TextDecoder.decode(payload).trim(), '\n');
            // split gives one empty line for an empty reply. That counts as no entries, not one.
            String[] names = new String[(lines[0].length() == 0) ? 0 : lines.length];
            for (int i = 0; i < names.length; i++)
            {
                // The fields are ID, TYPE as a number, and TITLE.
                String[] f = split(lines[i], '|');
                Bookmark bookmark = new Bookmark();
                bookmark.id = f[0];
                bookmark.type = Integer.parseInt(f[1]);
                bookmark.name = names[i] = f[2];
                list.addElement(bookmark);
            }
            new Actor(names, StringTable.get((mode == 25) ? 420 : 428), 0, mode, slot).showSecondaryMenu();
        }
        else if (kind.equals("GV"))
        {
            // Only a media item still waiting for a source takes it. Otherwise the source is
            // dropped.
            if (MediaLoader.asking[slot] != null)
            {
                MediaLoader.asking[slot].setSource(TextDecoder.decode(payload));
            }
        }
        else if (kind.equals("IM"))
        {
            long id = Long.parseLong(argument);
            // An image already cached under this id is kept, and the new copy is dropped.
            if (tab.findEntry(id) == null)
            {
                tab.addEntry(new CacheEntry(id, payload));
            }
            // Returns early, so an image neither ends the tab's loading nor redraws it.
            return;
        }
        else if (kind.equals("ER"))
        {
            MessageBox.show(StringTable.get(52), TextDecoder.decode(payload), 1, 0, 0, slot);
        }
        // Every kind except IM gets here and marks loading as done, including OK, which does
        // nothing else.
        THJava.instance.setProgress(slot, 100);
        // Ending the loading animation draws the tab; without it the tab is drawn here.
        if (slot != THJava.focusIndex || !THJava.instance.getCanvas().setBusy(false))
        {
            new RefreshTask().run();
        }
    }

    private static String readLine(InputStream in) throws java.io.IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        // Reads one byte at a time up to the newline, so no payload byte after the header is
        // consumed. Each byte becomes one char.
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
            {
                // End of stream in the middle of a line drops the partial line.
                return null;
            }
            // CR is dropped wherever it appears, so lines ending in "\r\n" and in "\n" both work.
            if (c != '\r')
            {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Every separator ends a part, so empty parts are kept. "a||b" gives a, "" and b.
        while ((end = text.indexOf(separator, start)) >= 0)
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always a part, so "" gives one empty string.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Builds the tab's page from its data, one item a line, placing the items one under another
     * in the text size of the zoom level:
     * url ADDRESS | title TEXT | screen DEPTH | text TEXT | pre TEXT | link TYPE URL TEXT |
     * field TYPE LABEL|VALUE | select MULTI SELECTED SOURCE OPTION|OPTION... |
     * image ID WIDTH HEIGHT URL SOURCE ALT | media FLAGS WIDTH HEIGHT URL
     * A SOURCE is a command without its brackets, such as sf,3, or "-" for none.
     */
    static void build(int slot)
    {
        Tab tab = THJava.tabs[slot];
        GameView view = THJava.instance.getCanvas();
        int zoom = Config.zoomLevel;
        // The zoom picks the font. Zoom 3 gives 2 and false, and zoom 4 gives 2 and true.
        TextRenderer renderer = Fonts.get((zoom + 1) / 2, zoom % 2 == 0);
        Screen root = new Screen(0);
        tab.first = null;
        tab.addItem(root);
        // The focused tab takes the full screen bounds and loses its focused item. A background
        // tab keeps its own y.
        if (slot == THJava.focusIndex)
        {
            GameView.focused = null;
            tab.setBounds(0, 0, view.screenWidth, view.screenHeight);
        }
        else
        {
            root.setBounds(0, tab.bounds.y, view.screenWidth, view.screenHeight);
        }
        String[] lines = split(TextDecoder.decode(tab.data), '\n');
        // Items start 2 px below the root's top.
        int y = root.y + 2;
        int depth = 0;
        Vector pre = new Vector();
        // One turn past the last line adds a pre block that ends the page.
        for (int i = 0; i <= lines.length; i++)
        {
            String line = (i < lines.length) ? lines[i].trim() : "";
            int space = line.indexOf(' ');
            String command = (space < 0) ? line : line.substring(0, space);
            String rest = (space < 0) ? "" : line.substring(space + 1);
            // Each depth level indents by 4 px and narrows by 8. Depth 2 gives left 10 and width
            // contentWidth - 18.
            int left = 2 + depth * 4;
            int width = view.contentWidth - 2 - depth * 8;
            // Consecutive pre lines build one block. Any other line, even a blank one, flushes the
            // block at the current y before it is handled.
            if (!command.equals("pre") && pre.size() > 0)
            {
                String[] block = new String[pre.size()];
                pre.copyInto(block);
                pre.removeAllElements();
                y = add(tab, slot, new ScrollPane(block, renderer, left, y));
            }
            Widget item = null;
            if (command.equals("url"))
            {
                tab.setUrl(rest);
                remember(slot, rest);
            }
            else if (command.equals("title"))
            {
                tab.setTitle(rest);
                Grid.captions[slot] = rest;
            }
            else if (command.equals("screen"))
            {
                int newDepth = Integer.parseInt(rest);
                // A screen at the same depth as the last one, or shallower, starts 4 px lower,
                // leaving a gap after the one it closes.
                if (newDepth <= depth)
                {
                    y += 4;
                }
                depth = newDepth;
                Screen screen = new Screen(depth);
                // At depth 1 the screen spans x 2 with width contentWidth - 4, around items at
                // left 6 with width contentWidth - 10.
                screen.setBounds(depth * 4 - 2, y, view.contentWidth - depth * 8 + 4, 0);
                tab.addItem(screen);
                // The screen's height stays 0 here. Only y moves, by 3 px.
                y += 3;
            }
            else if (command.equals("text"))
            {
                Vector wrapped = GraphicsUtil.wrapText(rest, width, renderer.font, null);
                String[] block = new String[wrapped.size()];
                wrapped.copyInto(block);
                item = new ScrollPane(block, renderer, left, y);
            }
            else if (command.equals("pre"))
            {
                pre.addElement(rest);
            }
            else if (command.equals("link"))
            {
                String[] f = split(rest, ' ');
                item = new Link(rest.substring(f[0].length() + f[1].length() + 2), f[1],
                                Integer.parseInt(f[0]), renderer, left, y, width);
            }
            else if (command.equals("field"))
            {
                // TYPE comes before the first space and LABEL|VALUE after it. A missing VALUE
                // becomes "".
                String[] f = split(rest.substring(rest.indexOf(' ') + 1), '|');
                item = new FormField(f[0], (f.length > 1) ? f[1] : "",
                                     Integer.parseInt(rest.substring(0, rest.indexOf(' '))), renderer, left, y, width);
            }
            else if (command.equals("select"))
            {
                String[] f = split(rest, ' ');
                Page page = new Page(command(f[2]), f[0].equals("1"), Integer.parseInt(f[1]), renderer, left, y, width);
                // The options start after MULTI, SELECTED, SOURCE and their three spaces.
                String[] options = split(rest.substring(f[0].length() + f[1].length() + f[2].length() + 3), '|');
                for (int o = 0; o < options.length; o++)
                {
                    page.itemList.addElement(options[o]);
                }
                item = page;
            }
            else if (command.equals("image"))
            {
                String[] f = split(rest, ' ');
                // The offset of ALT is five fields plus five spaces. For "7 10 20 u s" it is 12,
                // past the end, so ALT is "".
                int alt = f[0].length() + f[1].length() + f[2].length() + f[3].length() + f[4].length() + 5;
                item = new ImageLoader(Long.parseLong(f[0]), f[3], command(f[4]), (alt < rest.length()) ? rest.substring(alt) : "",
                                       left, y, Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            }
            else if (command.equals("media"))
            {
                item = media(tab, split(rest, ' '), left, y);
            }
            if (item != null)
            {
                y = add(tab, slot, item);
            }
        }
        tab.refreshScale();
    }

    /** Keeps the tab's last ten addresses, newest first, for the stored addresses list. */
    private static void remember(int slot, String url)
    {
        String[] old = Fonts.store.urls[slot];
        Vector urls = new Vector();
        urls.addElement(url);
        // The new address comes first and older copies of it are skipped, so it appears once. At
        // most 10 addresses are kept.
        for (int i = 0; old != null && i < old.length && urls.size() < 10; i++)
        {
            if (!old[i].equals(url))
            {
                urls.addElement(old[i]);
            }
        }
        Fonts.store.urls[slot] = new String[urls.size()];
        urls.copyInto(Fonts.store.urls[slot]);
    }

    private static String command(String source)
    {
        // "-" gives no command. "sf,3" gives "<sf,3>" followed by CR LF.
        return source.equals("-") ? "" : "<" + source + ">\r\n";
    }

    /**
     * A media item from "media FLAGS WIDTH HEIGHT URL": flag 1 plays audio only, 2 adds the play
     * and stop buttons, 4 the volume buttons and bar, all in the item's status strip.
     */
    private static VideoPlayerItem media(Tab tab, String[] f, int x, int y)
    {
        int flags = Integer.parseInt(f[0]);
        int w = Integer.parseInt(f[1]);
        int h = Integer.parseInt(f[2]);
        VideoPlayerItem item = new VideoPlayerItem(x, y, w, h, f[3], tab.last);
        item.audioOnly = (flags & 1) != 0;
        // The controls sit in a 16 px strip whose top is 21 px above the item's bottom. h 100 at y
        // 0 puts it at y 79.
        int top = y + h - 21;
        if ((flags & 2) != 0)
        {
            item.playButton = new IconButton(1, x + 5, top, 16, tab.last);
            // Each button is 16 px wide with a 2 px gap: play at x + 5, stop at x + 23.
            item.stopButton = new IconButton(2, x + 23, top, 16, tab.last);
        }
        if ((flags & 4) != 0)
        {
            item.volumeDownButton = new IconButton(4, x + w - 39, top, 16, tab.last);
            item.volumeUpButton = new IconButton(3, x + w - 21, top, 16, tab.last);
            // The bar fills the space between the button pairs, 41 px in from each side. w 200
            // gives a bar 118 px wide.
            item.overlayRect = new ClipRect(x + 41, top, w - 82, 16);
        }
        return item;
    }

    /** Adds the item to the tab's page and gives the y of the next one. */
    private static int add(Tab tab, int slot, Widget item)
    {
        item.slot = slot;
        tab.addItem(item);
        // The next item goes 2 px below this one. y 10 with height 14 gives 26.
        return item.y + item.getHeight() + 2;
    }
}
