import javax.microedition.lcdui.Graphics;

/**
 * Anything with bounds on the screen: page items, lists, the tab strip and its buttons. Page
 * items hold page coordinates and draw themselves shifted by their screen's scroll position.
 */
class Widget
{
    short x;
    int y;
    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height;
    /** The tab this widget belongs to. */
    int slot;
    Object target;
    int originX;
    int originY;
    Screen parent;
    /** The kind of page item; 5 is a form field that holds an address. */
    int type;
    int yCurrent;
    int dragRemainder;
    boolean browserScrollbar;

    void setBounds(int x, int y, int width, int height)
    {
        // x is stored as a short, so it holds only -32768 to 32767. left keeps the int as given.
        this.x = (short) x;
        this.y = y;
        left = x;
        top = y;
        // Width and height are set last, because setWidth and setHeight derive right and bottom
        // from the x and y just stored.
        setWidth(width);
        setHeight(height);
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    void setWidth(int width)
    {
        this.width = width;
        // right follows from x, so x must be set before this is called.
        right = x + width;
    }

    void setHeight(int height)
    {
        this.height = height;
        // bottom follows from y, so y must be set before this is called.
        bottom = y + height;
    }

    /** A list or menu comes over the page: the page stops taking keys. */
    void onShow()
    {
        ClockState.menu = null;
        // Mode 1 is set while the overlay is up. onHide sets 0 again.
        THJava.instance.getCanvas().selectMode(1);
        if (Sessions.activeVideos[THJava.focusIndex] != null)
        {
            // A video of the focused tab is hidden while the overlay covers it. onHide shows it
            // again.
            Sessions.activeVideos[THJava.focusIndex].hideForOverlap();
        }
    }

    /** Takes the widget off the screen and gives the page its keys back. */
    void onHide()
    {
        // GameView.current is cleared only when it is this widget, so hiding a widget that was
        // already replaced leaves the newer one in place.
        if (GameView.current == this)
        {
            GameView.current = null;
        }
        ClockState.menu = null;
        THJava.setBusy(false);
        GameView view = THJava.instance.getCanvas();
        view.selectMode(0);
        view.showBrowserKeys();
        if (Sessions.activeVideos[THJava.focusIndex] != null)
        {
            Sessions.activeVideos[THJava.focusIndex].showForOverlap();
        }
        view.repaint();
    }

    boolean isInside(int px, int py)
    {
        // The right and bottom edges are exclusive. x 0 with width 10 takes px 0 to 9.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    int getMode()
    {
        return 0;
    }

    /** Arrow and fire keys give their game action; other keys keep their code. */
    int mapKey(int keyCode)
    {
        // Only negative codes go through getGameAction. Non-negative codes, such as '#' (35), pass
        // through unchanged.
        return (keyCode < 0) ? THJava.instance.getCanvas().getGameAction(keyCode) : keyCode;
    }

    /** The command a new tab sends to open this item. */
    String getText()
    {
        return "";
    }

    /** Draws the item at its page position less its screen's scroll. */
    void paint(Graphics g)
    {
    }

    /** Fire on a focused page item. */
    void activate()
    {
    }

    /** Page items that fire can act on take the focus. */
    boolean isFocusable()
    {
        return false;
    }

    final int screenX()
    {
        // Without a parent screen, the page position is the screen position.
        return x - ((parent == null) ? 0 : parent.getScrollX());
    }

    final int screenY()
    {
        return y - ((parent == null) ? 0 : parent.getScrollY());
    }
}
