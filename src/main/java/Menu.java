import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The options menu of a list: entries of a command and a label, shown over the left soft key.
 * UP and DOWN move the highlight, and the left soft key or fire runs the highlighted command.
 */
final class Menu
{
    private Vector commands;
    private Vector labels = new Vector();
    private int selected;
    private Font font;

    /**
     * count is the number of entries to come, -1 when it is not known yet.
     */
    Menu(int count, int selected, Font font, boolean bold)
    {
        // Capacity at least 1, as Vector rejects a negative one; count -1 gives 1.
        commands = new Vector(Math.max(count, 1));
        this.selected = selected;
        // The bold font keeps the given face and size.
        this.font = bold ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font;
    }

    /** Puts the entry at index; the icon is not drawn. */
    final void add(int command, String label, int index, Object icon)
    {
        // An index past the end appends: index 9 with 3 entries puts the entry at 3.
        index = Math.min(index, commands.size());
        commands.insertElementAt(new Integer(command), index);
        labels.insertElementAt(label, index);
    }

    /** Puts the highlight back on the first entry. */
    final void show()
    {
        selected = 0;
    }

    final void move(int delta)
    {
        int count = commands.size();
        if (count > 0)
        {
            // Wraps around: with 4 entries, selected 0 and delta -1 give 3. Adding count keeps the
            // sum non-negative for any delta of -count or more.
            selected = (selected + delta + count) % count;
        }
    }

    /** The highlighted command, 0 for an empty menu. */
    final int getCommand()
    {
        return commands.isEmpty() ? 0 : ((Integer) commands.elementAt(selected)).intValue();
    }

    final void paint(Graphics g, int bottom)
    {
        int rowHeight = font.getHeight() + 2;
        int width = 0;
        for (int i = 0; i < labels.size(); i++)
        {
            width = Math.max(width, font.stringWidth((String) labels.elementAt(i)));
        }
        // 4 px padding on each side; labels are drawn at x 4.
        width += 8;
        // The menu grows up from bottom: 3 rows of a 12 px font (14 px each) above 300 start at
        // 256.
        int top = bottom - rowHeight * labels.size() - 2;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(0, top, width, bottom - top);
        g.setColor(0);
        g.drawRect(0, top, width, bottom - top);
        for (int i = 0; i < labels.size(); i++)
        {
            int y = top + 1 + i * rowHeight;
            if (i == selected)
            {
                g.setColor(0x0F49D4);
                g.fillRect(1, y, width - 1, rowHeight);
                g.setColor(0xFFFFFF);
            }
            else
            {
                g.setColor(0);
            }
            g.drawString((String) labels.elementAt(i), 4, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
