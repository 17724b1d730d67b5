import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text in one font. Text is measured as UTF-8 bytes, the form it arrives in
 * from the server.
 */
final class TextRenderer
{
    final Font font;

    TextRenderer(Font font)
    {
        this.font = font;
    }

    final int getHeight()
    {
        return font.getHeight();
    }

    final int getBaseline()
    {
        return font.getBaselinePosition();
    }

    /**
     * The bytes are turned back into a string, because the font measures characters, not bytes.
     */
    final int measure(byte[] text)
    {
        return font.stringWidth(TextDecoder.decode(text));
    }

    /** Draws s with its baseline at y. */
    final void paint(Graphics g, String s, int x, int y)
    {
        g.setFont(font);
        // Anchored at the baseline and left edge, so x is the text's left edge and y its baseline.
        g.drawString(s, x, y, Graphics.BASELINE | Graphics.LEFT);
    }

    static byte[] toBytes(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s.getBytes();
        }
    }

    /** The part of Settings.source a bookmark request carries: all of it. */
    static int[][] getBounds()
    {
        // A single range from 0 to the length. For example, a 12-character source gives {{0, 12}}.
        return new int[][] {{0, Settings.source.length()}};
    }

    /** Removes the bookmark with this id from the phone's list. */
    static void remove(String id)
    {
        // Walks backwards so a removal does not skip the next element. Every entry with the id is
        // removed, not only the first.
        for (int i = Store.bookmarks.size() - 1; i >= 0; i--)
        {
            if (((Bookmark) Store.bookmarks.elementAt(i)).id.equals(id))
            {
                Store.bookmarks.removeElementAt(i);
            }
        }
    }
}
