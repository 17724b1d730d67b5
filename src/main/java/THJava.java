import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It opens the screen with the first tab, the tab strip and the clock, keeps one
 * server connection per tab, and runs the browser's commands.
 *
 * JAD attributes: Server (the server's connection address, e.g. socket://host:port),
 * Start-Page (the page a new tab opens), Profiles (the profile names, comma separated), Debug
 * (true adds the information box to the main menu), Extended (false turns the downloads off).
 */
public final class THJava extends MIDlet
{
    static THJava instance;
    /** The slot of the tab shown. */
    static int focusIndex;
    /** The tab slots: the strip has room for three tabs. */
    static int itemCount = 3;
    /** The open tabs. */
    static int visibleCount;
    static String[] labels = new String[itemCount];
    static boolean useFireKey;
    /** A worker waits for the user to pick its target (list mode 31). */
    static boolean busy;
    static boolean connected;
    static boolean extended;
    static boolean debug;
    static boolean touchScreen;
    static boolean hasKeypad = true;
    static boolean waiting;
    static boolean extendedZoom;
    static boolean exitRequested;
    /** The message box over the screen. */
    static Widget overlay;
    static int deviceType;
    static String memoryErrorMessage = "Out of memory";
    static Alert errorScreen;
    static Tab[] tabs = new Tab[itemCount];

    Progress progress = new Progress();
    /** A tab's own popup, shown while the tab is blocked. */
    Widget popup;

    private GameView canvas;
    private Timer timer;
    private String server;
    private String startPage;
    private StreamConnection[] connections = new StreamConnection[itemCount];
    private OutputStream[] outputs = new OutputStream[itemCount];
    /** The reply stream of each tab's connection, read by its Worker. */
    InputStream[] inputs = new InputStream[itemCount];

    protected final void startApp()
    {
        // A repeated startApp, after a pause, only shows the canvas again; the setup below runs
        // once.
        if (instance != null)
        {
            GameView.show(canvas);
            return;
        }
        instance = this;
        server = getAppProperty("Server");
        startPage = getAppProperty("Start-Page");
        Util.name = getAppProperty("MIDlet-Name");
        Util.version = getAppProperty("MIDlet-Version");
        debug = "true".equals(getAppProperty("Debug"));
        extended = !"false".equals(getAppProperty("Extended"));
        if (server != null && server.indexOf("://") > 0)
        {
            String host = server.substring(server.indexOf("://") + 3);
            Fonts.hostName = (host.indexOf(':') >= 0) ? host.substring(0, host.indexOf(':')) : host;
        }
        Fonts.init();
        // Without a Profiles attribute there is a single profile named Default; each name is
        // trimmed.
        String[] names = Worker.split(getAppProperty("Profiles") == null ? "Default" : getAppProperty("Profiles"), ',');
        Fonts.profiles = new Profile[names.length];
        for (int i = 0; i < names.length; i++)
        {
            Profile profile = new Profile();
            profile.name = profile.title = names[i].trim();
            profile.subtitle = Fonts.hostName;
            Fonts.profiles[i] = profile;
        }
        // The first profile is the one in use at start.
        Fonts.profile = Fonts.profiles[0];
        // One alert is made here and reused; showError only changes its text.
        errorScreen = new Alert(StringTable.get(52), memoryErrorMessage, null, AlertType.ERROR);
        canvas = new GameView();
        // The reserved height is the footer plus the strip, so the strip is made before its height
        // is added.
        ScreenLayout.height = ClockState.footer;
        canvas.strip = new TrackStrip(canvas.width);
        ScreenLayout.height += TrackStrip.height;
        timer = new Timer();
        canvas.showBrowserKeys();
        GameView.show(canvas);
        openTab();
        // The repaint tick keeps the clock current.
        timer.schedule(new TimerAction(1), 1000, 1000);
        // The slide runs on its own thread because slide blocks in wait until timer mode 9 wakes
        // it, which would hold up startApp.
        new Thread()
        {
            public void run()
            {
                slide();
            }
        }.start();
    }

    /**
     * The start cover slides down, then the clock takes its row. The slide (timer mode 0) ends
     * early on a key or an overlay; mode 9, queued behind it, wakes this thread.
     */
    private void slide()
    {
        // Bit 1 marks the slide as running; finishSlide clears it.
        TimerAction.running |= 1;
        // A notify needs this lock, so mode 9 cannot wake the thread before wait has released it.
        synchronized (this)
        {
            timer.schedule(new TimerAction(0), 0);
            timer.schedule(new TimerAction(9), 0);
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }
        // An interrupt also ends the wait; the slide is finished either way.
        finishSlide(false);
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        // timer is null if startApp never got as far as making it.
        if (timer != null)
        {
            timer.cancel();
        }
        // Every slot drops its connection and releases its video, whether or not a tab is open
        // there.
        for (int slot = 0; slot < itemCount; slot++)
        {
            disconnect(slot);
            if (Sessions.activeVideos[slot] != null)
            {
                Sessions.activeVideos[slot].release();
            }
        }
    }

    final GameView getCanvas()
    {
        return canvas;
    }

    /** The phone's display: the canvas and the screen's size. */
    final THJava getDisplay()
    {
        return this;
    }

    final int getScreenWidth()
    {
        return canvas.screenWidth;
    }

    final int getScreenHeight()
    {
        return canvas.displayHeight;
    }

    /** Ends the start slide: the cover is gone and the clock sits in its row. */
    static void finishSlide(boolean interrupted)
    {
        TimerAction.running &= ~1;
        // The cover ends at the clock's row whether the slide ran out or was cut short;
        // interrupted changes nothing.
        ClockState.slideY = ClockState.clockY;
        ClockState.current = ClockState.IDLE;
        updateScreen();
    }

    static void flushGraphics()
    {
        // Only queues a repaint, while flush also waits until the repaint is done.
        instance.canvas.repaint();
    }

    static void flush()
    {
        instance.canvas.repaint();
        instance.canvas.serviceRepaints();
    }

    static void updateScreen()
    {
        // Does nothing until startApp has made the canvas.
        if (instance != null && instance.canvas != null)
        {
            instance.canvas.repaint();
        }
    }

    /** Draws the tab shown again, for a page item that changed. */
    static void refresh()
    {
        instance.canvas.refresh();
    }

    /** Lists stop the page's held keys while they are shown. */
    static void setBusy(boolean busy)
    {
        instance.canvas.paused = busy;
        updateScreen();
    }

    static long freeMemory()
    {
        return Runtime.getRuntime().freeMemory();
    }

    /** Frees the tabs' image caches and tells the user. */
    static void handleOutOfMemory()
    {
        // Every open tab is trimmed, not just the one shown.
        for (int slot = 0; slot < itemCount; slot++)
        {
            if (tabs[slot] != null)
            {
                tabs[slot].trimMemory(Integer.MAX_VALUE);
            }
        }
        showError(memoryErrorMessage, null);
    }

    static void showError(String message, Screen screen)
    {
        errorScreen.setString(message);
        switchTo(errorScreen, null);
    }

    static void switchTo(Alert screen, ScreenData data)
    {
        // alert is non-null only while setCurrent runs; the display then returns to the canvas.
        GameView.alert = screen;
        Display.getDisplay(instance).setCurrent(screen, instance.canvas);
        GameView.alert = null;
    }

    static void quit()
    {
        exitRequested = true;
        // The exit itself runs later on the timer thread, as task mode 10.
        instance.timer.schedule(new TimerAction(10), 0);
    }

    final void setProgress(int tab, int percent)
    {
        // tab must be a slot from 0 to itemCount - 1.
        progress.values[tab] = percent;
        updateScreen();
    }

    /**
     * Sends the command text to the server over the tab's connection, opening it first. The page
     * shows its loading animation until the reply comes.
     */
    static void sendCommand(int tab, String text)
    {
        try
        {
            // Each command starts its tab's progress from zero, and only the tab shown shows the
            // busy state.
            instance.progress.values[tab] = 0;
            if (tab == focusIndex)
            {
                instance.canvas.setBusy(true);
            }
            // The first command on a tab opens its connection and starts its reader.
            OutputStream out = instance.connect(tab);
            out.write(TextRenderer.toBytes(text));
            out.flush();
        }
        catch (Exception e)
        {
            // On any failure the tab's connection is dropped, so the next command opens a new one.
            // connected turns false even if other tabs still hold connections.
            instance.canvas.setBusy(false);
            instance.disconnect(tab);
            connected = false;
            MessageBox.show(StringTable.get(52), StringTable.get(401), 1, 0, 0, tab);
        }
    }

    /**
     * Synchronized with disconnect, so a tab's three streams are set and cleared together.
     */
    private synchronized OutputStream connect(int tab) throws java.io.IOException
    {
        // A tab counts as connected exactly when its output is non-null.
        if (outputs[tab] == null)
        {
            StreamConnection connection = (StreamConnection) Connector.open(server);
            connections[tab] = connection;
            outputs[tab] = connection.openOutputStream();
            inputs[tab] = connection.openInputStream();
            connected = true;
            // Worker mode 0 reads this tab's replies from inputs[tab].
            new Worker(0, tab).start();
        }
        return outputs[tab];
    }

    final synchronized void disconnect(int tab)
    {
        try
        {
            // If a close throws, the closes after it are skipped, but the fields below are cleared
            // anyway.
            if (connections[tab] != null)
            {
                outputs[tab].close();
                inputs[tab].close();
                connections[tab].close();
            }
        }
        catch (Exception e)
        {
        }
        connections[tab] = null;
        outputs[tab] = null;
        inputs[tab] = null;
    }

    /** The text the selection bounds mark out in source. */
    static String getText(String source, int[] bounds)
    {
        // bounds[0] is the start and bounds[1] the exclusive end: "abcdef" with {1, 4} gives
        // "bcd".
        return source.substring(bounds[0], bounds[1]);
    }

    /** Brings the tab back from a list; a worker waiting on the user goes on. */
    final void open(int slot, int how)
    {
        // The menu is hidden and busy cleared before the worker is woken, so the worker sees the
        // tab back in place.
        hideMenu();
        busy = false;
        showTab(slot);
        synchronized (this)
        {
            notifyAll();
        }
    }

    final void hideMenu()
    {
        if (GameView.current != null)
        {
            GameView.current.onHide();
        }
        ClockState.setMenu(null);
    }

    /** Opens a tab in a free slot right of the shown one, with Grid.newTabText or the start page. */
    private void openTab()
    {
        int slot = Grid.indexOfFree();
        String text = Grid.newTabText;
        // The pending text is taken at once, so only this call uses it.
        Grid.newTabText = "";
        if (slot < 0)
        {
            // With no free slot, an empty one is reused without a new Tab or a Grid entry.
            slot = Grid.indexOfEmpty();
            if (slot < 0)
            {
                // With no slot at all, no tab opens and the text goes to the tab shown.
                if (text.length() > 0)
                {
                    sendCommand(focusIndex, text);
                }
                return;
            }
        }
        else
        {
            Tab tab = new Tab((byte) 0);
            tab.addItem(new Screen(0));
            tab.setViewHeight(canvas.screenHeight);
            tab.toggleCompact();
            tabs[slot] = tab;
            // The first tab is inserted with -1, since there is no shown tab to place it after.
            Grid.insert(slot, (visibleCount == 0) ? -1 : focusIndex);
        }
        showTab(slot);
        if (text.length() > 0)
        {
            sendCommand(slot, text);
        }
        else if (startPage != null)
        {
            sendCommand(slot, Util.encodeUrl(startPage));
        }
    }

    private void closeTab(int slot)
    {
        // The last open tab never closes.
        if (visibleCount <= 1 || tabs[slot] == null)
        {
            return;
        }
        // The tab to show next is found before Grid.remove drops the slot: retreat first, else
        // previous.
        int next = Grid.retreat(slot);
        if (next < 0)
        {
            next = Grid.previous(slot);
        }
        if (Sessions.activeVideos[slot] != null)
        {
            Sessions.activeVideos[slot].release();
            Sessions.activeVideos[slot] = null;
        }
        disconnect(slot);
        tabs[slot].release();
        tabs[slot] = null;
        Grid.remove(slot);
        showTab(next);
    }

    /** Shows the tab in slot. */
    final void showTab(int slot)
    {
        focusIndex = slot;
        Fonts.activePage = tabs[slot];
        // Every switch clears the focus and scrolls to the top, so a tab shown again opens at its
        // start.
        GameView.focused = null;
        GameView.verticalScrollBar.setValue(0);
        GameView.horizontalScrollBar.setValue(0);
        rebuild();
    }

    /**
     * The browser's commands: 188 new tab, 189 close tab, 185 next and 186 previous tab, 124
     * main menu, 23 quit, 102 show or hide the strip (##), 7 reload (#5), 157 start page (#3),
     * 109 open the last video on the phone's player. 198 belongs to a session.
     */
    final void runCommand(int tab, int command)
    {
        switch (command)
        {
        case 188:
            openTab();
            break;
        case 189:
            closeTab(tab);
            break;
        case 185:
        case 186:
        {
            // 185 goes through retreat and 186 through previous; a negative result keeps the tab
            // shown.
            int next = (command == 185) ? Grid.retreat(tab) : Grid.previous(tab);
            if (next >= 0)
            {
                showTab(next);
            }
            break;
        }
        case 23:
            new Actor(new String[] {StringTable.get(400)}, StringTable.get(400), 0, 23, tab).showSecondaryMenu();
            break;
        case 124:
        {
            // The debug build adds an eighth entry, text 427.
            String[] entries = new String[debug ? 8 : 7];
            for (int i = 0; i < entries.length; i++)
            {
                entries[i] = StringTable.get(420 + i);
            }
            new Actor(entries, StringTable.get(19), 0, 19, tab).showSecondaryMenu();
            break;
        }
        case 102:
            canvas.stripMode = (canvas.stripMode == 0) ? 1 : 0;
            // Every open tab is toggled, so all tabs keep the same compact state.
            for (int slot = 0; slot < itemCount; slot++)
            {
                if (tabs[slot] != null)
                {
                    tabs[slot].toggleCompact();
                }
            }
            rebuild();
            break;
        case 7:
            // Reload happens only when the tab has an address.
            if (tabs[tab].getUrl().length() > 0)
            {
                sendCommand(tab, Util.encodeUrl(tabs[tab].getUrl()));
            }
            break;
        case 157:
            sendCommand(tab, Util.encodeUrl(startPage));
            break;
        case 109:
            if (Renderer.lastVideoUrl != null)
            {
                try
                {
                    // Any failure from the platform request is ignored.
                    platformRequest(Renderer.lastVideoUrl);
                }
                catch (Exception e)
                {
                }
            }
            break;
        default:
            break;
        }
        // Every command ends with a repaint, even one that changed nothing.
        updateScreen();
    }

    /** Zooms to one level above base and lays the page out again. */
    final void setZoom(String anchor, int base)
    {
        // The level is one above base: base 2 gives level 3.
        Config.zoomLevel = base + 1;
        rebuild();
    }

    /** Builds the tab shown again from its page, after the text size or the strip changed. */
    private void rebuild()
    {
        // A tab without page data has nothing to build and is only redrawn.
        if (tabs[focusIndex].data != null)
        {
            Worker.build(focusIndex);
        }
        canvas.refreshAll();
    }
}
