/*
 * Builds pages from text lines straight into the focused tab through Worker.build, then checks how
 * Screen boxes nest by depth and how the tab's CacheEntry list is searched, cleared and trimmed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules pages rest on: the screen tree by depth and the tab's image cache. */
public class PageRulesTest extends BrowserTest
{
    private Tab buildPage(String text) throws Exception
    {
        start();
        Tab tab = THJava.tabs[THJava.focusIndex];
        // The page text is stored as UTF-8 bytes on the tab before build parses it.
        tab.data = text.getBytes("UTF-8");
        Worker.build(THJava.focusIndex);
        return tab;
    }

    @Test
    public void screensNestByDepth() throws Exception
    {
        // screen N opens a box at depth N under the nearest shallower box: a and c become children
        // 1 and 2 of the root after its text, and b's box sits inside a.
        Tab tab = buildPage("title T\ntext root\nscreen 1\ntext a\nscreen 2\ntext b\nscreen 1\ntext c\n");
        Screen root = tab.first;
        assertEquals(0, root.depth);
        Screen a = (Screen) root.children.elementAt(1);
        Screen inner = (Screen) a.children.elementAt(1);
        Screen c = (Screen) root.children.elementAt(2);
        assertEquals(2, inner.depth);
        assertSame(a, inner.getParent());
        assertSame(root, c.getParent());
        assertSame(c, tab.last);
        // findNode(1) returns the root rather than a, and findNode(2) returns the last box, so it
        // is not a lookup by depth; 0 finds nothing.
        assertSame(root, tab.findNode(1));
        assertSame(c, tab.findNode(2));
        assertNull(tab.findNode(0));
        // Nested boxes grow round their content.
        root.layout(false);
        assertTrue(a.getHeight() > inner.getHeight());
    }

    @Test
    public void findEntryStopsAtTheFirstEntryWithoutAnId() throws Exception
    {
        Tab tab = buildPage("title T\n");
        // The entry with id 0 ends the search: 3, added before it, is found; 5, added after it, is
        // not; and 0 itself is never matched.
        tab.addEntry(new CacheEntry(3, new byte[1]));
        tab.addEntry(new CacheEntry(0, new byte[1]));
        tab.addEntry(new CacheEntry(5, new byte[1]));
        assertNotNull(tab.findEntry(3));
        assertNull(tab.findEntry(5));
        assertNull(tab.findEntry(0));
    }

    @Test
    public void trimMemoryDropsEntriesFromTheEndAndClearCacheKeepsDecodedOnes() throws Exception
    {
        Tab tab = buildPage("title T\n");
        CacheEntry first = new CacheEntry(1, new byte[1]);
        first.image = javax.microedition.lcdui.Image.createImage(1, 1);
        CacheEntry second = new CacheEntry(2, new byte[1]);
        tab.addEntry(first);
        tab.addEntry(second);
        // After clearCache the decoded entry has lost its bytes while the undecoded one keeps
        // them.
        tab.clearCache();
        assertNull(first.data);
        assertNotNull(second.data);
        // trimMemory(0) removes nothing; with Integer.MAX_VALUE entry 1 is gone and second's data
        // is freed.
        tab.trimMemory(0);
        assertNotNull(tab.findEntry(2));
        tab.trimMemory(Integer.MAX_VALUE);
        assertNull(tab.findEntry(1));
        assertNull(second.data);
    }
}
