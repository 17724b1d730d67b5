/*
 * Drives the browser in a headless phone against a local PageServer and checks what a user would
 * see: the start page and its image, link and select focus, the address editor, scrolling, zoom
 * and the pound shortcuts. Each test starts with startOnHome, which waits until the Home page has
 * loaded and the clock state is idle, so later key presses meet a settled screen. The tests read
 * the focused tab's state and painted pixels, and wait by polling with await rather than by fixed
 * sleeps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Pages from the server stand-in: loading, following links, select boxes, scrolling, zoom. */
public class BrowseTest extends BrowserTest
{
    private Tab tab()
    {
        return THJava.tabs[THJava.focusIndex];
    }

    /**
     * serve must come before start, because start's application properties read the Server and
     * Start-Page entries that serve puts in the map.
     */
    private void startOnHome() throws Exception
    {
        serve();
        start();
        awaitPage("Home");
        await("the end of the slide", () -> ClockState.current == ClockState.IDLE);
    }

    private void awaitPage(String title) throws Exception
    {
        // The title alone is not enough, since the test thread polls while the screen's thread is
        // still inside the reply's dispatch; progress reaches 100 only after build has finished
        // with the page.
        await("page " + title, () -> title.equals(tab().getTitle()) && midlet.progress.values[THJava.focusIndex] == 100);
    }

    private void open(String url) throws Exception
    {
        // The reply comes back on the tab's reader thread, so each caller follows this with
        // awaitPage.
        THJava.sendCommand(THJava.focusIndex, Util.encodeUrl(url));
    }

    @Test
    public void theStartPageArrivesWithItsImageAndIsDrawn() throws Exception
    {
        startOnHome();
        assertEquals("Home", Grid.captions[THJava.focusIndex]);
        assertEquals("http://home/index.html", tab().getUrl());
        // The start page's image, id 1, is in the tab's cache once its IM reply has been
        // dispatched.
        assertNotNull(tab().findEntry(1));
        javax.microedition.lcdui.Image screen = paint();
        // The entry's image is checked only after paint has drawn the page.
        assertNotNull(tab().findEntry(1).image);
        assertEquals(0xFFFFFF, pixel(screen, midlet.getCanvas().width - 10, ClockState.height - 10));
    }

    @Test
    public void fireFollowsTheFocusedLink() throws Exception
    {
        startOnHome();
        press(DOWN);
        assertTrue(GameView.focused instanceof Link);
        press(FIRE);
        awaitPage("Page two");
        assertEquals("http://home/two.page", tab().getUrl());
    }

    @Test
    public void goToOpensTheTypedAddress() throws Exception
    {
        startOnHome();
        // The sixth entry of the left soft key's menu is expected to open the address editor.
        press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        await("the address editor", () -> display.getCurrent() instanceof TextBox);
        TextBox editor = (TextBox) display.getCurrent();
        editor.setString("http://home/two.page");
        // Confirming the editor with OK sends the typed address and gives the display back to the
        // canvas.
        display.commandAction(new Command("OK", Command.OK, 1), editor);
        awaitPage("Page two");
        assertSame(midlet.getCanvas(), display.getCurrent());
    }

    @Test
    public void choosingInASelectBoxSendsTheChoiceAndShowsIt() throws Exception
    {
        startOnHome();
        // The second focusable item of Home is its select box.
        press(DOWN, DOWN);
        Page select = (Page) GameView.focused;
        press(FIRE);
        assertTrue(GameView.current instanceof Actor);
        // Two DOWNs then FIRE in the list pick option index 2, counting from 0; closing the list
        // clears GameView.current.
        press(DOWN, DOWN, FIRE);
        assertNull(GameView.current);
        assertEquals(2, select.selected);
        // The server kept the choice: the page comes back with it.
        open("http://home/index.html");
        awaitPage("Home");
        await("the recorded choice", () -> {
            for (Object w : tab().first.children)
            {
                if (w instanceof Page)
                {
                    return ((Page) w).selected == 2;
                }
            }
            return false;
        });
    }

    private void hold(int key, long millis) throws Exception
    {
        // The key stays down for the whole sleep, so the canvas's key repeat scrolls more than one
        // step.
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        sync();
    }

    /** Opens the long page and holds DOWN on it; gives the scroll reached. */
    private int scrollTheLongPage() throws Exception
    {
        startOnHome();
        open("http://home/long.page");
        awaitPage("Long page");
        hold(DOWN, 400);
        return GameView.verticalScrollBar.getValue();
    }

    @Test
    public void holdingDownScrollsALongPage() throws Exception
    {
        int scrolled = scrollTheLongPage();
        assertTrue(scrolled > 20);
        // The content must be taller than the view, or there would be nothing to scroll.
        assertTrue(tab().first.contentBottom - tab().first.y > tab().viewHeight);
        hold(UP, 200);
        assertTrue(GameView.verticalScrollBar.getValue() < scrolled);
    }

    @Test
    public void aNewAddressIsShownFromItsTop() throws Exception
    {
        assertTrue(scrollTheLongPage() > 0);
        // The bar's row is read before the new page replaces the long one.
        int barY = GameView.verticalScrollBar.y + 1;
        open("http://home/two.page");
        awaitPage("Page two");
        Widget first = (Widget) tab().first.children.elementAt(0);
        // The scroll was reset to 0 for the new address, so the first item's screen y is not above
        // the page's top.
        assertTrue(first.y - tab().first.getScrollY() >= tab().first.y);
        // Page two fits the test's screen: the long page's scroll bar is not left drawn.
        assertEquals(0xFFFFFF, pixel(paint(), midlet.getCanvas().screenWidth - 2, barY));
    }

    @Test
    public void poundTwoAndEightZoomThePage() throws Exception
    {
        startOnHome();
        int height = tab().first.contentBottom;
        // Text size follows Fonts.get((zoom + 1) / 2, zoom % 2 == 0): level 4 gives 2 and true,
        // level 2 gives 1 and true, so the content bottom grows and shrinks.
        press(POUND, '2');
        assertEquals(4, Config.zoomLevel);
        assertTrue(tab().first.contentBottom > height);
        press(POUND, '8', POUND, '8');
        assertEquals(2, Config.zoomLevel);
        assertTrue(tab().first.contentBottom < height);
    }

    @Test
    public void poundShortcutsToggleTheStripReloadAndGoHome() throws Exception
    {
        startOnHome();
        int top = tab().first.y;
        press(POUND, POUND);
        assertEquals(0, midlet.getCanvas().stripMode);
        assertTrue(tab().first.y < top);
        open("http://home/two.page");
        awaitPage("Page two");
        // The changed title makes the next awaitPage pass only after the reload has brought the
        // title back.
        tab().setTitle("changed");
        press(POUND, '5');
        awaitPage("Page two");
        press(POUND, '3');
        awaitPage("Home");
    }

    @Test
    public void poundUpOpensTheFocusedLinkWhenNoTabIsFree() throws Exception
    {
        startOnHome();
        press(POUND, UP, POUND, UP);
        awaitPage("Home");
        // Bit 1 set in the focused tab's Grid flags; pound-up on the focused link must then still
        // load Page two, and the count of visible tabs is 3.
        Grid.flags[THJava.focusIndex] |= 1;
        press(DOWN);
        press(POUND, UP);
        assertEquals(3, THJava.visibleCount);
        awaitPage("Page two");
    }
}
