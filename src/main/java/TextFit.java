import javax.microedition.lcdui.Font;

/**
 * Text fitting and the small timing helpers of the paint and timer code.
 */
final class TextFit
{
    static final byte[] ELLIPSIS = TextRenderer.toBytes("...");

    /**
     * Returns text unchanged when it fits maxWidth, else the longest start of it that fits
     * together with "..." and the ellipsis. An ellipsisWidth of -1 measures the ellipsis.
     */
    static String fit(String text, int maxWidth, Font font, int ellipsisWidth)
    {
        return fit(text, maxWidth, new TextRenderer(font), ellipsisWidth);
    }

    static String fit(String text, int maxWidth, TextRenderer renderer, int ellipsisWidth)
    {
        if (text == null || renderer.measure(TextRenderer.toBytes(text)) <= maxWidth)
        {
            return text;
        }
        // Any negative width means it was not measured. It is measured once here, not on every
        // step of the loop below.
        if (ellipsisWidth < 0)
        {
            ellipsisWidth = renderer.measure(ELLIPSIS);
        }
        int end = text.length();
        // Drops one character at a time until the start plus the ellipsis fits. If nothing fits,
        // end reaches 0 and only "..." is returned, even when that is wider than maxWidth.
        while (end > 0 &&
               renderer.measure(TextRenderer.toBytes(text.substring(0, end))) + ellipsisWidth > maxWidth)
        {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    /**
     * Drops control characters; line breaks become spaces unless keepLines is set.
     */
    static String clean(String text, boolean keepLines)
    {
        if (text == null)
        {
            return "";
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // With keepLines a newline is kept. Otherwise newlines and tabs become spaces. Every
            // other character below space is dropped.
            if (c == '\n' && keepLines)
            {
                out.append(c);
            }
            else if (c == '\n' || c == '\t')
            {
                out.append(' ');
            }
            else if (c >= ' ')
            {
                out.append(c);
            }
        }
        // The trim also removes spaces at either end that came from line breaks or tabs.
        return out.toString().trim();
    }

    static void sleep(int millis)
    {
        try
        {
            // An interrupt ends the sleep early and is otherwise ignored.
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    static long currentTime()
    {
        return System.currentTimeMillis();
    }
}
