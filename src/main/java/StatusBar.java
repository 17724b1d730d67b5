import javax.microedition.lcdui.Graphics;

/**
 * The soft key bar at the bottom of the screen: a label and a command for each side (0 left,
 * 1 right), and the clock between them.
 */
final class StatusBar
{
    String[] labels = {"", ""};
    /**
     * Indexed by side: 0 left, 1 right.
     */
    int[] commands = new int[2];

    /**
     * Ignored while a list or menu is current, so that nothing else takes its keys; callers that
     * set the list's own keys clear GameView.current around the call.
     */
    final void setSoftKey(String label, int command, int side)
    {
        // While a list or menu is current, the call changes nothing and does not repaint.
        if (GameView.current != null)
        {
            return;
        }
        labels[side] = label;
        commands[side] = command;
        THJava.updateScreen();
    }

    final void paint(Graphics g, int width, int top)
    {
        g.setColor(0x01212E);
        // The bar is ClockState.footer tall, the same height ScreenLayout reserves for it.
        g.fillRect(0, top, width, ClockState.footer);
        g.setColor(0xFFFFFF);
        g.setFont(ClockState.smallFont);
        g.drawString(labels[0], 2, top + 2, Graphics.TOP | Graphics.LEFT);
        // The right label is aligned by its right end, 2 pixels from the edge.
        g.drawString(labels[1], width - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
    }
}
