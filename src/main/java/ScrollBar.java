import javax.microedition.lcdui.Graphics;

/**
 * A scroll bar: its bounds are the thumb (also kept as track), and value is the scroll position
 * it stands for.
 */
final class ScrollBar extends Widget
{
    Widget track = new Widget();
    private int value;

    ScrollBar(int x, int y, int width, int height)
    {
        setBounds(x, y, width, height);
    }

    final void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        // The track always takes the same bounds as the thumb.
        track.setBounds(x, y, width, height);
    }

    final void setValue(int value)
    {
        // Negative positions become 0. No upper limit is applied here, so the value can pass the
        // end of the content.
        this.value = Math.max(0, value);
    }

    final int getValue()
    {
        return value;
    }

    final void paint(Graphics g, int dx, int dy)
    {
        g.setColor(0x808080);
        g.fillRect(x + dx, y + dy, getWidth(), getHeight());
    }
}
