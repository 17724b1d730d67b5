/*
 * Starts the MIDlet and waits for the start cover's slide to reach IDLE. The first test checks
 * that the slide ends on the clock's row, then paints the screen and looks for black and white
 * pixels where the time is drawn. The second test shows that a LEFT key press ends the slide early
 * at the same row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start cover slides away and the clock then shows the time in the soft key bar. */
public class ClockTest extends BrowserTest
{
    @Test
    public void theSlideEndsOnTheClocksRowWhereTheTimeIsDrawn() throws Exception
    {
        start();
        assertTrue(ClockState.isActive());
        await("the start slide", () -> ClockState.current == ClockState.IDLE);
        assertEquals(ClockState.clockY, ClockState.slideY);
        javax.microedition.lcdui.Image screen = paint();
        int black = 0, white = 0;
        int textWidth = ClockState.smallFont.stringWidth("00:00");
        // The box runs from one pixel left of clockX to the right edge of "00:00", and from three
        // pixels below clockY to the font height plus five, so it covers the digits and their
        // outline.
        for (int x = ClockState.clockX - 1; x <= ClockState.clockX + textWidth; x++)
        {
            for (int y = ClockState.clockY + 3; y < ClockState.clockY + 5 + ClockState.smallFont.getHeight(); y++)
            {
                int rgb = pixel(screen, x, y);
                black += (rgb == 0) ? 1 : 0;
                white += (rgb == 0xFFFFFF) ? 1 : 0;
            }
        }
        // Only exact 0x000000 and 0xFFFFFF pixels are counted, so blended edge pixels count as
        // neither.
        assertTrue("the time in black on its white outline", black > 10 && white > 10);
    }

    @Test
    public void aKeyStopsTheSlideAtOnce() throws Exception
    {
        start();
        press(LEFT);
        await("the end of the slide", () -> ClockState.current == ClockState.IDLE);
        assertTrue(ClockState.slideY == ClockState.clockY);
    }
}
