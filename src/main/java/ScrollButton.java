/*
 * A tab-strip button: contains hit-tests a point against its bounds, press turns a press into a
 * command number for its owner, and paint draws a filled box with either its label or a drawn
 * symbol.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A small button on the tab strip. In mode 1 a press reports to its owner: command 1 for a
 * button with flag 2 (new tab), command 2 for one with flag 4 (close tab).
 */
final class ScrollButton extends Widget
{
    int flags;
    int mode;
    CommandListener owner;
    private byte[] label;
    private int command;

    ScrollButton(int x, int y, int width, int height, byte[] label, Object target, int command)
    {
        setBounds(x, y, width, height);
        this.label = label;
        this.target = target;
        this.command = command;
    }

    final boolean contains(int px, int py)
    {
        // Bounds are half-open, so a point at x + width or y + height is outside.
        return px >= x && px < x + getWidth() && py >= y && py < y + getHeight();
    }

    final void press()
    {
        if (mode == 1 && owner != null)
        {
            // A nonzero command given to the constructor wins; otherwise bit 4 of flags gives 2
            // and any other flags give 1, e.g. flags 6 gives 2.
            owner.onCommand(this, (command != 0) ? command : ((flags & 4) != 0) ? 2 : 1);
        }
    }

    final void paint(Graphics g)
    {
        int cx = x + getWidth() / 2;
        int cy = y + getHeight() / 2;
        g.setColor(0x23466C);
        g.fillRect(x + 1, y + 1, getWidth() - 2, getHeight() - 2);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, getWidth() - 3, getHeight() - 3);
        // Without a label, flag 4 draws an 8-pixel X and any other button draws a 10-pixel plus.
        if (label.length > 0)
        {
            g.drawString(TextDecoder.decode(label), cx, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        else if ((flags & 4) != 0)
        {
            g.drawLine(cx - 4, cy - 4, cx + 4, cy + 4);
            g.drawLine(cx - 4, cy + 4, cx + 4, cy - 4);
        }
        else
        {
            g.drawLine(cx - 5, cy, cx + 5, cy);
            g.drawLine(cx, cy - 5, cx, cy + 5);
        }
    }
}
