/*
 * Owns the full-screen canvas and an off-screen page buffer that page code draws into through
 * Fonts.graphics. paint copies that buffer and then layers the tab strip, the current list or
 * menu, the soft key bar and clock, any overlay and the sliding start cover. Keys and taps are
 * dispatched in a fixed priority: message box, soft keys, menu, Actor, timer and video handlers,
 * digit shortcuts, then the strip or the page. Held arrows start a TimerAction thread that calls
 * scroll, and keyReleased ends it. Focus on the page is the static focused widget, which
 * moveFocus, tapPage and drawFocus share.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser's screen. Pages are drawn into an off-screen buffer (Fonts.graphics); paint shows
 * the buffer and over it the tab strip, the list or menu that is current, the soft key bar with
 * the clock, a message box, and the start cover while it slides away. Keys and taps go to the
 * topmost of these.
 */
final class GameView extends Canvas
{
    /** The list or menu (an Actor) over the page, null while the page has the keys. */
    static Widget current;
    static boolean dirty;
    static boolean suppressRefresh;
    static boolean redrawing;
    static boolean partialRepaint;
    static boolean fastLayout;
    /**
     * True only while paint runs; the finally block resets it even when a painter throws.
     */
    static boolean painting;
    /** The top of the area a message box is centred in. */
    static int savedTop;
    /** How far the strip is pulled into view over a scrolled page; 0 leaves it to the clock. */
    static int scrollOffset;
    /**
     * Their values hold the tab's scroll offsets; only the vertical bar gets bounds, from
     * updateScrollBar.
     */
    static ScrollBar verticalScrollBar = new ScrollBar(0, 0, 0, 0);
    static ScrollBar horizontalScrollBar = new ScrollBar(0, 0, 0, 0);
    static Object alert;
    /** The page item that fire acts on. */
    static Widget focused;

    int width;
    int contentWidth;
    int screenWidth;
    int screenHeight;
    int displayHeight;
    int offsetX;
    int offsetY;
    /** Non-zero while page items show their focus frame. */
    int focusState = 1;
    /** 0 hides the tab strip. */
    int stripMode = 1;
    Image smallIcon;
    Image largeIcon;
    Image cursorIcon;
    Image defaultIcon;
    Image logo;
    int pointerX;
    int pointerY;
    int scrolling;
    int leftMargin;
    int topMargin;
    int gap;
    int layoutMode;
    /** Set while a list covers the page: held keys stop scrolling it. */
    boolean paused;
    TrackStrip strip;

    /**
     * Read through getMode and written only by selectMode.
     */
    private int mode;
    /**
     * Covers the whole display, soft key bar included, so paint can copy it in one drawImage.
     */
    private Image buffer;
    /**
     * The repeating scroll of the arrow key held down; keyReleased zeroes its count and drops it.
     */
    private TimerAction scroller;
    private Timer loading;
    /**
     * The arrow that started the current scroll; scroll reads it to pick the bar and direction.
     */
    private int heldAction;
    /** The arrow keys move the pointer on the strip. */
    private boolean inStrip;

    GameView()
    {
        setFullScreenMode(true);
        width = getWidth();
        displayHeight = getHeight();
        // The soft key bar is the small font's height plus 4. With a 320-pixel display and a
        // 16-pixel font the bar is 20 high, the page area 300 and the clock baseline row 298.
        ClockState.footer = ClockState.smallFont.getHeight() + 4;
        ClockState.height = displayHeight - ClockState.footer;
        ClockState.clockY = ClockState.height - 2;
        // Centres a five-character time string across the screen.
        ClockState.clockX = (width - ClockState.smallFont.stringWidth("00:00")) / 2;
        screenWidth = width;
        screenHeight = ClockState.height;
        contentWidth = width - 6;
        buffer = Image.createImage(width, displayHeight);
        // Must be set before any page is drawn, since page paint code draws through
        // Fonts.graphics.
        Fonts.graphics = buffer.getGraphics();
        smallIcon = ImageLoader.load("/small.png");
        largeIcon = ImageLoader.load("/large.png");
        cursorIcon = ImageLoader.load("/cursor.png");
        defaultIcon = ImageLoader.load("/default.png");
        logo = ImageLoader.load("/logo.png");
        THJava.touchScreen = hasPointerEvents();
    }

    static void show(Displayable screen)
    {
        Display.getDisplay(THJava.instance).setCurrent(screen);
    }

    static void fillRect(int x, int y, int width, int height, Graphics g)
    {
        g.fillRect(x, y, width, height);
    }

    final int getViewWidth()
    {
        return width;
    }

    final int getViewHeight()
    {
        return ClockState.height;
    }

    /** 0 while the page has the screen, 1 while a list covers it. */
    final int getMode()
    {
        return mode;
    }

    final void selectMode(int mode)
    {
        this.mode = mode;
    }

    /** The browser's own soft keys: the main menu and quit. */
    final void showBrowserKeys()
    {
        ClockState.statusBar.setSoftKey(StringTable.get(19), 124, 0);
        ClockState.statusBar.setSoftKey(StringTable.get(400), 23, 1);
    }

    final void refreshMenu()
    {
        repaint();
    }

    /** The key moved a list's selection. */
    final void handleKey(int keyCode)
    {
        repaint();
    }

    /**
     * Runs the loading animation while busy. Ending it draws the tab again, unless
     * suppressRefresh; returns whether it did.
     */
    final synchronized boolean setBusy(boolean busy)
    {
        // Synchronized so that the check and the replacement of loading happen together for
        // concurrent callers. Starting returns false, as does a call that finds the animation
        // already in the requested state.
        if (busy && loading == null)
        {
            // A timer of its own: cancelling the timer stops the animation even mid-frame.
            loading = new Timer();
            loading.schedule(new TimerAction(2), 0, 100);
        }
        else if (!busy && loading != null)
        {
            loading.cancel();
            loading = null;
            if (!suppressRefresh)
            {
                // Runs only when stopping, and is skipped while suppressRefresh is set; only then
                // is true returned.
                refreshAll();
                return true;
            }
        }
        return false;
    }

    /** Lays the tab shown out again and draws it. */
    final void refreshAll()
    {
        Tab tab = THJava.tabs[THJava.focusIndex];
        if (tab != null)
        {
            // The tab is given the full page area again before it renders.
            tab.setBounds(0, 0, screenWidth, screenHeight);
            tab.render(true, false);
        }
        repaint();
    }

    /** Draws the tab shown again. */
    final void refresh()
    {
        Tab tab = THJava.tabs[THJava.focusIndex];
        if (tab != null)
        {
            tab.redraw();
        }
        repaint();
    }

    /** Draws the tab shown again after a scroll; a playing video is hidden while cut off. */
    final void updateView()
    {
        refresh();
        // Videos are kept per tab slot, so only the shown tab's video is checked.
        VideoPlayerItem media = Sessions.activeVideos[THJava.focusIndex];
        if (media != null)
        {
            media.updateOverlap();
        }
    }

    final void repaintView()
    {
        repaint();
    }

    /** Scrolls the tab shown by n pixels in the held arrow's direction. */
    final void scroll(int n)
    {
        Tab tab = THJava.tabs[THJava.focusIndex];
        if (tab == null || tab.first == null)
        {
            return;
        }
        if (heldAction == LEFT || heldAction == RIGHT)
        {
            // Horizontal scroll is capped at the part of the tab wider than the screen, never
            // below 0 for the cap itself.
            int max = Math.max(0, tab.viewWidth - screenWidth);
            int value = horizontalScrollBar.getValue() + ((heldAction == LEFT) ? -n : n);
            horizontalScrollBar.setValue(Math.min(value, max));
        }
        else
        {
            // Content height is contentBottom + 4 - first.y. With contentBottom 900, y 20 and
            // viewHeight 300 the content is 884 and the cap is 584.
            int max = Math.max(0, tab.first.contentBottom + 4 - tab.first.y - tab.viewHeight);
            int value = verticalScrollBar.getValue() + ((heldAction == UP) ? -n : n);
            verticalScrollBar.setValue(Math.min(value, max));
        }
        updateScrollBar(tab);
    }

    final void updateScrollBar(Tab tab)
    {
        // The thumb's top is root.y + value * viewHeight / content and its height viewHeight² /
        // content, at least 4. With content 884, viewHeight 300 and value 292 that is top 119 and
        // height 101.
        Screen root = tab.first;
        int content = root.contentBottom + 4 - root.y;
        if (content > tab.viewHeight && tab.viewHeight > 0)
        {
            verticalScrollBar.setBounds(screenWidth - 3, root.y + verticalScrollBar.getValue() * tab.viewHeight / content,
                                        3, Math.max(4, tab.viewHeight * tab.viewHeight / content));
        }
        else
        {
            // Zero bounds hide the bar when everything fits; the check also keeps content above
            // zero for the divisions.
            verticalScrollBar.setBounds(0, 0, 0, 0);
        }
    }

    /** Draws the focus frame around w. */
    final void drawFocus(Widget w, int style, Object unused)
    {
        // Only the focused widget gets a frame, drawn into the page buffer rather than straight to
        // the screen.
        if (w == focused)
        {
            Graphics g = Fonts.graphics;
            g.setColor(0x0F49D4);
            g.drawRect(w.screenX(), w.screenY(), w.getWidth() - 1, w.getHeight() - 1);
        }
    }

    protected final void paint(Graphics g)
    {
        painting = true;
        try
        {
            g.setClip(0, 0, width, displayHeight);
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // A browser-screen list is drawn under the strip; any other current widget is drawn
            // over it.
            boolean browserList = Actor.isBrowserScreenActive();
            if (browserList)
            {
                current.paint(g);
            }
            if (stripMode != 0 && strip != null)
            {
                strip.paintTrack(g);
                int percent = THJava.instance.progress.values[THJava.focusIndex];
                if (percent < 100)
                {
                    g.setColor(0x99CCFF);
                    g.fillRect(0, TrackStrip.height - 2, width * percent / 100, 2);
                }
                if (inStrip)
                {
                    g.setColor(0xFFFF00);
                    g.drawRect(pointerX - 3, pointerY - 3, 6, 6);
                }
            }
            if (current != null && !browserList)
            {
                current.paint(g);
            }
            // Restored because the painters above may have narrowed the clip.
            g.setClip(0, 0, width, displayHeight);
            if (ClockState.menu != null)
            {
                ClockState.menu.paint(g, ClockState.height);
            }
            ClockState.statusBar.paint(g, width, ClockState.height);
            g.setFont(ClockState.smallFont);
            TimerAction.drawClock(g);
            if (THJava.overlay != null && !browserList)
            {
                THJava.overlay.paint(g);
            }
            // The cover fills from slideY to the bottom, and the logo is centred half a display
            // below slideY, so both slide together.
            if (ClockState.current != ClockState.IDLE)
            {
                g.setColor(0x23466C);
                g.fillRect(0, ClockState.slideY, width, displayHeight - ClockState.slideY);
                if (logo != null)
                {
                    g.drawImage(logo, width / 2, ClockState.slideY + displayHeight / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        finally
        {
            painting = false;
        }
    }

    private int action(int keyCode)
    {
        try
        {
            // getGameAction throws for key codes the canvas does not accept; those count as no
            // action.
            return getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        TimerAction.running &= ~1;
        int action = action(keyCode);
        if (THJava.overlay instanceof MessageBox)
        {
            // A message box takes every key; -7 answers with button 1, while -6 and fire answer
            // with button 0.
            if (keyCode == -6 || keyCode == -7 || action == FIRE)
            {
                ((MessageBox) THJava.overlay).press((keyCode == -7) ? 1 : 0);
            }
            return;
        }
        // -6 and -7 act as the left and right soft keys, sides 0 and 1.
        if (keyCode == -6 || keyCode == -7)
        {
            softKey((keyCode == -6) ? 0 : 1);
            return;
        }
        if (ClockState.menu != null)
        {
            if (action == UP || action == DOWN)
            {
                ClockState.menu.move((action == UP) ? -1 : 1);
            }
            else if (action == FIRE)
            {
                // Fire in a menu does what the left soft key does.
                softKey(0);
            }
            repaint();
            return;
        }
        if (current instanceof Actor)
        {
            ((Actor) current).handleKey(keyCode, false);
            repaint();
            return;
        }
        if (TimerAction.handleKey(keyCode))
        {
            return;
        }
        VideoPlayerItem media = Sessions.activeVideos[THJava.focusIndex];
        if (media != null && media.handleKey(keyCode))
        {
            return;
        }
        if (keyCode == '*')
        {
            InstalledWidget.refresh(1, true, null);
        }
        else if (keyCode == '0')
        {
            // ready is set and the path is reset to the root before the job runs for the shown
            // tab.
            Job.ready = true;
            Job.setPath("/");
            Job.run((byte) 0, THJava.focusIndex);
        }
        else if (keyCode == '9')
        {
            Job.showJobs(THJava.focusIndex);
        }
        else if (inStrip)
        {
            stripKey(keyCode, action);
        }
        else
        {
            pageKey(action);
        }
        repaint();
    }

    /**
     * The next arrow press then starts a fresh TimerAction.
     */
    protected final void keyReleased(int keyCode)
    {
        if (scroller != null)
        {
            scroller.count = 0;
            scroller = null;
        }
    }

    private void stripKey(int keyCode, int action)
    {
        if (action == LEFT || action == RIGHT)
        {
            Widget area = strip.getHitArea(pointerX, action);
            if (area != null)
            {
                // The pointer jumps to the centre of the next hit area in the arrow's direction,
                // kept within 0 to width - 1.
                pointerX = Math.max(0, Math.min(width - 1, area.x + area.getWidth() / 2));
            }
        }
        else if (action == FIRE)
        {
            Widget touched = strip.getTouchedScroller();
            if (touched instanceof ScrollButton)
            {
                ((ScrollButton) touched).press();
            }
            else
            {
                strip.handleKey(keyCode);
            }
        }
        else if (action == DOWN)
        {
            // Down leaves the strip; the page gets the arrow keys again.
            inStrip = false;
        }
    }

    /** Puts the pointer on the focused tab's slot. */
    private void enterStrip()
    {
        ClipRect slot = strip.getFocusRect();
        inStrip = true;
        pointerX = slot.x + slot.getWidth() / 2;
        pointerY = TrackStrip.height / 2;
    }

    private void pageKey(int action)
    {
        Tab tab = THJava.tabs[THJava.focusIndex];
        if (tab == null || tab.first == null)
        {
            return;
        }
        // Fire acts only on the focused item, and only when there is one.
        if (action == FIRE)
        {
            if (focused != null)
            {
                focused.activate();
            }
            return;
        }
        if (action != UP && action != DOWN && action != LEFT && action != RIGHT)
        {
            return;
        }
        // Up and down first try to move the focus within view; the page scrolls only when no item
        // qualifies.
        if ((action == UP || action == DOWN) && moveFocus(tab, action == DOWN))
        {
            tab.redraw();
            return;
        }
        // Up at the very top moves into the strip, but only when the strip is shown.
        if (action == UP && verticalScrollBar.getValue() == 0 && stripMode != 0)
        {
            enterStrip();
            return;
        }
        heldAction = action;
        // The step is one small-font line, for example 16 pixels, repeated by the new thread while
        // the key is held.
        scroller = new TimerAction(this, ClockState.smallFont.getHeight(), 0);
        new Thread(scroller).start();
    }

    /**
     * Moves the focus to the next focusable item in view, below or above the focused one. Returns
     * false when there is none.
     */
    private boolean moveFocus(Tab tab, boolean down)
    {
        // The list is rebuilt on every move, in tree order. With no focus, down starts at the
        // first item and up at the last.
        java.util.Vector items = new java.util.Vector();
        collectFocusable(tab.first, items);
        int index = items.indexOf(focused);
        int top = tab.first.y;
        int bottom = tab.first.y + tab.viewHeight;
        for (int i = (index < 0) ? (down ? 0 : items.size() - 1) : index + (down ? 1 : -1);
             i >= 0 && i < items.size(); i += down ? 1 : -1)
        {
            Widget w = (Widget) items.elementAt(i);
            int sy = w.screenY();
            // Only items wholly inside the view qualify, so an item cut off by the edge is skipped
            // and the page scrolls instead.
            if (sy >= top && sy + w.getHeight() <= bottom)
            {
                focused = w;
                return true;
            }
        }
        return false;
    }

    /**
     * Depth first: a nested Screen is searched in place of being added, so items keep their order
     * on the page.
     */
    private static void collectFocusable(Screen screen, java.util.Vector items)
    {
        for (int i = 0; i < screen.children.size(); i++)
        {
            Widget w = (Widget) screen.children.elementAt(i);
            if (w instanceof Screen)
            {
                collectFocusable((Screen) w, items);
            }
            else if (w.isFocusable())
            {
                items.addElement(w);
            }
        }
    }

    private void softKey(int side)
    {
        int command = ClockState.statusBar.commands[side];
        // While a menu is open, command 101 stands for the menu's selected entry.
        if (command == 101 && ClockState.menu != null)
        {
            command = ClockState.menu.getCommand();
        }
        // An Actor gets every command, 0 included; otherwise 0 does nothing.
        if (current instanceof Actor)
        {
            ((Actor) current).handleCommand(command);
        }
        else if (command != 0)
        {
            THJava.instance.runCommand(THJava.focusIndex, command);
        }
        repaint();
    }

    protected final void pointerPressed(int x, int y)
    {
        TimerAction.running &= ~1;
        pointerX = x;
        pointerY = y;
        // With a message box up, only a tap in the right half of the soft key bar gives button 1;
        // every other tap gives button 0.
        if (THJava.overlay instanceof MessageBox)
        {
            ((MessageBox) THJava.overlay).press((y >= ClockState.height && x > width / 2) ? 1 : 0);
        }
        else if (y >= ClockState.height)
        {
            // The left half of the soft key bar is side 0, the right half side 1.
            softKey((x < width / 2) ? 0 : 1);
        }
        else if (current instanceof Actor)
        {
            ((Actor) current).handlePointerPressed(x, y);
        }
        else if (stripMode != 0 && y <= TrackStrip.height)
        {
            Widget touched = strip.getTouchedScroller();
            if (touched instanceof ScrollButton)
            {
                ((ScrollButton) touched).press();
            }
            else
            {
                strip.handlePointer(x, y);
            }
        }
        else
        {
            tapPage(x, y);
        }
        repaint();
    }

    protected final void pointerDragged(int x, int y)
    {
        // Drags and releases matter only to an Actor; the page and strip ignore them.
        if (current instanceof Actor)
        {
            ((Actor) current).handlePointerDragged(x, y);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        if (current instanceof Actor)
        {
            ((Actor) current).resetDragAnchor();
        }
    }

    private void tapPage(int x, int y)
    {
        Tab tab = THJava.tabs[THJava.focusIndex];
        if (tab == null || tab.first == null)
        {
            return;
        }
        java.util.Vector items = new java.util.Vector();
        collectFocusable(tab.first, items);
        for (int i = 0; i < items.size(); i++)
        {
            Widget w = (Widget) items.elementAt(i);
            // The first item in tree order whose box holds the point wins; a tap on no item does
            // nothing.
            if (x >= w.screenX() && x < w.screenX() + w.getWidth() && y >= w.screenY() &&
                y < w.screenY() + w.getHeight())
            {
                // Focus moves and the tab is redrawn before activate, so an item that opens
                // another screen does so with the new focus already drawn.
                focused = w;
                tab.redraw();
                w.activate();
                return;
            }
        }
    }
}
