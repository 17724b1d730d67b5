import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of a page. The root (depth 0) fills the tab's view and scrolls with GameView's shared
 * scroll bars; deeper screens are framed boxes inside their parent. Children keep the page
 * positions the page reader gave them.
 */
final class Screen extends Widget
{
    int depth;
    int viewHeight;
    int viewWidth;
    Vector children = new Vector();
    ScrollBar verticalScrollBar;
    ScrollBar horizontalScrollBar;
    /** The bottom of the lowest child, in page coordinates. */
    int contentBottom;
    private Screen parentScreen;
    private int updates;

    Screen(int depth)
    {
        this.depth = depth;
        // Only nested screens own scroll bars. The root reads GameView's shared bars and never
        // touches these fields.
        if (depth > 0)
        {
            verticalScrollBar = new ScrollBar(0, 0, 0, 0);
            horizontalScrollBar = new ScrollBar(0, 0, 0, 0);
        }
    }

    final Screen getParent()
    {
        return parentScreen;
    }

    /**
     * Links this screen and w: a shallower screen becomes this one's parent, anything else
     * becomes this one's child.
     */
    final void attach(Widget w)
    {
        // Depth decides the direction: only a strictly shallower screen becomes the parent, so a
        // screen of equal depth is taken as a child.
        if (w instanceof Screen && ((Screen) w).depth < depth)
        {
            parentScreen = (Screen) w;
        }
        else
        {
            w.parent = this;
        }
    }

    /**
     * Screens share the children list with other widgets; measure and paintAll tell them apart by
     * type.
     */
    final void addScreen(Widget w)
    {
        addWidget(w);
    }

    final void addWidget(Widget w)
    {
        children.addElement(w);
    }

    final void trim()
    {
        // Trims this list, then every nested screen's list below it.
        children.trimToSize();
        for (int i = 0; i < children.size(); i++)
        {
            if (children.elementAt(i) instanceof Screen)
            {
                ((Screen) children.elementAt(i)).trim();
            }
        }
    }

    final void resize(int width, int height)
    {
        setBounds(x, y, width, height);
    }

    final int getScrollX()
    {
        // Offsets add up along the parent chain: a nested bar at 10 inside a root at 40 gives 50.
        // A nested screen needs its parent linked before this is called.
        return (depth == 0) ? GameView.horizontalScrollBar.getValue()
               : horizontalScrollBar.getValue() + parentScreen.getScrollX();
    }

    final int getScrollY()
    {
        return (depth == 0) ? GameView.verticalScrollBar.getValue()
               : verticalScrollBar.getValue() + parentScreen.getScrollY();
    }

    /** The frame's offsets from page to screen positions, as a select popup needs them. */
    final int getLeftInset()
    {
        return getScrollX();
    }

    final int getTopInset()
    {
        return getScrollY();
    }

    /** Holds back repaints until the matching endUpdate. */
    final void beginUpdate()
    {
        updates++;
    }

    final void endUpdate()
    {
        // An unmatched endUpdate is clamped back to zero, not left negative, and each end that
        // reaches zero repaints.
        if (--updates <= 0)
        {
            updates = 0;
            THJava.refresh();
        }
    }

    final boolean isUpdating()
    {
        // A screen counts as updating while any ancestor is, so one beginUpdate on the root holds
        // back the whole tree.
        return updates > 0 || (parentScreen != null && parentScreen.isUpdating());
    }

    /**
     * Sizes nested screens to their children and finds the content's bottom, places the scroll
     * bar, then paints. A full layout also takes the view back to the top.
     */
    final void layout(boolean full)
    {
        // Measuring comes first, so the scroll bar and the paint see the new heights.
        measure();
        if (full && depth == 0)
        {
            GameView.verticalScrollBar.setValue(0);
            GameView.horizontalScrollBar.setValue(0);
        }
        if (depth == 0)
        {
            THJava.instance.getCanvas().updateScrollBar(THJava.tabs[THJava.focusIndex]);
        }
        paintAll();
    }

    private void measure()
    {
        // Starts at the screen's own top, so an empty screen has contentBottom equal to y.
        contentBottom = y;
        for (int i = 0; i < children.size(); i++)
        {
            Widget w = (Widget) children.elementAt(i);
            // Nested screens are measured depth first. A nested screen is as tall as its content
            // plus 3 pixels: y 100 and contentBottom 150 give 53.
            if (w instanceof Screen)
            {
                ((Screen) w).measure();
                w.setHeight(((Screen) w).contentBottom + 3 - w.y);
            }
            contentBottom = Math.max(contentBottom, w.y + w.getHeight());
        }
    }

    final void paintAll()
    {
        Graphics g = Fonts.graphics;
        // Nothing can be drawn before the graphics context exists.
        if (g == null)
        {
            return;
        }
        if (depth == 0)
        {
            GameView view = THJava.instance.getCanvas();
            // The root clips and clears from its own top to the bottom of the screen, leaving the
            // bars above it alone.
            g.setClip(0, y, view.screenWidth, view.screenHeight - y);
            g.setColor(0xFFFFFF);
            g.fillRect(0, y, view.screenWidth, view.screenHeight - y);
        }
        else
        {
            g.setColor(0x808080);
            // The frame sits inside the bounds, hence width and height less one.
            g.drawRect(screenX(), screenY(), getWidth() - 1, getHeight() - 1);
        }
        for (int i = 0; i < children.size(); i++)
        {
            Widget w = (Widget) children.elementAt(i);
            if (w instanceof Screen)
            {
                ((Screen) w).paintAll();
            }
            else if (w instanceof VideoPlayerItem)
            {
                ((VideoPlayerItem) w).paint();
            }
            else
            {
                w.paint(g);
            }
        }
        if (depth == 0)
        {
            // Drawn last, so the scroll bar lies over the page's children.
            GameView.verticalScrollBar.paint(g, 0, 0);
        }
    }
}
