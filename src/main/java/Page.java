import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A select box of a page: it shows the chosen option, and fire opens the options as a popup
 * (Actor). The choice goes to listener, or without one to the server as the field's source
 * command followed by "<lm,N>" (one choice) or "<dm,N>" (multiple choice).
 */
final class Page extends Widget
{
    short selected;
    Vector itemList = new Vector();
    TextRenderer renderer;
    Font font;
    Screen frame;
    Selector listener;
    boolean multiSelect;
    private String source;

    Page(String source, boolean multiSelect, int selected, TextRenderer renderer, int x, int y, int width)
    {
        this.source = source;
        this.multiSelect = multiSelect;
        this.selected = (short) selected;
        this.renderer = renderer;
        // One text row with 2 px above and below.
        setBounds(x, y, width, renderer.getHeight() + 4);
    }

    final String getSource()
    {
        return source;
    }

    final boolean isFocusable()
    {
        return true;
    }

    final void activate()
    {
        // The frame shown when the popup opens; refresh asks it whether it is updating.
        frame = parent;
        new Actor(this, slot).showSecondaryMenu();
    }

    /** Shows the new choice. */
    final void refresh()
    {
        // No repaint while the frame is updating.
        if (!frame.isUpdating())
        {
            THJava.refresh();
        }
    }

    final void paint(Graphics g)
    {
        int sx = screenX();
        int sy = screenY();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(sx, sy, getWidth() - 1, h - 1);
        g.setColor((GameView.focused == this) ? 0x0F49D4 : 0x808080);
        g.drawRect(sx, sy, getWidth() - 1, h - 1);
        // A square the height of the box, at its right edge, holds the arrow.
        g.fillRect(sx + getWidth() - h, sy, h, h);
        g.setColor(0xFFFFFF);
        int cx = sx + getWidth() - h / 2;
        // Four rows 7, 5, 3 and 1 px wide draw a down arrow.
        for (int i = 0; i < 4; i++)
        {
            g.drawLine(cx - 3 + i, sy + h / 2 - 2 + i, cx + 3 - i, sy + h / 2 - 2 + i);
        }
        // A choice of -1 or outside the options draws no text.
        if (selected >= 0 && selected < itemList.size())
        {
            g.setColor(0);
            // The text fits the width left of the arrow box, less 4 px of padding.
            renderer.paint(g, TextFit.fit((String) itemList.elementAt(selected), getWidth() - h - 4, renderer, -1),
                           sx + 2, sy + 2 + renderer.getBaseline());
        }
    }
}
