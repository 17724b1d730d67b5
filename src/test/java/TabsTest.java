import static org.junit.Assert.*;

import org.junit.Test;

/** The tab strip and the `#` chords: opening, closing, switching and reordering tabs. */
public class TabsTest extends BrowserTest
{
    private void startIdle() throws Exception
    {
        start();
        await("the start slide", () -> ClockState.current == ClockState.IDLE);
    }

    @Test
    public void theStripsButtonsOpenAndCloseTabs() throws Exception
    {
        startIdle();
        paint();
        // UP moves to the strip, RIGHT moves to the new-tab button (with one tab), and FIRE opens
        // a tab.
        press(UP, RIGHT, FIRE);
        assertEquals(2, THJava.visibleCount);
        int second = THJava.focusIndex;
        // This checks that the tab links stay consistent around the new tab.
        assertEquals(second, Grid.retreat(Grid.previous(second)));
        // Back on the page and up again, the pointer is on the shown tab; right of it is its x.
        paint();
        press(DOWN, UP, RIGHT, FIRE);
        assertEquals(1, THJava.visibleCount);
        // The closed tab's entry in THJava.tabs is cleared.
        assertNull(THJava.tabs[second]);
    }

    @Test
    public void poundChordsOpenSwitchAndCloseTabs() throws Exception
    {
        startIdle();
        int first = THJava.focusIndex;
        press(POUND, UP);
        assertEquals(2, THJava.visibleCount);
        int second = THJava.focusIndex;
        assertNotEquals(first, second);
        // # LEFT and # RIGHT switch focus. # DOWN closes the focused tab and focus returns to the
        // first.
        press(POUND, LEFT);
        assertEquals(first, THJava.focusIndex);
        press(POUND, RIGHT);
        assertEquals(second, THJava.focusIndex);
        press(POUND, DOWN);
        assertEquals(1, THJava.visibleCount);
        assertEquals(first, THJava.focusIndex);
    }

    @Test
    public void aChordIsDroppedAfterFiveSeconds() throws Exception
    {
        startIdle();
        press(POUND);
        // Backdating the # by 5001 ms, one past five seconds, drops the chord. The UP alone then
        // opens nothing, and lastPressTime is reset to 0.
        TimerAction.lastPressTime -= 5001;
        press(UP);
        assertEquals(1, THJava.visibleCount);
        assertEquals(0, TimerAction.lastPressTime);
    }

    @Test
    public void eachTabHasASlotWithItsLabel() throws Exception
    {
        startIdle();
        press(POUND, UP, POUND, UP);
        Grid.captions[THJava.focusIndex] = "Third";
        javax.microedition.lcdui.Image screen = paint();
        // Three tabs fill the strip: two narrow slots in the unfocused colour, the wide focused
        // one in its own.
        int quarter = midlet.getCanvas().width / 4;
        assertEquals(0x0B72A3, pixel(screen, quarter / 2, 1));
        assertEquals(0x0B72A3, pixel(screen, quarter + quarter / 2, 1));
        boolean labelDrawn = false;
        for (int x = 2 * quarter; x < 4 * quarter; x++)
        {
            for (int y = 0; y < TrackStrip.height; y++)
            {
                // Any white pixel in the focused slot counts as drawn label text.
                labelDrawn |= pixel(screen, x, y) == 0xFFFFFF;
            }
        }
        assertNotEquals(0x0B72A3, pixel(screen, 3 * quarter, 1));
        assertTrue(labelDrawn);
        // An empty caption gives the default label, as if it were the caption.
        Grid.captions[THJava.focusIndex] = StringTable.get(58);
        screen = paint();
        Grid.captions[THJava.focusIndex] = "";
        javax.microedition.lcdui.Image empty = paint();
        for (int x = 0; x < 4 * quarter; x++)
        {
            for (int y = 0; y < TrackStrip.height; y++)
            {
                assertEquals(pixel(screen, x, y), pixel(empty, x, y));
            }
        }
    }

    @Test
    public void tappingASlotSwapsOrMovesTheShownTab() throws Exception
    {
        startIdle();
        press(POUND, UP, POUND, UP);
        // After two # UP chords, c is focused, a is two steps before it and b follows a.
        int a = Grid.previous(Grid.previous(THJava.focusIndex));
        int b = Grid.retreat(a);
        int c = THJava.focusIndex;
        paint();
        int quarter = midlet.getCanvas().width / 4;
        // The shown tab (c, on the right) trades places with the first one.
        tap(quarter / 2, TrackStrip.height / 2);
        // -1 means no previous tab, so c is now first, followed by b, then a.
        assertEquals(-1, Grid.previous(c));
        assertEquals(b, Grid.retreat(c));
        assertEquals(a, Grid.retreat(b));
        // Now shown on the left, it moves to the place of the last tab.
        paint();
        tap(3 * quarter + quarter / 2, TrackStrip.height / 2);
        // c has moved to the end, giving the order b, a, c.
        assertEquals(-1, Grid.previous(b));
        assertEquals(a, Grid.retreat(b));
        assertEquals(c, Grid.retreat(a));
    }
}
