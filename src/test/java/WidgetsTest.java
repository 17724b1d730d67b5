/*
 * Runs the widget screens against the served widget list and checks them through GameView.current,
 * the Actor's mode, InstalledWidget's lists and the record store. openGallery starts the MIDlet,
 * waits for the start page to finish loading, presses * and waits for one pending widget from the
 * server, and openAllWidgets goes on from there with menu command 174 until three widgets are
 * listed. menu opens the options menu with the left soft key, moves to the wanted command and
 * confirms with the left soft key again.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The widget screens: the gallery (34), all widgets (35), the preview (36), from the stand-in. */
public class WidgetsTest extends BrowserTest
{
    private static final int STAR = '*';

    private Actor screen()
    {
        return (Actor) GameView.current;
    }

    private void openGallery() throws Exception
    {
        serve();
        start();
        await("the start page", () -> midlet.progress.values[THJava.focusIndex] == 100);
        press(STAR);
        await("the gallery from the server", () -> InstalledWidget.pendingCount == 1);
        assertEquals(34, screen().getMode());
    }

    /** Runs a command of the list's options menu, as the left soft key on its entry does. */
    private void menu(int command) throws Exception
    {
        press(LEFT_SOFT);
        assertNotNull(ClockState.menu);
        // Moves down until the highlighted entry carries the command, so the tests depend on the
        // commands in the menu and not on their positions.
        while (ClockState.menu.getCommand() != command)
        {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    private void openAllWidgets() throws Exception
    {
        openGallery();
        menu(174);
        await("all widgets", () -> InstalledWidget.widgetCount == 3);
        assertEquals(35, screen().getMode());
    }

    private int storedWidgets() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("installedwidget", false);
        // The store holds one record besides the widgets, hence the minus one. It opens without
        // creating, so the store must already exist.
        int count = store.getNumRecords() - 1;
        store.closeRecordStore();
        return count;
    }

    @Test
    public void theGalleryShowsTheAddedWidgetsAndKeepsThemInTheStore() throws Exception
    {
        openGallery();
        assertEquals("News", InstalledWidget.pendingWidgets[0].title);
        assertNotNull(InstalledWidget.pendingWidgets[0].icon);
        assertEquals(1, storedWidgets());
        paint();
    }

    @Test
    public void allWidgetsListTitlesSubtitlesAndIcons() throws Exception
    {
        openAllWidgets();
        assertEquals("Mail", InstalledWidget.widgets[2].title);
        assertTrue(InstalledWidget.widgets[0].selected);
        press(DOWN);
        assertEquals(1, screen().selectedIndex);
        javax.microedition.lcdui.Image shown = paint();
        assertNotNull(InstalledWidget.widgets[1].icon);
        // The second row has the selection's blue highlight.
        int row = InstalledWidget.widgets[0].height + 2;
        assertEquals(0x3B68CD, pixel(shown, 150, TrackStrip.height + row + row / 2));
    }

    @Test
    public void addingAWidgetPutsItInTheGalleryAfterTheStoreIsReadAgain() throws Exception
    {
        openAllWidgets();
        press(DOWN);
        menu(175);
        await("the widget added", () -> InstalledWidget.widgets[1].selected);
        assertEquals(2, storedWidgets());
        // Back leaves all widgets for the gallery, which is read from the store.
        press(RIGHT_SOFT);
        assertEquals(34, screen().getMode());
        assertEquals(2, InstalledWidget.pendingCount);
        assertEquals("Weather", InstalledWidget.pendingWidgets[1].title);
    }

    @Test
    public void removingAWidgetTakesItOutOfTheGalleryAndTheStore() throws Exception
    {
        openGallery();
        menu(176);
        await("the widget removed", () -> InstalledWidget.pendingCount == 0);
        assertEquals(0, storedWidgets());
        // The empty gallery has nothing to open, and its keys still work after fire.
        press(FIRE, RIGHT_SOFT);
        assertNull(GameView.current);
    }

    @Test
    public void openingAWidgetLoadsItsPage() throws Exception
    {
        openGallery();
        press(FIRE);
        await("the widget's page", () -> "News".equals(THJava.tabs[THJava.focusIndex].getTitle()));
        assertEquals("http://widgets/news.page", THJava.tabs[THJava.focusIndex].getUrl());
    }

    @Test
    public void previewShowsOneWidgetAndBackReturnsToAllWidgets() throws Exception
    {
        openAllWidgets();
        press(DOWN, DOWN);
        menu(177);
        assertEquals(36, screen().getMode());
        paint();
        press(RIGHT_SOFT);
        assertEquals(35, screen().getMode());
        assertEquals(3, InstalledWidget.widgetCount);
    }

    @Test
    public void aFullStoreShowsItsMessage() throws Exception
    {
        // Reports 8 bytes free in every store, so writing the widget list fails and the message
        // for string 57 is shown instead.
        recordStores = new org.microemu.util.MemoryRecordStoreManager()
        {
            public int getSizeAvailable(org.microemu.util.RecordStoreImpl store)
            {
                return 8;
            }
        };
        serve();
        start();
        press(STAR);
        await("the message box", () -> THJava.overlay != null);
        assertEquals(StringTable.get(57), ((MessageBox) THJava.overlay).text);
        assertEquals(0, storedWidgets());
        paint();
    }
}
