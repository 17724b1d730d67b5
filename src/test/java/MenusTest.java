/*
 * Drives the main menu opened by the left soft key, on pages served by the test server. mainMenu
 * opens the menu, checks mode 19 and moves down to an entry before FIRE. Each test follows one
 * entry (server pages, bookmarks, preferences, profiles, stored addresses, a page's items link or
 * the debug-only information box) and checks the opened list's mode, its selection or the loaded
 * page's title.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The main menu (mode 19) and the lists it opens, with the stand-in serving their pages. */
public class MenusTest extends BrowserTest
{
    private Tab tab()
    {
        return THJava.tabs[THJava.focusIndex];
    }

    private Actor list()
    {
        // Casts whatever GameView.current holds, so call this only while a list is shown.
        return (Actor) GameView.current;
    }

    private void startOnHome() throws Exception
    {
        serve();
        start();
        awaitPage("Home");
    }

    private void awaitPage(String title) throws Exception
    {
        // A page counts as loaded once the focused tab has that title and its progress reads 100.
        await("page " + title, () -> title.equals(tab().getTitle()) && midlet.progress.values[THJava.focusIndex] == 100);
    }

    /** Opens the main menu and picks its entry. */
    private void mainMenu(int entry) throws Exception
    {
        press(LEFT_SOFT);
        assertEquals(19, list().getMode());
        for (int i = 0; i < entry; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void theLeftSoftKeyOpensTheMainMenuAndItsPagesComeFromTheServer() throws Exception
    {
        startOnHome();
        mainMenu(2);
        awaitPage("License agreement");
        mainMenu(3);
        awaitPage("FAQ");
        mainMenu(4);
        awaitPage("Support");
        // Without the debug build's information box, UP from the top wraps to the profiles.
        press(LEFT_SOFT, UP);
        assertEquals(6, list().selectedIndex);
        press(RIGHT_SOFT);
        assertNull(GameView.current);
    }

    @Test
    public void aServerBookmarkLoadsItsPageAndAPhoneOneIsRemoved() throws Exception
    {
        startOnHome();
        mainMenu(0);
        await("the bookmarks", () -> GameView.current != null);
        assertEquals(25, list().getMode());
        assertEquals(3, Store.bookmarks.size());
        // The soft key label follows the selection: UP wraps to the last bookmark, whose label
        // differs from entry 0's, and FIRE on it removes it.
        assertEquals(StringTable.get(170), ClockState.statusBar.labels[0]);
        press(UP);
        assertEquals(StringTable.get(171), ClockState.statusBar.labels[0]);
        press(FIRE);
        assertEquals(2, Store.bookmarks.size());
        mainMenu(0);
        await("the bookmarks", () -> GameView.current != null);
        // After the menu is reopened, DOWN, FIRE on entry 1 loads Page two.
        press(DOWN, FIRE);
        awaitPage("Page two");
    }

    @Test
    public void aSettingIsAnsweredInItsPreferencesList() throws Exception
    {
        startOnHome();
        mainMenu(1);
        assertEquals(148, list().getMode());
        // Entry 1 of list 148 opens list 30 at index 0; choosing index 1 there sets extendedZoom
        // and closes every list.
        press(DOWN, FIRE);
        assertEquals(30, list().getMode());
        assertEquals(0, list().selectedIndex);
        press(DOWN, FIRE);
        assertTrue(THJava.extendedZoom);
        assertNull(GameView.current);
    }

    @Test
    public void aProfileIsChosenFromTheProfiles() throws Exception
    {
        // The Profiles property names the profiles, and the first one is current after start.
        properties.put("Profiles", "Default,Guest");
        startOnHome();
        assertEquals("Default", Fonts.profile.name);
        mainMenu(6);
        press(DOWN, FIRE);
        assertEquals("Guest", Fonts.profile.name);
    }

    @Test
    public void aStoredAddressOpensAgain() throws Exception
    {
        startOnHome();
        THJava.sendCommand(THJava.focusIndex, Util.encodeUrl("http://home/two.page"));
        awaitPage("Page two");
        mainMenu(5);
        await("the address editor", () -> display.getCurrent() instanceof TextBox);
        // A screen command with priority 3 is sent to the display as if chosen in the address
        // editor, which then shows the stored addresses in mode 24.
        display.commandAction(new Command("", Command.SCREEN, 3), display.getCurrent());
        await("the stored addresses", () -> GameView.current != null);
        assertEquals(24, list().getMode());
        press(DOWN, FIRE);
        awaitPage("Home");
    }

    @Test
    public void anItemsLinkListsTheServersItemsAndOneOpens() throws Exception
    {
        startOnHome();
        THJava.sendCommand(THJava.focusIndex, Util.encodeUrl("http://home/two.page"));
        awaitPage("Page two");
        // Three DOWN presses reach the items link on Page two; its list holds the server's two
        // items, and the second leads back to Page two.
        press(DOWN, DOWN, DOWN, FIRE);
        await("the items", () -> GameView.current != null);
        assertEquals(27, list().getMode());
        assertEquals(2, Store.items.size());
        press(DOWN, FIRE);
        awaitPage("Page two");
    }

    @Test
    public void theInformationBoxIsOnlyInDebugBuilds() throws Exception
    {
        // The Debug property adds entry 7, whose MessageBox text names the current profile; paint
        // then draws it once.
        properties.put("Debug", "true");
        startOnHome();
        mainMenu(7);
        assertTrue(THJava.overlay instanceof MessageBox);
        assertTrue(((MessageBox) THJava.overlay).text.contains("Default"));
        paint();
    }
}
