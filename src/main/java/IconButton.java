/*
 * Draws a square media-control button: a light grey face with a black border, then a black glyph
 * chosen by iconIndex and inset by a quarter of the side.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A button of a media item: icon 0 is pause, 1 play, 2 stop, 3 louder, 4 quieter.
 */
final class IconButton extends Widget
{
    int iconIndex;

    IconButton(int iconIndex, int x, int y, int size, Screen parent)
    {
        this.iconIndex = iconIndex;
        this.parent = parent;
        // The button is always square, so paint takes its side from getWidth alone.
        setBounds(x, y, size, size);
    }

    final void paint()
    {
        Graphics g = Fonts.graphics;
        int sx = screenX();
        int sy = screenY();
        int s = getWidth();
        g.setColor(0xDDDDDD);
        g.fillRect(sx, sy, s, s);
        g.setColor(0);
        g.drawRect(sx, sy, s - 1, s - 1);
        // With s = 20, m = 5, so the glyph fills sx + 5 to sx + 15, and the pause bars start at sx
        // + 5 and sx + 10, each 5 wide.
        int m = s / 4;
        switch (iconIndex)
        {
        case 0:
            g.fillRect(sx + m, sy + m, m, s - 2 * m);
            g.fillRect(sx + s - 2 * m, sy + m, m, s - 2 * m);
            break;
        case 1:
            g.fillTriangle(sx + m, sy + m, sx + m, sy + s - m, sx + s - m, sy + s / 2);
            break;
        case 2:
            g.fillRect(sx + m, sy + m, s - 2 * m, s - 2 * m);
            break;
        // Any index other than 0, 1 and 2 gets a 2-pixel bar across the middle, and only index 3
        // adds the upright bar that makes a plus.
        default:
            g.fillRect(sx + m, sy + s / 2 - 1, s - 2 * m, 2);
            if (iconIndex == 3)
            {
                g.fillRect(sx + s / 2 - 1, sy + m, 2, s - 2 * m);
            }
        }
    }
}
