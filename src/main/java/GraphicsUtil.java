import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Line wrapping, gradients and frames for the list and widget screens.
 */
final class GraphicsUtil
{
    /** Whether the focused page item gets its focus frame. */
    static boolean focusVisible = true;

    /**
     * Breaks text into lines no wider than width, at spaces where it can, and appends them to
     * lines, which it returns.
     */
    static Vector wrapText(String text, int width, Font font, Vector lines)
    {
        if (lines == null)
        {
            lines = new Vector();
        }
        int start = 0;
        int length = text.length();
        // Empty text adds no lines; lines already in the vector are kept.
        while (start < length)
        {
            int end = start;
            int lastSpace = -1;
            // Grows the line one character at a time while it fits, stopping at a newline.
            while (end < length && text.charAt(end) != '\n' &&
                   font.substringWidth(text, start, end - start + 1) <= width)
            {
                if (text.charAt(end) == ' ')
                {
                    lastSpace = end;
                }
                end++;
            }
            // Cut back to the last space only when the width ended the line, not a newline or the
            // text's end, and that space is not the line's first character.
            if (end < length && text.charAt(end) != '\n' && lastSpace > start)
            {
                end = lastSpace;
            }
            else if (end == start && text.charAt(end) != '\n')
            {
                // Not even one character fits; it gets a line of its own.
                end++;
            }
            // Trimmed, so no line starts or ends with spaces.
            lines.addElement(text.substring(start, end).trim());
            start = end;
            // One space or newline at the break is skipped, so a newline at a line's start gives
            // an empty line.
            if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n'))
            {
                start++;
            }
        }
        return lines;
    }

    /**
     * Fills the rectangle with a gradient from rgb1 to rgb2: top to bottom for direction 0, left
     * to right for direction 1. The two arc sizes are taken for rounded boxes; only square boxes
     * are drawn.
     */
    static void fillGradient(Graphics g, int x, int y, int width, int height, int rgb1, int rgb2,
                             int arcWidth, int arcHeight, int direction)
    {
        // One line per pixel along the direction.
        int steps = (direction == 0) ? height : width;
        for (int i = 0; i < steps; i++)
        {
            g.setColor(mix(rgb1, rgb2, i, steps, 16), mix(rgb1, rgb2, i, steps, 8),
                       mix(rgb1, rgb2, i, steps, 0));
            if (direction == 0)
            {
                g.drawLine(x, y + i, x + width - 1, y + i);
            }
            else
            {
                g.drawLine(x + i, y, x + i, y + height - 1);
            }
        }
    }

    private static int mix(int rgb1, int rgb2, int i, int steps, int shift)
    {
        // Shift 16 picks red, 8 green and 0 blue.
        int a = (rgb1 >> shift) & 0xFF;
        int b = (rgb2 >> shift) & 0xFF;
        // Dividing by steps - 1 makes the last line exactly rgb2; e.g. 0 to 255 over 3 steps gives
        // 0, 127, 255. The max keeps one step from dividing by 0.
        return a + (b - a) * i / Math.max(steps - 1, 1);
    }

    /** A light one-pixel frame inside a highlight. */
    static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0x86AADB);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
