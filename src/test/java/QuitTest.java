import static org.junit.Assert.*;

import org.junit.Test;

/** Exit: the right soft key offers it, and choosing it ends the program. */
public class QuitTest extends BrowserTest
{
    @Test
    public void exitFromTheQuitListEndsTheMidlet() throws Exception
    {
        start();
        press(RIGHT_SOFT);
        assertEquals(23, GameView.current.getMode());
        // A stored item added just before exit shows that exit empties Store.items.
        Store.items.addElement(new Bookmark());
        press(FIRE);
        assertTrue(THJava.exitRequested);
        // The MIDlet context goes null only once the MIDlet has been destroyed.
        await("the end of the MIDlet", () -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
        assertTrue(Store.items.isEmpty());
    }
}
