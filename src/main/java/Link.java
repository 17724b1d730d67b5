import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A link on a page. Fire opens url in the tab: linkType 0 is a page of the server, 1 an sms:
 * address whose message is sent from the phone, 2 a list of the server (its url is the list's mode:
 * 25 bookmarks, 27 items), 3 a file of the server to fetch onto the phone.
 */
final class Link extends Widget
{
    int linkType;
    String url;
    private Vector lines;
    private TextRenderer renderer;

    Link(String text, String url, int linkType, TextRenderer renderer, int x, int y, int width)
    {
        this.url = url;
        this.linkType = linkType;
        this.renderer = renderer;
        lines = GraphicsUtil.wrapText(text, width, renderer.font, null);
        // Each wrapped line takes a renderer row; the extra 2 px hold the top pixel and the
        // underline below the last baseline.
        setBounds(x, y, width, lines.size() * renderer.getHeight() + 2);
    }

    final boolean isFocusable()
    {
        return true;
    }

    final String getText()
    {
        return Util.encodeUrl(url);
    }

    final void activate()
    {
        if (linkType == 2)
        {
            // The url holds the list's mode, so bookmarks send "<LS 25>\r\n".
            THJava.sendCommand(slot, "<LS " + url + ">\r\n");
        }
        else if (linkType == 3)
        {
            Job.offer(url, slot);
        }
        else if (linkType == 1)
        {
            int query = url.indexOf("?body=");
            // "sms:555?body=hi" gives address "555" and message "hi"; without "?body=" the message
            // is empty.
            String address = url.substring(url.indexOf(':') + 1, (query < 0) ? url.length() : query);
            // The message is sent on its own thread so the key press returns at once.
            new Thread(new SmsSender(address, (query < 0) ? "" : url.substring(query + 6))).start();
        }
        else
        {
            THJava.sendCommand(slot, Util.encodeUrl(url));
        }
    }

    final void paint(Graphics g)
    {
        int sx = screenX();
        int sy = screenY();
        if (GameView.focused == this)
        {
            g.setColor(0x0F49D4);
            g.fillRect(sx, sy, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
        }
        else
        {
            g.setColor(0x0000CC);
        }
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            int baseline = sy + 1 + i * renderer.getHeight() + renderer.getBaseline();
            renderer.paint(g, line, sx, baseline);
            // The underline is 1 px below the baseline and as wide as the line as rendered.
            g.drawLine(sx, baseline + 1, sx + renderer.measure(TextRenderer.toBytes(line)), baseline + 1);
        }
    }
}
