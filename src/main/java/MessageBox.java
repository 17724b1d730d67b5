import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A message over the current screen. Type 1 has an OK key; type 3 also has a second key,
 * labelled details, that runs the box's command. The left soft key or fire closes the box.
 */
final class MessageBox extends Widget
{
    String details = "";
    private String title;
    String text;
    private int kind;
    private int command;

    /**
     * Shows the box on the tab's screen until a key closes it; every caller passes 0 for style.
     */
    static MessageBox show(String title, String text, int kind, int command, int style, int tab)
    {
        MessageBox box = new MessageBox();
        box.title = title;
        box.text = text;
        box.kind = kind;
        box.command = command;
        box.slot = tab;
        // Only one overlay is shown; a new box replaces the one shown.
        THJava.overlay = box;
        THJava.updateScreen();
        return box;
    }

    final void close()
    {
        // A box that was replaced does not remove the newer one when it closes.
        if (THJava.overlay == this)
        {
            THJava.overlay = null;
        }
        THJava.updateScreen();
    }

    /** side 0 is OK, side 1 the details key. */
    final void press(int side)
    {
        // Closed before running the command, so a box the command shows is not removed.
        close();
        if (side == 1 && kind == 3)
        {
            THJava.instance.runCommand(slot, command);
        }
    }

    final void paint(Graphics g)
    {
        GameView view = THJava.instance.getCanvas();
        int boxWidth = view.width - 16;
        Vector lines = GraphicsUtil.wrapText(text, boxWidth - 8, ClockState.smallFont, null);
        int lineHeight = ClockState.smallFont.getHeight();
        // A title row, the text lines and 12 px of margins: 3 lines of 12 px give 60.
        int boxHeight = lineHeight * (lines.size() + 1) + 12;
        int left = 8;
        // Centred in the area above the footer, and held at the top when taller than it.
        int top = Math.max(0, (ClockState.height - boxHeight) / 2);
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, boxWidth, boxHeight);
        g.setColor(0x0F49D4);
        g.fillRect(left, top, boxWidth, lineHeight + 4);
        g.setColor(0);
        g.drawRect(left, top, boxWidth, boxHeight);
        g.setFont(ClockState.smallFont);
        g.setColor(0xFFFFFF);
        g.drawString(title, left + 4, top + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), left + 4, top + lineHeight + 8 + i * lineHeight,
                         Graphics.TOP | Graphics.LEFT);
        }
        // The footer is painted over with the box's keys: OK on the left, details on the right for
        // type 3 only.
        g.setColor(0x01212E);
        g.fillRect(0, ClockState.height, view.width, ClockState.footer);
        g.setColor(0xFFFFFF);
        g.drawString("OK", 2, ClockState.height + 2, Graphics.TOP | Graphics.LEFT);
        if (kind == 3)
        {
            g.drawString(details, view.width - 2, ClockState.height + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
