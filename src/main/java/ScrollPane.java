import javax.microedition.lcdui.Graphics;

/**
 * A block of preformatted text on a page. Its lines are not wrapped, so a wide block widens
 * the page's view (Tab.refreshScale), and the block's box then spans the whole view.
 */
final class ScrollPane extends Widget
{
    private String[] lines;
    private TextRenderer renderer;
    private int viewWidth;
    /** The height of the view the block is shown in. */
    int viewHeight;

    ScrollPane(String[] lines, TextRenderer renderer, int x, int y)
    {
        this.lines = lines;
        this.renderer = renderer;
        int w = 0;
        for (int i = 0; i < lines.length; i++)
        {
            // The widest line sets the width, with 2 pixels of padding on each side: a 120-pixel
            // line gives 124.
            w = Math.max(w, renderer.measure(TextRenderer.toBytes(lines[i])));
        }
        // The height is the line height times the number of lines, plus 4: three 12-pixel lines
        // give 40.
        setBounds(x, y, w + 4, lines.length * renderer.getHeight() + 4);
    }

    final void setViewWidth(int width)
    {
        viewWidth = width;
    }

    final void setViewHeight(int height)
    {
        viewHeight = height;
    }

    final void paint(Graphics g)
    {
        int sx = screenX();
        int sy = screenY();
        g.setColor(0xEEEEEE);
        // The background reaches the view's right edge even for a narrow block: width 50 at x 10
        // in a 240 view fills 230.
        g.fillRect(sx, sy, Math.max(getWidth(), viewWidth - x), getHeight());
        g.setColor(0);
        for (int i = 0; i < lines.length; i++)
        {
            // Each line is drawn on its baseline, one line height below the last, inside the
            // 2-pixel padding.
            renderer.paint(g, lines[i], sx + 2, sy + 2 + i * renderer.getHeight() + renderer.getBaseline());
        }
    }
}
