import static org.junit.Assert.*;

import org.junit.Test;

/** The tab strip's hit areas: where LEFT and RIGHT take the pointer, and what a touch finds. */
public class StripRulesTest extends BrowserTest
{
    private TrackStrip strip() throws Exception
    {
        start();
        await("the start slide", () -> ClockState.current == ClockState.IDLE);
        return midlet.getCanvas().strip;
    }

    private int centre(Widget area)
    {
        // The centre is used so a touch lands well inside the area rather than on its edge.
        return area.x + area.getWidth() / 2;
    }

    @Test
    public void withOneTabRightReachesTheNewTabButtonAndNothingIsLeft() throws Exception
    {
        TrackStrip strip = strip();
        paint();
        int width = midlet.getCanvas().width;
        // 5 and 1 are the MIDP game actions RIGHT and UP. From a third of the way across, RIGHT
        // reaches the 20-pixel new-tab button at the right edge.
        Widget area = strip.getHitArea(width / 3, 5);
        assertEquals(width - 20, area.x);
        assertEquals(20, area.getWidth());
        assertNull(strip.getHitArea(width / 3, 1));
        assertEquals(0, strip.getFocusRect().x);
    }

    @Test
    public void withTwoTabsTheShownOnesCloseButtonLiesBetweenItAndTheNewTabButton() throws Exception
    {
        TrackStrip strip = strip();
        press(POUND, UP);
        paint();
        int quarter = midlet.getCanvas().width / 4;
        // The shown tab is the wide second slot; its close button is at its right end.
        ClipRect shown = strip.getFocusRect();
        assertEquals(quarter, shown.x);
        // quarter + 10 lies inside the shown tab. RIGHT (5) from there reaches its close button,
        // and LEFT (2) reaches the first slot.
        Widget close = strip.getHitArea(quarter + 10, 5);
        assertEquals(shown.x + shown.getWidth(), close.x);
        Widget first = strip.getHitArea(quarter + 10, 2);
        assertEquals(0, first.x);
        assertEquals(quarter, first.getWidth());
        // A touch on the other tab's slot finds that slot; a touch on the button finds the button.
        midlet.getCanvas().pointerX = quarter / 2;
        // Only the first slot is a quarter wide, so the width identifies it.
        assertEquals(quarter, strip.getTouchedScroller().getWidth());
        midlet.getCanvas().pointerX = centre(close);
        midlet.getCanvas().pointerY = TrackStrip.height / 2;
        assertTrue(strip.getTouchedScroller() instanceof ScrollButton);
    }

    @Test
    public void withThreeTabsAPointPastTheLastSlotIsInIt() throws Exception
    {
        TrackStrip strip = strip();
        press(POUND, UP, POUND, UP);
        paint();
        int width = midlet.getCanvas().width;
        // LEFT from x = width and from x = width + 1 gives the same slot, so points past the end
        // count as inside the last slot.
        assertEquals(strip.getHitArea(width, 2).x, strip.getHitArea(width + 1, 2).x);
    }

    @Test
    public void theStripTakesTouchesOnItsEdgesButNotBelow() throws Exception
    {
        TrackStrip strip = strip();
        assertTrue(strip.isInside(0, 0));
        // The bottom-right corner (width, height) is inside, and one pixel below is not, so the
        // bounds are inclusive.
        assertTrue(strip.isInside(midlet.getCanvas().width, TrackStrip.height));
        assertFalse(strip.isInside(10, TrackStrip.height + 1));
        // Before the start slide ends the strip is not active and takes no keys.
        ClockState.current = ClockState.COVER;
        assertFalse(TrackStrip.isActive());
        assertFalse(strip.handleKey(FIRE));
    }
}
