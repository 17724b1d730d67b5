import javax.microedition.lcdui.Font;

/**
 * The clock and the bars around the page: the start cover slides down over the clock's row, and
 * from then on the state is IDLE and the clock shows the time in the soft key bar.
 */
final class ClockState
{
    static final int IDLE = 0;
    static final int COVER = 1;
    /**
     * Starts as COVER, so the start cover is drawn until it has slid away.
     */
    static int current = COVER;

    /** The height of the screen above the soft key bar. */
    static int height;
    /** The height of the soft key bar. */
    static int footer;
    /**
     * The top of the cover; GameView fills from here down to the bottom of the display.
     */
    static int slideY;
    static int clockX;
    static int clockY;

    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font menuFont = smallFont;
    static StatusBar statusBar = new StatusBar();
    static Menu menu;

    static void setMenu(Menu m)
    {
        menu = m;
        // Repaints, so a menu shown or removed appears at once.
        THJava.updateScreen();
    }

    /** True while the cover has not slid away. */
    static boolean isActive()
    {
        return current != IDLE;
    }
}
