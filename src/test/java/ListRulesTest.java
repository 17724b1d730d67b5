import static org.junit.Assert.*;

import org.junit.Test;

/** How lists (Actor) move their selection: key wrap, grid rows, taps and drags. */
public class ListRulesTest extends BrowserTest
{
    private Actor list(int count) throws Exception
    {
        start();
        String[] items = new String[count];
        for (int i = 0; i < count; i++)
        {
            items[i] = "Entry " + i;
        }
        Actor list = new Actor(items, "List", 0, 19, 0);
        list.showSecondaryMenu();
        return list;
    }

    @Test
    public void upAndDownWrapAtBothEnds() throws Exception
    {
        Actor list = list(4);
        // UP from entry 0 wraps to the last of the 4 entries, 3.
        press(UP);
        assertEquals(3, list.selectedIndex);
        press(DOWN);
        assertEquals(0, list.selectedIndex);
        // Each '8' steps down one, as DOWN does: 0 to 2.
        press('8', '8');
        assertEquals(2, list.selectedIndex);
    }

    @Test
    public void gridRowsMoveByColumnAndWrapIntoShortRows() throws Exception
    {
        start();
        InstalledWidget[] widgets = new InstalledWidget[7];
        for (int i = 0; i < 7; i++)
        {
            widgets[i] = new InstalledWidget();
            widgets[i].title = "W" + i;
        }
        // A third of the view width, less 20, sets a margin for three columns, as the asserts
        // expect. The 7 widgets form rows 0-2, 3-5 and a short row that holds only 6.
        InstalledWidget.margin = midlet.getCanvas().getViewWidth() / 3 - 20;
        Actor grid = new Actor(widgets, 7, 34, 0);
        grid.showMainMenu();
        press(DOWN);
        assertEquals(3, grid.selectedIndex);
        // From 3, two RIGHTs reach 5. DOWN into the short row lands on 6, its only entry, and a
        // further DOWN wraps to 0. From 1, UP wraps to the short row, so it also ends on 6.
        press(RIGHT, RIGHT, DOWN);
        assertEquals(6, grid.selectedIndex);
        press(DOWN);
        assertEquals(0, grid.selectedIndex);
        press(RIGHT, UP);
        assertEquals(6, grid.selectedIndex);
    }

    @Test
    public void aTapSelectsItsRowAndASecondTapActivatesIt() throws Exception
    {
        Actor list = list(5);
        int row = ClockState.smallFont.getHeight();
        // Rows are one small-font height tall, so y + 2 * row + 1 falls inside row 2.
        tap(20, list.y + 2 * row + 1);
        assertEquals(2, list.selectedIndex);
        assertSame(list, GameView.current);
        // The list's last pixel row selects the last entry, 4.
        tap(20, list.y + list.getHeight() - 1);
        assertEquals(4, list.selectedIndex);
        tap(20, list.y + 2 * row + 1);
        // A second tap on the selected row activates it and the list closes.
        tap(20, list.y + 2 * row + 1);
        assertNull(GameView.current);
    }

    /** A drag from y to toY; the press that follows ends it. */
    private void drag(int x, int y, int toY) throws Exception
    {
        display.pointerDragged(x, y);
        sync();
        display.pointerDragged(x, toY);
        sync();
        // The press at y 0 ends the drag.
        display.pointerPressed(x, 0);
        sync();
    }

    @Test
    public void draggingTheScrollBarMovesByItemsAndDraggingTheListByScreens() throws Exception
    {
        Actor list = list(40);
        paint();
        int x = list.x + list.getWidth() - 3;
        int track = list.bottom - list.y;
        int visible = (list.getHeight() - 2) / ClockState.smallFont.getHeight();
        // Dragging the thumb a quarter of the track moves a quarter of the 40 entries.
        drag(x, list.y + 3, list.y + 3 + track / 4);
        tap(20, list.y + 1);
        // With a track of 100, for example, the thumb moves 25 and 40 * 25 / 100 selects entry 10.
        // The multiply comes after the division, as the list must compute it.
        assertEquals(40 * (track / 4) / track, list.selectedIndex);
        // Dragging the list itself down by its height moves back by one screen of entries.
        drag(20, list.y + 2, list.bottom - 2);
        tap(20, list.y + 1);
        // This drag covers track - 4 pixels, from y + 2 to bottom - 2, so it moves back that share
        // of one screen of entries from 10, floored at 0.
        assertEquals(Math.max(0, 10 - visible * (track - 4) / track), list.selectedIndex);
        // A list that now fits the view (as the downloads list after Clear finished) takes a drag,
        // and keys after it.
        int selected = list.selectedIndex;
        // With only visible entries the list fits the view and has nothing to scroll.
        list.setItems(new String[visible]);
        drag(20, list.y + 2, list.bottom - 2);
        press(DOWN);
        assertEquals(selected + 1, list.selectedIndex);
    }
}
