/*
 * Starts the MIDlet and checks that its canvas is current with one visible tab holding the focus
 * and a strip, then waits for the start slide to reach IDLE before comparing clockY with slideY.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends BrowserTest
{
    @Test
    public void startShowsTheCanvasWithTheFirstTabAndTheStrip() throws Exception
    {
        start();
        assertSame(midlet.getCanvas(), display.getCurrent());
        assertEquals(1, THJava.visibleCount);
        assertNotNull(THJava.tabs[THJava.focusIndex]);
        assertNotNull(midlet.getCanvas().strip);
        await("the start slide", () -> ClockState.current == ClockState.IDLE);
        assertEquals(ClockState.clockY, ClockState.slideY);
    }
}
