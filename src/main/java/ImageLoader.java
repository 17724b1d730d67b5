import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of a page, drawn from the tab's image cache, and the loader of the program's own
 * images. Its source is the server command that names its media, such as "<mc,7>\r\n".
 */
final class ImageLoader extends Widget
{
    /**
     * Resource images by name; entries are never removed, so each one loaded stays for the
     * program's life.
     */
    private static Hashtable images = new Hashtable();

    private long id;
    private String url;
    private String source;
    private String alt;

    ImageLoader(long id, String url, String source, String alt, int x, int y, int width, int height)
    {
        this.id = id;
        this.url = url;
        this.source = source;
        this.alt = alt;
        setBounds(x, y, width, height);
    }

    /** A resource image, loaded once; null when there is none. */
    static Image load(String name)
    {
        if (name == null)
        {
            return null;
        }
        Image image = (Image) images.get(name);
        // A failed load is not stored, so every later call tries again and returns null.
        if (image == null)
        {
            try
            {
                image = Image.createImage(name);
                images.put(name, image);
            }
            catch (Exception e)
            {
            }
        }
        return image;
    }

    final String getSource()
    {
        return source;
    }

    final String getText()
    {
        return Util.encodeUrl(url);
    }

    final boolean isFocusable()
    {
        // Only an image with a server command can take focus.
        return source.length() > 0;
    }

    /** Fire offers the sizes the server can send the image's media in. */
    final void activate()
    {
        // Four size choices in list mode 4; the payload lets the chosen size find this image.
        Actor sizes = new Actor(new String[] {StringTable.get(410), StringTable.get(411),
                                              StringTable.get(412), StringTable.get(413)},
                                StringTable.get(414), 0, 4, slot);
        sizes.payload = this;
        sizes.showSecondaryMenu();
    }

    final void paint(Graphics g)
    {
        int sx = screenX();
        int sy = screenY();
        CacheEntry entry = THJava.tabs[slot].findEntry(id);
        // The cached bytes are decoded once, on the first paint, and the Image is kept in the
        // entry; bytes that cannot be decoded are tried again at every paint while the alt text
        // shows.
        if (entry != null && entry.image == null && entry.data != null)
        {
            try
            {
                entry.image = Image.createImage(entry.data, 0, entry.data.length);
            }
            catch (Exception e)
            {
            }
        }
        if (entry != null && entry.image != null)
        {
            g.drawImage(entry.image, sx, sy, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(0xCCCCCC);
            g.drawRect(sx, sy, getWidth() - 1, getHeight() - 1);
            g.setColor(0x808080);
            g.setFont(Fonts.textFont);
            g.drawString(alt, sx + 2, sy + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (GameView.focused == this)
        {
            g.setColor(0x0F49D4);
            g.drawRect(sx, sy, getWidth() - 1, getHeight() - 1);
        }
    }
}
