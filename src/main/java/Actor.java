/*
 * Shows a selectable list in one of three arrangements: a dropdown placed under a Page and filled
 * from its item list, a full-screen titled list of strings whose confirmation runs an action
 * chosen by mode, and a full-view grid or list of InstalledWidget entries when mode is 34, 35 or
 * 36. Each constructor records its inputs and ends in layoutItems, which sets position, size,
 * visibleCount, topIndex and, when the items overflow, a ScrollBar; paint then draws from that
 * state. Key and pointer handlers move selectedIndex and topIndex, and confirmations go through
 * handleCommand, which in title mode hands off to runAction. While shown, the instance is
 * GameView.current and drives the status bar soft keys, which showMainMenu, showSecondaryMenu and
 * showOptionsMenu bind to command codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor extends Widget
{
    /**
     * Items per grid row. Only layoutItems in mode 34 changes it; paint uses it to wrap rows, key
     * navigation to move by rows, and the scroll bar and drag code to count rows.
     */
    private int columns = 1;
    /**
     * Command code bound to the first soft key by showOptionsMenu. showMainMenu sets it to 124,
     * and refreshLayout re-applies the soft keys only when it is nonzero.
     */
    private int pending = 0;

    /**
     * The Page this dropdown belongs to, or null for the other constructors. Confirming a new
     * choice writes selectedIndex back into it and refreshes it.
     */
    private Page source = null;

    /**
     * Index of the first drawn item. Layout and scrolling keep it at zero or above and, where they
     * clamp, no higher than the item count minus visibleCount.
     */
    private int topIndex = 0;

    /**
     * Number of items that fit in the view; in browser modes it is the fitting row count times
     * columns.
     */
    private int visibleCount = 1;
    public int selectedIndex = 0;

    /**
     * Created by layoutItems only when the items overflow the view; the pointer handlers treat a
     * null bar as a list that does not scroll.
     */
    private ScrollBar scrollBar = null;

    /**
     * Set only by the string-array constructor. It selects the full-screen look with a header, and
     * makes confirmation call runAction with mode instead of updating a Page.
     */
    boolean titleMode = false;

    private String title = StringTable.get(58);

    /**
     * Selects the layout and paint branch (34, 35 and 36 are browser modes), picks the menu built
     * for command 124, and is the case number runAction dispatches on when a titled list is
     * confirmed.
     */
    int mode = 0;

    /**
     * Strings drawn by the non-browser paint branch. In browser modes setEntries fills it with
     * nulls of widgetCount length, so navigation can use items.length as the widget count.
     */
    private String[] items = null;

    /**
     * Bitmap text renderer used for measuring and drawing whenever itemFont is null.
     */
    private TextRenderer renderer = null;

    /**
     * Shared by every instance: the Page constructor overwrites it with the page font and the
     * string-array constructor resets it, so creating one Actor changes the font any other
     * instance paints with.
     */
    static Font itemFont = ClockState.smallFont;

    static Font titleFont = ClockState.largeFont;
    /**
     * Extra argument for runAction, cast there to the type each case needs: an ImageLoader for
     * case 4, a String for case 30 and a Callback for case 148.
     */
    Object payload = null;

    /**
     * Text rows each item occupies; 2 when entries carry a second line, which paint draws below
     * the first. Layout and pointer hit tests divide by step times the line height.
     */
    private int step = 1;

    /**
     * Grid row under the finger at the last browser drag step, shared by all instances; -1 means
     * no anchor yet, so the next drag step only records a row.
     */
    private static int rowIndex = -1;

    /**
     * Entries shown in browser modes; only the first widgetCount slots are read.
     */
    private InstalledWidget[] widgets;
    private int widgetCount;

    /**
     * mode is assigned before setEntries because setEntries runs layoutItems, which branches on
     * mode.
     */
    Actor(InstalledWidget[] list, int count, int mode, int idx)
    {
        slot = idx;
        this.mode = mode;
        setEntries(list, count);
    }

    /**
     * Builds a dropdown for a Page, starting on the page's current selection.
     */
    Actor(Page page, int idx)
    {
        slot = idx;
        source = page;

        selectedIndex = source.selected;
        // The page's Vector is copied into a new array, so later changes to the page list are not
        // seen until a new Actor is made.
        items = new String[source.itemList.size()];
        source.itemList.copyInto(items);
        renderer = source.renderer;

        // Overwrites the static itemFont for all instances with the page's font.
        itemFont = source.font;
        // Converts the page position into canvas coordinates by removing the frame inset and the
        // canvas margin.
        x = (short)(source.x - source.frame.getLeftInset() -
                    THJava.instance.getCanvas().leftMargin);
        // Starts the box one line above the page's y: the item font height when bit 128 of the
        // slot flags is set, otherwise the page renderer height. layoutItems later keeps it below
        // the track strip and on screen.
        y = source.y - source.frame.getTopInset() -
            THJava.instance.getCanvas().topMargin -
                ((Grid.flags[slot] & 128) != 0 ? itemFont.getHeight() :
                    source.renderer.getHeight());
        // In layout mode 2 the box is lowered by the canvas gap plus one pixel.
        if (THJava.instance.getCanvas().layoutMode == 2)
        {
            y += THJava.instance.getCanvas().gap + 1;
        }
        layoutItems();
    }

    /**
     * Builds a full-screen titled list of strings; index is the initial selection and mode the
     * runAction case run on confirmation.
     */
    Actor(String[] list, String title, int index, int mode, int idx)
    {
        slot = idx;
        selectedIndex = index;
        titleMode = true;
        items = list;
        this.mode = mode;
        this.title = title;
        itemFont = ClockState.smallFont;
        Fonts.init();
        // Fonts.init runs first so the bitmap font fetched here exists; it is used only when
        // itemFont is null.
        renderer = Fonts.get(1, false);

        String entry;
        // Only the first entry is inspected: in extended mode 32, a first entry that is neither
        // null nor empty makes every item take two rows.
        if (THJava.extended && this.mode == 32 && items.length > 0)
        {
            entry = items[0];
            if (entry != null && !"".equals(entry))
            {
                // Keeps the text after the last newline; the whole entry when there is none. The
                // result is not kept.
                entry = entry.substring(entry.lastIndexOf('\n') + 1);
                if (entry != null)
                {
                    step = 2;
                }
            }
        }
        layoutItems();
    }

    /**
     * Replaces the browser entries and relayouts; count may be below list.length and only that
     * many entries are used.
     */
    final void setEntries(InstalledWidget[] list, int count)
    {
        widgets = list;
        widgetCount = count;
        // Only the length of this array is used in browser mode, by key navigation and hit
        // testing.
        items = new String[widgetCount];
        // Clamps the selection into the new list. An empty list gives 0.
        selectedIndex = Math.max(0,
                            Math.min(selectedIndex, widgetCount - 1));
        // Relayout recomputes visibleCount and topIndex for the new count and the clamped
        // selection.
        layoutItems();
    }

    final void setItems(String[] list)
    {
        // Replaces the strings without relayout, so visibleCount, topIndex and the scroll bar keep
        // the values from the last layoutItems call.
        items = list;
    }

    final int getMode()
    {
        return mode;
    }

    /**
     * Binds the two soft keys for the open list. The first key is blank when the extended mode 32
     * list is empty, otherwise it is label 19 sending pending; the second key sends command 2,
     * which closes the list.
     */
    private void showOptionsMenu()
    {
        // GameView.current is cleared while the soft keys change and set back to this afterwards;
        // the menu is then cleared and the screen flushed.
        GameView.current = null;
        if (THJava.extended && mode == 32 && items.length == 0)
        {
            ClockState.statusBar.setSoftKey("", 0, 0);
        }
        else
        {
            ClockState.statusBar.setSoftKey(StringTable.get(19), pending, 0);
        }

        if (isBrowserMode())
        {
            ClockState.statusBar.setSoftKey(StringTable.get(26), 2, 1);
        }
        else
        {
            ClockState.statusBar.setSoftKey(StringTable.get(20), 2, 1);
        }

        GameView.current = this;
        ClockState.setMenu(null);
        THJava.flush();
    }

    /**
     * Shows this list with options on the first soft key. It does nothing while any Actor is
     * already current, so only one is shown at a time.
     */
    final void showMainMenu()
    {
        if (GameView.current instanceof Actor)
        {
            return;
        }
        // pending 124 makes the first soft key open the options menu built in handleCommand, and
        // lets refreshLayout restore these keys later.
        pending = 124;
        onShow();
        // An empty non-browser list gets label 5 sending 126, except in mode 32 where the first
        // key is blank; otherwise label 19 opens the options menu.
        if (items.length <= 0 && !isBrowserMode())
        {
            if (mode == 32)
            {
                ClockState.statusBar.setSoftKey("", 0, 0);
            }
            else
            {
                ClockState.statusBar.setSoftKey(StringTable.get(5), 126, 0);
            }
        }
        else
        {
            ClockState.statusBar.setSoftKey(StringTable.get(19), 124, 0);
        }

        if (isBrowserMode())
        {
            ClockState.statusBar.setSoftKey(StringTable.get(26), 2, 1);
        }
        else
        {
            ClockState.statusBar.setSoftKey(StringTable.get(20), 2, 1);
        }

        // The busy flag is raised before this becomes current; while it is set, the close path
        // calls THJava.instance.open instead of onHide and confirmation runs runAction(31).
        THJava.setBusy(true);
        GameView.dirty = true;
        GameView.current = this;
        // The canvas menu is refreshed only on touch or keypad devices; the repaint follows in
        // every case.
        if (THJava.touchScreen || THJava.hasKeypad)
        {
            THJava.instance.getCanvas().refreshMenu();
        }
        THJava.instance.getCanvas().repaint();
    }

    /**
     * Shows this list with a confirm key instead of an options key; like showMainMenu it returns
     * at once while an Actor is current, and it leaves pending unchanged.
     */
    final void showSecondaryMenu()
    {
        if (GameView.current instanceof Actor)
        {
            return;
        }
        onShow();
        GameView.dirty = true;
        // In mode 25 refreshSelection sets the first key from the selected bookmark's type; other
        // modes get label 45 sending 117, which confirms the selection.
        if (mode == 25)
        {
            refreshSelection();
        }
        else
        {
            ClockState.statusBar.setSoftKey(StringTable.get(45), 117, 0);
            if (THJava.touchScreen || THJava.hasKeypad)
            {
                THJava.instance.getCanvas().refreshMenu();
            }
        }

        ClockState.statusBar.setSoftKey(StringTable.get(20), 2, 1);

        THJava.setBusy(true);
        GameView.current = this;
        THJava.instance.getCanvas().repaint();
    }

    /**
     * Recomputes the dropdown position with the same formula as the Page constructor, for example
     * after the canvas margins change, then relayouts.
     */
    final void refreshLayout()
    {
        if (source != null)
        {
            x = (short)(source.x - source.frame.getLeftInset() -
                    THJava.instance.getCanvas().leftMargin);
            y = source.y - source.frame.getTopInset() -
                THJava.instance.getCanvas().topMargin -
                    ((Grid.flags[slot] & 128) != 0 ?
                     itemFont.getHeight() : source.renderer.getHeight());
            if (THJava.instance.getCanvas().layoutMode == 2)
            {
                y += THJava.instance.getCanvas().gap + 1;
            }
        }
        layoutItems();
        // Soft keys are re-bound only when showMainMenu has set pending.
        if (pending != 0)
        {
            showOptionsMenu();
        }
    }

    /**
     * Draws either the browser grid or the list box, restoring the clip it changes; the browser
     * branch returns before the list drawing.
     */
    final void paint(Graphics g)
    {
        int xPos;
        int yPos;

        if (isBrowserMode())
        {
            int idx;
            int w;
            xPos = 0;
            // Browser content starts under the track strip, and the background fills the whole
            // view height from there.
            yPos = TrackStrip.height;
            w = getWidth();
            int h = getHeight();
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            GraphicsUtil.fillGradient(g, 0, yPos, w,
                    THJava.instance.getCanvas().getViewHeight(),
                    13619151, 13619151, 0, 0, 0);
            // A selected widget with displayType 3 gets a centred header with two separator
            // lines, and the list is pushed down by that height.
            if (selectedIndex >= 0 && selectedIndex < widgetCount &&
                widgets[selectedIndex].layout == 3)
            {
                // The header title is centred on half the width and 5 pixels down; after it, two
                // separator lines of different colours each advance yPos by one pixel.
                g.setColor(0);
                g.setFont(ClockState.largeFont);
                g.drawString(widgets[selectedIndex].title,
                             w / 2, yPos + 5, Graphics.HCENTER | Graphics.TOP);
                yPos += ClockState.largeFont.getHeight() + 10;
                g.setColor(8421504);
                g.drawLine(0, yPos, w, yPos++);
                g.setColor(14869218);
                g.drawLine(0, yPos, w, yPos++);
            }
            // c counts widgets in the current row. With columns 3, widgets 0, 1 and 2 share a row,
            // each placed one widget width to the right of the last.
            int c = 0;
            // Drawing stops at the end of the entries or once a row would start below the widget's
            // bottom edge, so partly visible rows are still drawn.
            for (idx = topIndex; idx < widgetCount && yPos <= bottom; ++idx)
            {
                // Mode 36 never passes a highlighted state, so its selection is not drawn as
                // selected.
                widgets[idx].paint(g, xPos, yPos,
                                   mode != 36 && idx == selectedIndex, mode);
                ++c;
                if (c == columns)
                {
                    c = 0;
                    // Rows advance by the height of the row's last widget; mode 36 has no
                    // separator lines between rows.
                    yPos += widgets[idx].height;
                    xPos = 0;
                    if (mode != 36)
                    {
                        g.setColor(8421504);
                        g.drawLine(0, yPos, w, yPos++);
                        g.setColor(14869218);
                        g.drawLine(0, yPos, w, yPos++);
                    }
                }
                else
                {
                    xPos += widgets[idx].width;
                }
            }
            // The scroll bar is drawn only when not every widget fits; the clip is set to a
            // 7-pixel strip at the right edge first.
            if (visibleCount < widgetCount)
            {
                g.setClip(x + w - 6 - 1, y, 7, h + 1);
                if (scrollBar != null)
                {
                    // Thumb offset and size use whole rows over the total row count. With 10
                    // widgets and 3 columns there are 4 rows; with h 200, topIndex 3 and
                    // visibleCount 6 the thumb starts 200*1/4 = 50 pixels down and is 200*2/4 =
                    // 100 pixels tall.
                    scrollBar.setBounds(x + w - 6,
                                        y + (h * (topIndex / columns)) / ((widgetCount + columns - 1) / columns),
                                        6,
                                        (h * (visibleCount / columns)) / ((widgetCount + columns - 1) / columns));
                    scrollBar.paint(g, 0, 0);
                }
            }
            // The caller's clip comes back before the overlay and popup are drawn over the whole
            // screen.
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            if (THJava.overlay != null && !Blocked.flags[slot])
            {
                // The overlay is painted with GameView.savedTop temporarily set to the track strip
                // height, and the saved value is put back straight after.
                int topPos = GameView.savedTop;
                GameView.savedTop = TrackStrip.height;
                THJava.overlay.paint(g);
                GameView.savedTop = topPos;
            }
            // A blocked slot paints the popup in place of the overlay.
            if (Blocked.flags[slot] && THJava.instance.popup != null)
            {
                THJava.instance.popup.paint(g);
            }
            return;
        }

        int width = getWidth();
        int height = getHeight();
        // The titled list paints a header gradient above y and a body gradient from y to the
        // bottom of the view, then the optional logo and the title.
        if (titleMode)
        {
            GraphicsUtil.fillGradient(g, 0, 0, width + 5, y, 1347522, 14083314, 0, 0, 0);
            GraphicsUtil.fillGradient(g, 0, y, width + 5, THJava.instance.getCanvas().getViewHeight() - y,
                    15775275, 16777215, 0, 0, 0);
            g.setColor(16777215);
            xPos = 5;
            // With a logo, the title starts 2 pixels right of the logo, which itself sits 5 pixels
            // from the left edge.
            if (THJava.instance.getCanvas().logo != null)
            {
                g.drawImage(THJava.instance.getCanvas().logo, 5, 0, Graphics.TOP | Graphics.LEFT);
                xPos = xPos + THJava.instance.getCanvas().logo.getWidth() + 2;
            }
            // A non-null itemFont means system fonts are in use and the title uses titleFont;
            // otherwise the bitmap font 2 draws it on its baseline.
            if (itemFont != null)
            {
                g.setFont(titleFont);
                g.drawString(title, xPos, 2, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                Fonts.get(2, false).paint(g, title, xPos,
                    Fonts.get(2, false).getBaseline() + 2);
            }
            g.setColor(0);
        }
        else
        {
            // The dropdown gets a 3-pixel shadow strip on the right and bottom, then a filled box
            // with a 1-pixel border over it.
            g.setColor(9418123);
            g.fillRect(x + width, y + 3, 3, height - 2);
            g.fillRect(x + 3, y + height, width, 3);
            g.setColor(16777215);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width, height);
        }
        int count = items.length;
        int barWidth = 0;
        // A 6-pixel column is kept for the scroll bar only when the items overflow, and item text
        // is fitted to the width without it.
        if (visibleCount < count)
        {
            barWidth = 6;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // The clip keeps item text and highlights off the scroll bar column.
        g.setClip(x, y, width - barWidth, height);
        int tileHeight;
        int dotWidth;
        // dotWidth is the width of the ellipsis that TextFit appends to text too wide for the box,
        // measured in the same font the text is drawn in.
        if (itemFont != null)
        {
            tileHeight = itemFont.getHeight();
            dotWidth = itemFont.stringWidth("...");
        }
        else
        {
            tileHeight = renderer.getHeight();
            dotWidth = renderer.measure(TextFit.ELLIPSIS);
        }
        int xCursor = x + 1;
        int yCursor = y + 1;
        Font savedFont = g.getFont();
        if (itemFont != null)
        {
            g.setFont(itemFont);
        }
        // Drawing starts at topIndex and stops after the first item whose bottom passes the box
        // bottom; the clip hides the overflowing part.
        for (int idx = topIndex; idx < count; ++idx)
        {
            String text = items[idx];
            String secondText = null;
            // In extended mode 32 each entry holds two lines: the text before the first newline
            // goes on the first row and the text after the last newline on the second.
            if (THJava.extended && mode == 32)
            {
                String firstLine = text.substring(0, text.indexOf('\n'));
                secondText = text.substring(text.lastIndexOf('\n') + 1);
                text = firstLine;
            }
            // A null entry is skipped without advancing yCursor, so it takes no row.
            if (text != null)
            {
                // The selected item gets a highlight fill and white text; the colour goes back to
                // black after the item is done.
                if (selectedIndex == idx)
                {
                    g.setColor(0x0f49d4);
                    g.fillRect(xCursor, yCursor, width - barWidth, tileHeight);
                    g.setColor(16777215);
                }
                if (itemFont != null)
                {
                    g.drawString(TextFit.fit(text, width - barWidth, itemFont, dotWidth),
                                 xCursor + 1, yCursor, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    String clippedText = TextFit.fit(text, width - barWidth,
                                                    renderer, dotWidth);
                    renderer.paint(g, clippedText, xCursor + 1,
                                   yCursor + renderer.getBaseline());
                }
                // The second line gets its own highlighted row and, with system fonts, is drawn in
                // titleFont before itemFont is set back.
                if (THJava.extended && secondText != null)
                {
                    yCursor += tileHeight;
                    if (selectedIndex == idx)
                    {
                        g.setColor(0x0f49d4);
                        g.fillRect(xCursor, yCursor, width - barWidth, tileHeight);
                        g.setColor(16777215);
                    }
                    if (itemFont != null)
                    {
                        g.setFont(titleFont);
                        g.drawString(TextFit.fit(secondText, width - barWidth,
                                                itemFont, dotWidth),
                                xCursor + 1, yCursor, Graphics.TOP | Graphics.LEFT);
                        g.setFont(itemFont);
                    }
                    else
                    {
                        String clippedText = TextFit.fit(secondText, width - barWidth,
                                                        renderer, dotWidth);
                        renderer.paint(g, clippedText, xCursor + 1,
                                       yCursor + renderer.getBaseline());
                    }
                }
                // Each item advances one row; with a second line it has already advanced one more,
                // matching step 2.
                yCursor += tileHeight;
                if (selectedIndex == idx)
                {
                    g.setColor(0);
                }
                if (yCursor > y + height)
                {
                    break;
                }
            }
        }
        // Thumb size and offset are proportional to item counts. With height 100, visibleCount 5
        // and 20 items the thumb is 25 pixels tall; with topIndex 8 it starts 40 pixels down.
        if (visibleCount < count)
        {
            g.setClip(x + width - barWidth - 1, y, 7, height + 1);
            int barHeight = (height * visibleCount) / count;
            int barOffset = (height * topIndex) / count;
            scrollBar.setBounds(x + width - barWidth, y + barOffset + 1,
                                barWidth - 1, barHeight);
            scrollBar.paint(g, 0, 0);
        }
        // The font and clip saved before the loop are restored so the caller's drawing is
        // unaffected.
        g.setFont(savedFont);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Sets position, size, visibleCount, topIndex and, on overflow, a new scroll bar for the
     * current mode; paint, key and pointer handling all rely on these values.
     */
    private void layoutItems()
    {
        int wide;
        int high;
        // Browser modes fill the whole view below the track strip.
        if (mode == 36 || mode == 34 || mode == 35)
        {
            int iconHeight = 0;
            wide = THJava.instance.getCanvas().getViewWidth();
            high = THJava.instance.getCanvas().getViewHeight() - TrackStrip.height;
            y = TrackStrip.height;
            x = 0;
            setWidth(wide);
            setHeight(high);
            int cols;
            // cols is passed to each widget's measure call: 2 for mode 36, 1 for mode 35 and 3 for
            // mode 34. The columns field changes only for mode 34.
            if (mode == 36)
            {
                cols = 2;
            }
            else
            {
                cols = 1;
            }
            for (int idx = 0; idx < widgetCount; ++idx)
            {
                // Icons are decoded lazily from iconBytes; a decode failure leaves the icon null
                // and the entry is still laid out.
                if (widgets[idx].icon == null &&
                    widgets[idx].iconBytes != null)
                {
                    try
                    {
                        widgets[idx].icon = Image.createImage(widgets[idx].iconBytes, 0,
                                               widgets[idx].iconBytes.length);
                    }
                    catch (Exception caughtError)
                    {
                    }
                }
                if (widgets[idx].icon != null)
                {
                    iconHeight = Math.max(iconHeight, widgets[idx].icon.getHeight());
                }
            }
            // The shared margin only grows, to the tallest icon seen so far.
            InstalledWidget.margin = Math.max(iconHeight, InstalledWidget.margin);
            if (mode == 34)
            {
                cols = 3;
                // Mode 34 fits as many columns as cells of margin plus 20 pixels allow, and each
                // widget is measured for one column's width. With width 240 and margin 40 that
                // gives 4 columns of 60 pixels.
                columns = wide / (InstalledWidget.margin + 20);
                wide /= columns;
                // Content in mode 34 starts lower by the large font height plus 10 pixels.
                y += ClockState.largeFont.getHeight() + 10;
            }
            for (int idx = 0; idx < widgetCount; ++idx)
            {
                widgets[idx].measure(wide - 6, (byte)cols, mode);
            }
            // Rows are counted from the first widget's height and the space above the footer. With
            // height 300, footer 20 and widgets 40 tall, 7 rows fit, so 3 columns show 21 widgets.
            if (widgetCount > 0)
            {
                int maxRows = (getHeight() - ClockState.footer) / widgets[0].height;
                visibleCount = maxRows * columns;
            }
            // One item above the selection stays visible. If that would run past the end, the view
            // backs off to the last full page. With 10 items, 4 visible and 9 selected, topIndex
            // becomes 10-4 = 6.
            topIndex = selectedIndex - 1;
            if (topIndex + visibleCount > widgetCount)
            {
                topIndex = widgetCount - visibleCount;
            }
            topIndex = Math.max(topIndex, 0);
            // A scroll bar is created only when not every widget fits.
            if (visibleCount < widgetCount)
            {
                scrollBar = new ScrollBar(x + getWidth() - 6, y + 1,
                                          7, getHeight() - 1);
            }
        }
        else
        {
            if (titleMode)
            {
                // A titled list starts 5 pixels from the left and one line below the top, or lower
                // if the logo is taller.
                x = 5;
                if (itemFont != null)
                {
                    y = itemFont.getHeight() + 1;
                }
                else
                {
                    y = TrackStrip.height + 1;
                }
                if (THJava.instance.getCanvas().logo != null &&
                    THJava.instance.getCanvas().logo.getHeight() > y)
                {
                    y = THJava.instance.getCanvas().logo.getHeight();
                }
                // A titled list spans the view width less 5 pixels and the screen height less the
                // track strip and one pixel.
                wide = THJava.instance.getCanvas().getViewWidth() - 5;
                high = ClockState.height - TrackStrip.height - 1;
            }
            else
            {
                // The dropdown never starts above the track strip or closer than 5 pixels to the
                // left edge.
                y = Math.max(y, TrackStrip.height);
                x = (short)Math.max(x, 5);
                int contentHeight;
                if (itemFont != null)
                {
                    // The wanted height is one line per item plus 5 pixels, capped by the screen
                    // space below the track strip.
                    contentHeight = items.length * itemFont.getHeight() + 5;
                }
                else
                {
                    contentHeight = items.length * renderer.getHeight() + 5;
                }
                int screenLimit = ClockState.height - TrackStrip.height - 5;
                high = Math.min(contentHeight, screenLimit);
                // A box that would run past the limit is moved up so it ends 5 pixels above the
                // screen bottom. With screen height 320, track strip 20 and a 150-pixel box at y
                // 200, the limit is 295, so y becomes 320-5-150 = 165.
                if (y + high > screenLimit)
                {
                    y = ClockState.height - 5 - high;
                }
                // The width starts at the page's width less its height and grows to the widest
                // item plus 6 pixels.
                wide = source.getWidth() - source.getHeight();
                for (int idx = 0; idx < items.length; ++idx)
                {
                    int w;
                    if (itemFont != null)
                    {
                        w = 6 + itemFont.stringWidth(items[idx]);
                    }
                    else
                    {
                        // With a null itemFont, items are measured with the page renderer on their
                        // byte form.
                        byte[] bytes = TextRenderer.toBytes(items[idx]);
                        w = 6 + source.renderer.measure(bytes);
                    }
                    wide = Math.max(wide, w);
                }
                // The width is capped at the view width less 10, and a box running past that edge
                // is moved left to end 5 pixels from the right.
                int maxWide = THJava.instance.getCanvas().getViewWidth() - 10;
                wide = Math.min(wide, maxWide);
                if (x + wide > maxWide)
                {
                    x = (short)(THJava.instance.getCanvas().getViewWidth() - 5 - wide);
                }
            }
            setWidth(wide);
            setHeight(high);
            // Each item takes step lines of the inner height, 2 pixels less than the box. With
            // height 100, 16-pixel lines and step 2, 3 items fit.
            if (itemFont != null)
            {
                visibleCount = (high - 2) / (step * itemFont.getHeight());
            }
            else
            {
                visibleCount = (high - 2) / (step * renderer.getHeight());
            }
            // Same rule as the browser branch: one item above the selection stays in view, clamped
            // to the last full page and to zero.
            topIndex = selectedIndex - 1;
            if (topIndex + visibleCount > items.length)
            {
                topIndex = items.length - visibleCount;
            }
            topIndex = Math.max(topIndex, 0);
            if (visibleCount < items.length)
            {
                scrollBar = new ScrollBar(x + getWidth() - 6, y + 1, 7, getHeight() - 1);
            }
        }
    }

    /**
     * Runs a soft-key or menu command; codes not handled here do nothing.
     */
    final void handleCommand(int cmd)
    {
        switch (cmd)
        {
            // Command 2 closes the list and reloads the widget list of modes 35 and 36; 179 closes
            // it without the reload.
            case 2:
            case 179:
            {
                GameView.dirty = false;
                // While the busy flag is up, closing sets waiting and calls THJava.instance.open
                // for this slot with 3 instead of onHide.
                if (THJava.busy)
                {
                    THJava.waiting = true;
                    THJava.instance.open(slot, 3);
                }
                else
                {
                    onHide();
                }
                if (cmd != 179)
                {
                    if (mode == 36)
                    {
                        InstalledWidget.refresh(0, false, null);
                    }
                    else if (mode == 35)
                    {
                        InstalledWidget.refresh(1, false, null);
                    }
                }
                // Mode 35 drops every installed widget's decoded icon, so the next layout decodes
                // them again.
                if (mode == 35)
                {
                    for (int idx = 0; idx < InstalledWidget.widgetCount; ++idx)
                    {
                        InstalledWidget.widgets[idx].icon = null;
                    }
                }
                // With a profile store loaded, the canvas is redrawn in full between busy toggles
                // while suppressRefresh is set, then both flags are cleared.
                if (Fonts.profile != null && Fonts.profile.store != null)
                {
                    GameView view = THJava.instance.getCanvas();
                    view.setBusy(false);
                    GameView.suppressRefresh = true;
                    view.setBusy(true);
                    view.refreshAll();
                    view.setBusy(false);
                    GameView.suppressRefresh = false;
                }
                return;
            }
            case 25:
            case 117:
                // Confirm works only while the busy flag is down; otherwise it runs runAction(31).
                if (!THJava.busy)
                {
                    if (!isBrowserMode())
                    {
                        // A titled list hides and runs the action numbered by its mode. Mode 32
                        // runs nothing and stays shown.
                        if (titleMode)
                        {
                            GameView.dirty = false;
                            if (mode != 32)
                            {
                                onHide();
                                runAction(mode);
                            }
                            return;
                        }
                        // The page is updated only when the choice differs from its own selection.
                        if (source.selected != selectedIndex)
                        {
                            source.selected = (short)selectedIndex;
                            Page page = source;
                            // Without a listener, the choice is sent as the page source followed
                            // by a tag and the index, for example source plus "<lm,3>\r\n" for
                            // single-select index 3, and Util.dirty is set.
                            if (page.listener == null)
                            {
                                Util.dirty = true;
                                THJava.sendCommand(THJava.focusIndex, page.getSource() +
                                        (page.multiSelect ? "<dm," : "<lm,") + page.selected + ">\r\n");
                            }
                            else
                            {
                                page.listener.onSelect(page, 0);
                            }
                            source.frame.beginUpdate();
                            source.refresh();
                            source.frame.endUpdate();
                        }
                    }
                    else
                    {
                        // In browser modes the selected widget handles the confirmation.
                        widgets[selectedIndex].handleEvent(this);
                    }
                    GameView.dirty = false;
                    onHide();
                }
                else
                {
                    runAction(31);
                }
                return;
            // Builds the options menu and rebinds the soft keys to 101 and 127; 127 later calls
            // showOptionsMenu to restore the list's keys.
            case 124:
                Menu m;
                if (!THJava.extended || mode != 32)
                {
                    m = null;
                    if (isBrowserMode())
                    {
                        int cnt = 0;
                        // Browser menus count their entries in cnt and always end with the 179
                        // entry, which closes without reloading.
                        m = new Menu(-1, 0, ClockState.menuFont, false);
                        if (mode == 34)
                        {
                            m.add(174, StringTable.get(276), cnt++, null);
                            if (widgetCount > 0)
                            {
                                m.add(178, StringTable.get(284), cnt++, null);
                                m.add(176, StringTable.get(171), cnt++, null);
                            }
                        }
                        else if (widgetCount > 0 &&
                                 (mode == 35 || mode == 36))
                        {
                            // In modes 35 and 36 an unselected widget offers command 175; a
                            // selected one offers 178 and 176. Mode 35 also offers 177.
                            if (!widgets[selectedIndex].selected)
                            {
                                m.add(175, StringTable.get(170), cnt++, null);
                            }
                            else
                            {
                                m.add(178, StringTable.get(284), cnt++, null);
                                m.add(176, StringTable.get(171), cnt++, null);
                            }
                            if (mode == 35)
                            {
                                m.add(177, StringTable.get(280), cnt++, null);
                            }
                        }
                        m.add(179, StringTable.get(285), cnt, null);
                        m.show();
                    }
                    else
                    {
                        // Non-browser lists get four fixed entries: confirm, 129, 125 and 126.
                        // Here and in the job menu, the first Menu argument equals the number of
                        // entries added.
                        m = new Menu(4, 0, ClockState.menuFont, false);
                        m.add(117, StringTable.get(45), 0, null);
                        m.add(129, StringTable.get(62), 1, null);
                        m.add(125, StringTable.get(46), 2, null);
                        m.add(126, StringTable.get(5), 3, null);
                    }
                    GameView.current = null;
                    ClockState.statusBar.setSoftKey(StringTable.get(45), 101, 0);
                    ClockState.statusBar.setSoftKey(StringTable.get(20), 127, 1);
                    GameView.current = this;
                    ClockState.setMenu(m);
                    return;
                }
                else
                {
                    int cnt = 0;
                    m = null;
                    // The extended mode 32 menu is built for the job at the selected index and
                    // stays null when that slot is null.
                    Job job = (Job)Job.jobs.elementAt(selectedIndex);
                    if (job != null)
                    {
                        // A job with a URL gets a first entry chosen by kind: 166 for kinds 1 and
                        // 4, 165 for kinds 0 and 2, and 171 otherwise.
                        int mFlag = (job.url == null) ? 2 : 3;
                        m = new Menu(mFlag, 0, ClockState.menuFont, false);
                        if (job.url != null)
                        {
                            if (job.kind == 1 || job.kind == 4)
                            {
                                m.add(166, StringTable.get(262), cnt++, null);
                            }
                            else if (job.kind == 0 || job.kind == 2)
                            {
                                m.add(165, StringTable.get(261), cnt++, null);
                            }
                            else
                            {
                                m.add(171, StringTable.get(46), cnt++, null);
                            }
                        }
                        // Kinds 3 and 4 offer 169, which removes the job; the others offer 145.
                        // The last entry is always 170.
                        if (job.kind == 3 || job.kind == 4)
                        {
                            m.add(169, StringTable.get(99), cnt++, null);
                        }
                        else
                        {
                            m.add(145, StringTable.get(27), cnt++, null);
                        }
                        m.add(170, StringTable.get(79), cnt, null);
                    }
                    GameView.current = null;
                    ClockState.statusBar.setSoftKey(StringTable.get(45), 101, 0);
                    ClockState.statusBar.setSoftKey(StringTable.get(20), 127, 1);
                    GameView.current = this;
                    ClockState.setMenu(m);
                    return;
                }
            // Runs only while connected. It hides the list and, when there are items, starts a
            // type 4 Job thread on the selected entry's path.
            case 125:
                if (THJava.connected)
                {
                    GameView.dirty = false;
                    onHide();
                    if (items.length > 0)
                    {
                        Job job = new Job(4, (byte)0, slot);
                        // Store.names is read in pairs and the path is the second element of each
                        // pair; selected index 2 reads element 5.
                        String path = Store.names.elementAt((selectedIndex << 1) + 1).toString();
                        Job.setPath(path);
                        Job.selectedIndex = selectedIndex;
                        new Thread(job).start();
                    }
                }
                return;
            // Hides the list and runs a type 0 job on Store.path with Job.ready set.
            case 126:
                if (THJava.connected)
                {
                    GameView.dirty = false;
                    onHide();
                    Job.ready = true;
                    Job.setPath(Store.path);
                    Job.run((byte)0, slot);
                }
                return;
            case 127:
                showOptionsMenu();
                return;
            // Starts Worker 3 for the selected index, then hides the list; only while connected.
            case 129:
                if (THJava.connected)
                {
                    Job.selectedIndex = selectedIndex;
                    new Worker(3, slot).start();
                    GameView.dirty = false;
                    onHide();
                }
                return;
            // Sets the selected job's kind to 1 unless it is 3, then restores the list's soft
            // keys.
            case 165:
                if (THJava.extended)
                {
                    Job job = (Job)Job.jobs.elementAt(selectedIndex);
                    if (job != null && job.kind != 3)
                    {
                        job.kind = (byte)1;
                    }
                    handleCommand(127);
                }
                return;
            // A kind 3 job only restores the soft keys; any other job gets kind 2 and is started
            // on a new thread.
            case 166:
                if (THJava.extended)
                {
                    Job job = (Job)Job.jobs.elementAt(selectedIndex);
                    if (job != null)
                    {
                        if (job.kind == 3)
                        {
                            handleCommand(127);
                            return;
                        }
                        job.kind = (byte)2;
                    }
                    new Thread(job).start();
                    handleCommand(127);
                }
                return;
            // Removes the selected job, moves the selection up one unless it is already first, and
            // reloads the names.
            case 169:
                if (THJava.extended)
                {
                    Job job = (Job)Job.jobs.elementAt(selectedIndex);
                    if (job != null)
                    {
                        Job.jobs.removeElement(job);
                        if (selectedIndex > 0)
                        {
                            --selectedIndex;
                        }
                    }
                    items = Job.loadNames();
                    handleCommand(127);
                    THJava.instance.getCanvas().repaint();
                }
                return;
            case 170:
                if (THJava.extended)
                {
                    // The loop runs from the end so removing an element does not skip the one
                    // after it; jobs of kind 3 or 4 are removed.
                    for (int idx = Job.jobs.size() - 1; idx >= 0; --idx)
                    {
                        Job job = (Job)Job.jobs.elementAt(idx);
                        if (job != null &&
                            (job.kind == 3 || job.kind == 4))
                        {
                            Job.jobs.removeElement(job);
                        }
                    }
                    // The selection moves to the last remaining job; with no jobs left it stays as
                    // it was.
                    if (Job.jobs.size() > 0)
                    {
                        selectedIndex = Job.jobs.size() - 1;
                    }
                    items = Job.loadNames();
                    handleCommand(127);
                    THJava.instance.getCanvas().repaint();
                }
                return;
            // Only a kind 3 job starts a new type 4 Job with argument 2 on its own thread.
            case 171:
                if (THJava.extended)
                {
                    Job job = (Job)Job.jobs.elementAt(selectedIndex);
                    if (job != null && job.kind == 3)
                    {
                        Job jb = new Job(4, (byte)2, slot);
                        new Thread(jb).start();
                    }
                }
                return;
            // Hides the list and refreshes the widget list with type 0.
            case 174:
                onHide();
                InstalledWidget.refresh(0, true, null);
                return;
            // Commands 175, 176 and 178 log the selected widget with codes 3, 4 and 2, then
            // restore the list's soft keys.
            case 175:
                InstalledWidget.logWidget(widgets[selectedIndex], 3);
                showOptionsMenu();
                return;
            case 176:
                InstalledWidget.logWidget(widgets[selectedIndex], 4);
                showOptionsMenu();
                return;
            // Hides the list and refreshes with type 5 for the selected widget.
            case 177:
                onHide();
                InstalledWidget.refresh(5, true, widgets[selectedIndex]);
                return;
            case 178:
                InstalledWidget.logWidget(widgets[selectedIndex], 2);
                showOptionsMenu();
                return;
            default:
                return;
        }
    }

    /**
     * Modes 34, 35 and 36 use the widget entries and the full-view grid layout.
     */
    private boolean isBrowserMode()
    {
        return mode == 34 || mode == 35 || mode == 36;
    }

    /**
     * Checks whatever widget is current, not this instance.
     */
    static boolean isBrowserScreenActive()
    {
        return GameView.current != null &&
               (GameView.current.getMode() == 34 ||
                GameView.current.getMode() == 35 ||
                GameView.current.getMode() == 36);
    }

    /**
     * Moves the selection for direction keys and activates on fire; every path returns true.
     */
    final boolean handleKey(int keyCode, boolean orientationChanged)
    {
        // mapKey turns the key code into the action compared in the cases below, which include the
        // number keys 2 and 8.
        int action = mapKey(keyCode);
        boolean handled = false;
        boolean selectionChanged = false;
        switch (action)
        {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.KEY_NUM2:
            {
                // LEFT and RIGHT always move by a single item. The other up/down actions move by
                // a whole row when the grid has more than one column.
                if (columns > 1 && action != Canvas.LEFT)
                {
                    // Moving up a row past the top wraps to the same column on the last row. With
                    // 10 items and 3 columns, index 1 becomes 1-3+12 = 10, clamped to 9.
                    if (selectedIndex - columns >= 0)
                    {
                        selectedIndex = selectedIndex - columns;
                    }
                    else
                    {
                        selectedIndex = selectedIndex - columns +
                                        (((items.length + columns - 1) / columns) * columns);
                        selectedIndex = Math.min(selectedIndex, items.length - 1);
                        if (topIndex + visibleCount - 1 < selectedIndex)
                        {
                            // After the wrap the view jumps so the selection is on its last row.
                            // With visibleCount 6, index 9 gives topIndex ((9-6+3)/3)*3 = 6.
                            topIndex = ((selectedIndex - visibleCount + columns) / columns) * columns;
                        }
                    }
                }
                else if (selectedIndex > 0)
                {
                    --selectedIndex;
                }
                else
                {
                    // Stepping back from the first item wraps to the last and shows the last page,
                    // with topIndex rounded up to a whole row.
                    selectedIndex = Math.max(items.length - 1, 0);
                    topIndex = Math.max(selectedIndex - visibleCount + 1, 0);
                    if (columns > 1)
                    {
                        topIndex = ((topIndex + columns - 1) / columns) * columns;
                    }
                }
                // One row scrolls up when the selection moves above the view, but never below row
                // zero.
                if (selectedIndex < topIndex && topIndex >= columns)
                {
                    topIndex -= columns;
                }
                // Modes whose soft keys depend on the selection update them after each move.
                if (mode == 25 ||
                    (THJava.touchScreen && THJava.extended && mode == 32) ||
                    isBrowserMode())
                {
                    refreshSelection();
                }
                handled = true;
                selectionChanged = true;
                break;
            }
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
            {
                if (columns > 1 && action != Canvas.RIGHT)
                {
                    // Moving down a row that does not exist goes to the last item when a later row
                    // exists. With 10 items in 3 columns, index 8 has row 2 below last row 3, so
                    // it becomes 9.
                    if (selectedIndex + columns <= items.length - 1)
                    {
                        selectedIndex += columns;
                    }
                    else
                    {
                        if (selectedIndex / columns < (items.length - 1) / columns)
                        {
                            selectedIndex = items.length - 1;
                        }
                        else
                        {
                            // From the last row the selection wraps to the same column on the
                            // first row. Index 9 becomes 9+3-12 = 0, and the view goes to the top.
                            selectedIndex = selectedIndex + columns -
                                            (((items.length + columns - 1) / columns) * columns);
                            selectedIndex = Math.max(selectedIndex, 0);
                            topIndex = 0;
                        }
                    }
                }
                else if (selectedIndex < items.length - 1)
                {
                    ++selectedIndex;
                }
                else
                {
                    // Stepping past the last item wraps to the first and scrolls the view to the
                    // top.
                    selectedIndex = 0;
                    topIndex = 0;
                }
                // One row scrolls down when the selection passes the bottom of the view.
                if (selectedIndex >= topIndex + visibleCount)
                {
                    topIndex += columns;
                }
                handled = true;
                selectionChanged = true;
                if (mode == 25 ||
                    (THJava.touchScreen && THJava.extended && mode == 32) ||
                    isBrowserMode())
                {
                    refreshSelection();
                }
                break;
            }
            // Fire returns at once, so it skips the screen update and the key forwarding below.
            case Canvas.FIRE:
            {
                if (isBrowserMode())
                {
                    // An empty widget list has nothing to open.
                    if (widgetCount > 0)
                    {
                        widgets[selectedIndex].handleEvent(this);
                    }
                }
                else if (0 == items.length && title.equals(StringTable.get(6)))
                {
                    // An empty list titled with label 6 runs 126 on fire; any other list confirms
                    // with 117.
                    handleCommand(126);
                }
                else
                {
                    handleCommand(117);
                }
                return true;
            }
        }
        // The screen is updated only after a move; a handled key is passed on to the canvas unless
        // the orientation changed.
        if (selectionChanged)
        {
            THJava.updateScreen();
        }
        if (handled && !orientationChanged)
        {
            THJava.instance.getCanvas().handleKey(keyCode);
        }
        return true;
    }

    /**
     * Updates the soft keys for the new selection in mode 25 and extended mode 32; browser modes
     * are left as they are.
     */
    private void refreshSelection()
    {
        if (isBrowserMode())
        {
            return;
        }

        // In mode 25 the first key reads label 170 for bookmarks whose type is not 1 and label 171
        // for type 1, and sends 117 in both cases.
        if (mode == 25 &&
            selectedIndex < Store.bookmarks.size())
        {
            // GameView.current is cleared while the key changes and then set back to the widget
            // saved here.
            Widget actor = GameView.current;
            GameView.current = null;
            Bookmark bookmark = (Bookmark)Store.bookmarks.elementAt(selectedIndex);
            if (bookmark.type != 1)
            {
                ClockState.statusBar.setSoftKey(StringTable.get(170), 117, 0);
                if (THJava.touchScreen || THJava.hasKeypad)
                {
                    THJava.instance.getCanvas().refreshMenu();
                }
            }
            else
            {
                ClockState.statusBar.setSoftKey(StringTable.get(171), 117, 0);
                if (THJava.touchScreen || THJava.hasKeypad)
                {
                    THJava.instance.getCanvas().refreshMenu();
                }
            }
            GameView.current = actor;
        }
        else if (THJava.extended && mode == 32)
        {
            // Extended mode 32 only refreshes the canvas menu, on touch or keypad devices.
            if (THJava.touchScreen || THJava.hasKeypad)
            {
                THJava.instance.getCanvas().refreshMenu();
            }
        }
    }

    /**
     * Scrolls by dragging; returns true whenever a scroll bar exists, and false for lists that fit
     * so the caller handles the drag.
     */
    final boolean handlePointerDragged(int xPos, int yPos)
    {
        if (scrollBar != null)
        {
            // yCurrent 0 means the drag has not started. The first point on the bar track sets
            // browserScrollbar false; a point inside the list body sets it true. Other points do
            // not start a drag.
            if (yCurrent == 0)
            {
                if (xPos > scrollBar.x &&
                    xPos < scrollBar.right &&
                    yPos > scrollBar.track.top &&
                    yPos < scrollBar.track.bottom)
                {
                    browserScrollbar = false;
                    yCurrent = yPos;
                }
                else if (xPos > x && xPos < right &&
                         yPos > y && yPos < bottom)
                {
                    browserScrollbar = true;
                    yCurrent = yPos;
                }
            }
            else
            {
                // The item count comes from the page list, or from items, whose length in browser
                // mode equals widgetCount.
                int count = 0;
                if (source != null)
                {
                    count = source.itemList.size();
                }
                else if (items != null)
                {
                    count = items.length;
                }

                // Body drags in browser modes scroll whole rows by the row under the finger.
                if (isBrowserMode() && browserScrollbar)
                {
                    int gridRow = 0;
                    int nxt = 0;
                    int prev = topIndex;
                    if (widgetCount > 0)
                    {
                        gridRow = ((yPos - y) / widgets[0].height);
                    }
                    nxt = gridRow;
                    yCurrent = yPos;
                    // The first step only records the anchor row and returns false.
                    if (rowIndex == -1)
                    {
                        rowIndex = nxt;
                        return false;
                    }
                    if (nxt != rowIndex)
                    {
                        // The view moves opposite to the finger: one row down moves topIndex back
                        // by one row of columns.
                        topIndex += (rowIndex - nxt) * columns;
                        topIndex = Math.max(0, topIndex);
                        // The upper limit is the last full page rounded up to a whole row; with 10
                        // entries, 6 visible and 3 columns it is ((10-6+2)/3)*3 = 6.
                        topIndex = Math.min(topIndex, ((count - visibleCount + columns - 1) / columns) * columns);
                        // The anchor moves only when topIndex changed, so at either limit it keeps
                        // the old row.
                        if (topIndex != prev)
                        {
                            rowIndex = nxt;
                            THJava.instance.getCanvas().repaint();
                        }
                    }
                    return true;
                }

                // Dragging only scrolls once the finger has moved at least the height of one
                // overflow item, which is the track height divided by the number of items that do
                // not fit. With a 120-pixel track, 20 items and 8 visible, that is 10 pixels. A
                // list that fits the view does not scroll.
                if (count > visibleCount && Math.abs(yCurrent - yPos) > ((bottom - y) / (count - visibleCount)))
                {
                    int incr;
                    int fraction;
                    // scroll amount in 1/64 rows; the fraction carries over between drags
                    if (browserScrollbar)
                    {
                        // A body drag scales by visible items and a bar drag by all items over the
                        // track height. With a 120-pixel track, 20 items and a 12-pixel bar drag,
                        // incr is 12*20*64/120 = 128, two rows.
                        incr = (Math.abs(yCurrent - yPos) * visibleCount << 6) / (bottom - y);
                    }
                    else
                    {
                        incr = (Math.abs(yCurrent - yPos) * count << 6) / (bottom - y);
                    }
                    // The low six bits are the fraction; with 8 visible, a 12-pixel body drag
                    // gives 51, so no whole row moves and 51 is carried.
                    fraction = incr & 0x3f;
                    incr = incr >> 6;
                    // Once the carried fraction exceeds 64 one extra row is added and 64 is taken
                    // off.
                    dragRemainder += fraction;
                    if (dragRemainder > 64)
                    {
                        ++incr;
                        dragRemainder -= 64;
                    }
                    // Body drags are negated so the list follows the finger; bar drags move the
                    // view the same way as the finger.
                    if (browserScrollbar)
                    {
                        incr = -incr;
                    }
                    if (yPos < yCurrent)
                    {
                        topIndex -= incr;
                    }
                    else
                    {
                        topIndex += incr;
                    }
                    // The result is clamped between zero and the last full page, and the drag
                    // point becomes the new reference.
                    topIndex = Math.min(topIndex, count - visibleCount);
                    topIndex = Math.max(topIndex, 0);
                    yCurrent = yPos;
                    THJava.instance.getCanvas().repaint();
                }
            }
            return true;
        }
        return false;
    }

    final void resetDragAnchor()
    {
        rowIndex = -1;
    }

    /**
     * A press while a drag is in progress only ends the drag.
     */
    final void handlePointerPressed(int xPos, int yPos)
    {
        if (yCurrent != 0)
        {
            yCurrent = 0;
            return;
        }
        if (scrollBar != null)
        {
            // A press in the scroll bar column pages the view: below the thumb moves down by
            // visibleCount-1, above it moves up by the same; a press on the thumb changes nothing.
            if (xPos > scrollBar.x &&
                xPos < scrollBar.right &&
                yPos > y &&
                yPos < bottom)
            {
                int count = 0;
                if (source != null)
                {
                    count = source.itemList.size();
                }
                else if (items != null)
                {
                    count = items.length;
                }

                if (yPos > scrollBar.track.bottom)
                {
                    topIndex += visibleCount - 1;
                }
                else if (yPos < scrollBar.track.top)
                {
                    topIndex -= visibleCount - 1;
                }
                // Paging is clamped between zero and the last full page.
                topIndex = Math.min(topIndex, count - visibleCount);
                topIndex = Math.max(topIndex, 0);
                return;
            }
        }

        if (isInside(xPos, yPos))
        {
            int row = 0;
            if (isBrowserMode())
            {
                int gridRow = 0;
                if (widgetCount > 0)
                {
                    // In browser modes the pressed row and column give the index. With topIndex 6,
                    // 3 columns, widgets 80 by 40, and a press 50 down and 170 across, the row is
                    // 2+1 = 3 and the index 9+2 = 11.
                    gridRow = topIndex / columns + ((yPos - y) / widgets[0].height);
                    row = gridRow * columns + ((xPos - x) /
                                            widgets[0].width);
                }
            }
            else
            {
                if (itemFont != null)
                {
                    // A list row is the press offset divided by step times the line height,
                    // counted from topIndex.
                    row = topIndex + ((yPos - y) / (step * itemFont.getHeight()));
                }
                else
                {
                    row = topIndex + ((yPos - y) / (step * renderer.getHeight()));
                }
            }
            // A press below the last entry selects the last entry.
            row = ((row >= items.length) ? (items.length - 1) : row);
            // Pressing the selected entry activates it; pressing another entry only selects it.
            if (selectedIndex == row)
            {
                if (!isBrowserMode())
                {
                    handleCommand(117);
                }
                else if (widgets == null)
                {
                    return;
                }
                else
                {
                    widgets[selectedIndex].handleEvent(this);
                }
            }
            else
            {
                selectedIndex = row;
                if (mode == 25 ||
                    (THJava.touchScreen && THJava.extended && mode == 32) ||
                    isBrowserMode())
                {
                    refreshSelection();
                }
                THJava.updateScreen();
            }
        }
    }

    /**
     * Performs the action for the given mode value with selectedIndex as the choice; mode values
     * not listed do nothing.
     */
    private void runAction(int action)
    {
        switch (action)
        {
            case 4:
            {
                if (payload != null)
                {
                    ImageLoader il = (ImageLoader)payload;
                    int option = selectedIndex;
                    int viewHeight = 0;
                    int viewWidth = 0;
                    // The chosen option sets which canvas dimensions are sent: 1 both, 2 width
                    // only, 3 height only; any other leaves both 0.
                    if (1 == option)
                    {
                        viewWidth = THJava.instance.getCanvas().getWidth();
                        viewHeight = THJava.instance.getCanvas().getHeight();
                    }
                    else if (2 == option)
                    {
                        viewWidth = THJava.instance.getCanvas().getWidth();
                    }
                    else if (3 == option)
                    {
                        viewHeight = THJava.instance.getCanvas().getHeight();
                    }
                    String args = il.getSource();
                    // Keeps the text from the comma after the mc tag and drops the last three
                    // characters. A source ending "<mc,a,b>\r\n" gives ",a,b", so with option 1 on
                    // a 240 by 320 canvas it sends "<mp,a,b,240,320>\r\n".
                    args = args.substring(args.indexOf("<mc,") + 3);
                    args = args.substring(0, args.length() - 3);
                    THJava.sendCommand(THJava.focusIndex, "<mp" + args + "," + viewWidth + "," +
                          viewHeight + ">\r\n");
                }
                break;
            }
            // These mode values need no action on confirm.
            case 11:
            case 16:
            case 17:
                {
                    break;
                }
            case 19:
            {
                switch (selectedIndex)
                {
                    case 0:
                    {
                        // Choices 0, 1 and 6 open Selector pages of types 5, 3 and 4.
                        Selector cmdBooks = new Selector(5, null, this, 0);
                        GameView.show(cmdBooks.getPage());
                        break;
                    }
                    case 1:
                    {
                        Selector cmdSettings = new Selector(3, null, this, 0);
                        GameView.show(cmdSettings.getPage());
                        break;
                    }
                    case 2:
                    {
                        String agreement = "http://browser.example/license-agreement.html";
                        // Choices 2 to 4 send a request for a fixed address to this slot, first
                        // hiding the menu when connected with bit 8192 of the slot flags set, then
                        // show the canvas.
                        if (THJava.connected &&
                            (Grid.flags[slot] & 8192) != 0)
                        {
                            THJava.instance.hideMenu();
                        }
                        THJava.sendCommand(slot, Util.encodeUrl(agreement));
                        GameView.show(THJava.instance.getCanvas());
                        break;
                    }
                    case 3:
                    {
                        String faq = "http://browser.example/faq.html";
                        if (THJava.connected &&
                            (Grid.flags[slot] & 8192) != 0)
                        {
                            THJava.instance.hideMenu();
                        }
                        THJava.sendCommand(slot, Util.encodeUrl(faq));
                        GameView.show(THJava.instance.getCanvas());
                        break;
                    }
                    case 4:
                    {
                        String support = "http://browser.example/support.html";
                        if (THJava.connected &&
                            (Grid.flags[slot] & 8192) != 0)
                        {
                            THJava.instance.hideMenu();
                        }
                        THJava.sendCommand(slot, Util.encodeUrl(support));
                        GameView.show(THJava.instance.getCanvas());
                        break;
                    }
                    case 5:
                    {
                        // Choice 5 sets the static Selector mode to 3 before building a type 0
                        // Selector.
                        Selector.mode = 3;
                        Selector selector = new Selector(0, null, this, 0);
                        GameView.show(selector.getPage());
                        break;
                    }
                    case 6:
                    {
                        Selector cmdProfiles = new Selector(4, null, this, 0);
                        GameView.show(cmdProfiles.getPage());
                        break;
                    }
                    case 7:
                    {
                        // Choice 7 shows the information box only when debug is set.
                        if (THJava.debug)
                        {
                            String profile = TextFit.clean(Fonts.profile.name, false);
                            String product = TextFit.clean(Util.name, false);
                            String version = TextFit.clean(Util.version, false);
                            if ((Grid.flags[slot] & 8192) != 0)
                            {
                                profile = profile + StringTable.get(228);
                            }
                            // Lists titled lines for the profile title, the subtitle (replaced by
                            // label 227 when missing or when the profile mode is 2), the profile
                            // name, product name and version.
                            String message = (new StringBuffer(StringTable.get(223))).append(" : ").append((Fonts.profile.title != null) ? Fonts.profile.title : StringTable.get(227)).append("\n").append(StringTable.get(229)).append(" : ").append((Fonts.profile.getSubtitle() != null && Fonts.profile.mode != 2) ? Fonts.profile.getSubtitle() : StringTable.get(227)).append("\n").append(StringTable.get(224)).append(" : ").append(profile).append("\n").append(StringTable.get(225)).append(product).append("\n").append(StringTable.get(226)).append(version).toString();
                            MessageBox.show(StringTable.get(172), message, 1, 0, 0, slot);
                        }
                        break;
                    }
                }
                break;
            }
            // When the job path is the root, any choice opens the job. Otherwise choice 2 starts
            // Worker 1, other nonzero choices open the job, and choice 0 starts a type 1 Job when
            // ready or Worker 2 when Util.dirty is clear.
            case 20:
            {
                if (THJava.connected)
                {
                    Job.selectedIndex = selectedIndex;
                    if (Job.getPath().equals("/"))
                    {
                        Job.open(slot);
                    }
                    else if (selectedIndex != 0)
                    {
                        if (selectedIndex == 2)
                        {
                            new Worker(1, slot).start();
                        }
                        else
                        {
                            Job.open(slot);
                        }
                    }
                    else if (Job.ready)
                    {
                        Job job = new Job(1, (byte)0, slot);
                        new Thread(job).start();
                    }
                    else if (!Util.dirty)
                    {
                        new Worker(2, slot).start();
                    }
                }
                break;
            }
            // Starts a type 2 Job on the selected entry's path, read as the second element of its
            // pair in Store.names.
            case 21:
            {
                if (THJava.connected && items.length > 0)
                {
                    Job job = new Job(2, (byte)0, slot);
                    String path = Store.names.elementAt((selectedIndex << 1) + 1).toString();
                    Job.setPath(path);
                    Job.selectedIndex = selectedIndex;
                    new Thread(job).start();
                }
                break;
            }
            // Opens the job for the selected index without checking the connection.
            case 22:
            {

                Job.selectedIndex = selectedIndex;
                Job.open(slot);
                break;
            }
            // Quits and returns directly, skipping the break.
            case 23:
            {
                THJava.quit();
                return;
            }
            // Sends the font name followed by the encoded URL stored for this slot at the selected
            // index.
            case 24:
            {
                THJava.sendCommand(slot, Fonts.getName() +
                            Util.encodeUrl(Fonts.store.urls[slot][selectedIndex]));
                break;
            }
            // Selections beyond the bookmark list do nothing.
            case 25:
            {
                if (selectedIndex < Store.bookmarks.size())
                {
                    Bookmark downloadedBookmark = (Bookmark)Store.bookmarks.elementAt(selectedIndex);
                    // Bookmarks not of type 1 send the page text for the first bounds range,
                    // prefixed with a DFC header unless compact, then an LP tag with the bookmark
                    // id, ending in FO when bit 1 of the slot flags is set and in RF otherwise.
                    if (downloadedBookmark.type != 1)
                    {
                        int[][] boundaries = TextRenderer.getBounds();
                        String contents = THJava.getText(Settings.source,
                                boundaries[0]);
                        contents = Util.compact ? contents :
                                   ("<DFC " + Fonts.hostName + ">\r\n") + contents;
                        if ((Grid.flags[slot] & 1) != 0)
                        {
                            contents = contents + "<LP 1 " + downloadedBookmark.id + " 0>\r\n" + "<FO>\r\n";
                        }
                        else
                        {
                            contents = contents + "<LP 1 " + downloadedBookmark.id + " 0>\r\n" + "<RF>\r\n";
                        }
                        THJava.sendCommand(slot, contents);
                    }
                    else
                    {
                        // Type 1 bookmarks are removed instead, and the canvas redraws fully
                        // unless bit 1 of the slot flags is set.
                        TextRenderer.remove(downloadedBookmark.id);
                        if ((Grid.flags[slot] & 1) == 0)
                        {
                            THJava.instance.getCanvas().refreshAll();
                        }
                    }
                }
                break;
            }
            case 27:
            {
                // Any exception, including a selection outside Store.items, ends the action
                // without a message.
                try
                {
                    Bookmark downloadedBookmark = (Bookmark)Store.items.elementAt(selectedIndex);
                    // The id is compared by reference with StringTable.empty; a differing id sends
                    // an LN command, first resetting the current mode when the profile kind is 2.
                    if (downloadedBookmark.id != StringTable.empty)
                    {
                        if (Fonts.profile != null &&
                            Fonts.profile.kind == 2 && Mode.current != null)
                        {
                            Mode.current.reset();
                        }
                        String command = "<LN 1 5 " + downloadedBookmark.id + ">\r\n";
                        THJava.sendCommand(slot, command);
                    }
                }
                catch (Exception e)
                {
                }
                break;
            }
            case 28:
            {
                if (THJava.connected && THJava.extended)
                {
                    Job.selectedIndex = selectedIndex;
                    // Choice 0 runs at once on the root path and otherwise queues a type 6 Job
                    // with a new id before starting it; choice 1 shows an information box with
                    // details; choice 2 runs with Job.ready set.
                    if (selectedIndex == 0)
                    {
                        Job.setPath(Store.selectedPath);
                        if (Store.selectedPath.equals("/"))
                        {
                            Job.run((byte)2, slot);
                        }
                        else
                        {
                            Job job = new Job(6, (byte)2, slot);
                            Job.jobs.addElement(job);
                            job.id = Job.nextId(job.id);
                            new Thread(job).start();
                        }
                    }
                    else if (selectedIndex == 1)
                    {
                        String text = StringTable.get(218) + ": " + Fonts.hostName + "\n" +
                                     StringTable.get(100);
                        MessageBox.show(StringTable.get(58), text, 3,
                                    109, 0, slot).details = StringTable.get(222);
                    }
                    else if (selectedIndex == 2)
                    {
                        Job.ready = true;
                        Job.setPath(Store.selectedPath);
                        Job.run((byte)2, slot);
                    }
                }
                break;
            }
            case 29:
            {
                if (THJava.connected && THJava.extended)
                {
                    Job.selectedIndex = selectedIndex;
                    // Same choices as case 20, but with Worker 8, a type 1 Job with argument 2,
                    // and a queued type 6 Job in place of the worker.
                    if (Job.getPath().equals("/"))
                    {
                        Job.open(slot);
                    }
                    else if (selectedIndex != 0)
                    {
                        if (selectedIndex == 2)
                        {
                            new Worker(8, slot).start();
                        }
                        else
                        {
                            Job.open(slot);
                        }
                    }
                    else if (Job.ready)
                    {
                        Job job = new Job(1, (byte)2, slot);
                        new Thread(job).start();
                    }
                    else if (!Util.dirty)
                    {
                        Job job = new Job(6, (byte)2, slot);
                        Job.jobs.addElement(job);
                        job.id = Job.nextId(job.id);
                        new Thread(job).start();
                    }
                }
                break;
            }
            case 30:
            {
                if (payload != null)
                {
                    // The payload string is applied with true only when the second choice is
                    // selected.
                    Preferences.apply((String)payload, selectedIndex == 1);
                }
                break;
            }
            case 31:
            {
                // Reached from confirm while the busy flag is up; the chosen item becomes the
                // worker target, and the slot is opened with 3 if still busy.
                Worker.target = items[selectedIndex];
                if (THJava.busy)
                {
                    THJava.waiting = true;
                    THJava.instance.open(slot, 3);
                }
                break;
            }
            // Hands the selected index to the payload callback.
            case 148:
                ((Callback)payload).run(selectedIndex, null);
        }
    }

    /**
     * Hides the list, then drops all decoded widget icons and the pending widget list, so the next
     * browser layout decodes icons again from their bytes.
     */
    final void onHide()
    {
        super.onHide();
        for (int idx = 0; idx < InstalledWidget.widgetCount; ++idx)
        {
            InstalledWidget.widgets[idx].icon = null;
        }
        InstalledWidget.pendingWidgets = null;
        InstalledWidget.pendingCount = 0;
    }
}
