/*
 * Feeds hand-built byte blocks to InstalledWidget.readWidgets and checks the widget lists, the
 * record store that keeps the pending list, and the heights from measure. The helpers chain:
 * number writes a variable-length number, bytes writes raw bytes, text writes a field byte, a
 * length and the characters, and read hands the block over and empties it for the next one. The
 * blocks here start with a token byte, a margin and a version, then entries that each open with
 * byte 0 and an id and carry field 2 as the title, and 0xFF ends them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules of the widget block (InstalledWidget.readWidgets), its layouts and its store. */
public class WidgetRulesTest extends BrowserTest
{
    /**
     * Collects one block at a time; read resets it, so each test can build several blocks in a
     * row.
     */
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();

    /** A number as readWidgets reads it: 7 bits a byte, the last byte marked by its high bit. */
    private WidgetRulesTest number(int value)
    {
        // Starts at the highest 7-bit group an int can have and skips leading zero groups. For 133
        // the shift stops at 7, writing 1 and then 5 | 0x80 = 0x85, while 16 skips every group and
        // is the single byte 0x90.
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0)
        {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7)
        {
            block.write((value >> shift) & 0x7F);
        }
        // The last group is always written, so 0 still takes one byte, 0x80.
        block.write((value & 0x7F) | 0x80);
        return this;
    }

    private WidgetRulesTest bytes(int... values)
    {
        for (int v : values)
        {
            block.write(v);
        }
        return this;
    }

    private WidgetRulesTest text(int field, String text)
    {
        bytes(field).number(text.length());
        block.write(text.getBytes(), 0, text.length());
        return this;
    }

    private void read()
    {
        // Resets the buffer afterwards, so a block that aborts partway still leaves the next block
        // starting empty.
        InstalledWidget.readWidgets(new DataReader(block.toByteArray()));
        block.reset();
    }

    private int storedRecords() throws Exception
    {
        try
        {
            // Opens without creating, so a store that was never written counts as zero records.
            RecordStore store = RecordStore.openRecordStore("installedwidget", false);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        }
        catch (javax.microedition.rms.RecordStoreNotFoundException e)
        {
            return 0;
        }
    }

    @Test
    public void tokensZeroAndOneFillTheirListsAndOnlyThePendingListIsStored() throws Exception
    {
        start();
        // The id 133 takes two bytes, which tests the multi-byte form of number.
        bytes(0).number(16).number(2).bytes(0).number(133).text(2, "A").bytes(0).number(7).text(2, "B").text(5, "sub").bytes(0xFF);
        read();
        assertEquals(2, InstalledWidget.widgetCount);
        assertEquals(16, InstalledWidget.margin);
        assertEquals("B", InstalledWidget.widgets[1].title);
        // A block with token 0 leaves the store untouched, while the token 1 block below writes
        // it.
        assertEquals(0, storedRecords());
        // The same id twice is one widget: the second one's fields go nowhere.
        bytes(1).number(16).number(2).bytes(0).number(9).text(2, "C").bytes(0).number(9).text(2, "D").bytes(0xFF);
        read();
        assertEquals(1, InstalledWidget.pendingCount);
        assertEquals("C", InstalledWidget.pendingWidgets[0].title);
        // One pending widget gives two records, since the store holds one record besides the
        // widgets.
        assertEquals(2, storedRecords());
        assertEquals(2, InstalledWidget.widgetCount);
    }

    @Test
    public void theWidgetExistsMarkCoversTheOneIdAfterIt() throws Exception
    {
        start();
        // The bytes 6, 0 and the id 1 between the two entries give no extra widget, so exactly A
        // and B are counted.
        bytes(0).number(16).number(2).bytes(0).number(1).text(2, "A").bytes(6, 0).number(1).bytes(0).number(2).text(2, "B").bytes(0xFF);
        read();
        assertEquals(2, InstalledWidget.widgetCount);
        assertEquals("A", InstalledWidget.widgets[0].title);
        assertEquals("B", InstalledWidget.widgets[1].title);
    }

    @Test
    public void theStoreKeepsEveryPendingWidgetAndItsLatestRecord() throws Exception
    {
        start();
        // A widget without a title is stored as well, and the ones after it too.
        bytes(1).number(16).number(2).bytes(0).number(5).text(2, "P").bytes(0).number(6).bytes(0).number(7).text(2, "Q").bytes(0xFF);
        read();
        // Three pending widgets give four records, one more than their count.
        assertEquals(4, storedRecords());
        // Selecting a stored widget appends its record; read again, that record is the one kept.
        bytes(0).number(16).number(2).bytes(0).number(5).text(2, "P").bytes(0xFF);
        read();
        // Token 3 with id 5 selects P; field 4 carries 1 here and 0 in the deselect block further
        // down.
        bytes(3, 0).number(5).bytes(4).number(1).bytes(0xFF);
        read();
        // Reloads the pending list from the store, so the checks below see what was stored and not
        // what is in memory.
        InstalledWidget.refresh(1, false, null);
        assertEquals(3, InstalledWidget.pendingCount);
        for (int i = 0; i < 3; i++)
        {
            assertEquals("P".equals(InstalledWidget.pendingWidgets[i].title), InstalledWidget.pendingWidgets[i].selected);
        }
    }

    @Test
    public void aLengthPastTheEndAbortsTheReadAndDropsThatWidget() throws Exception
    {
        start();
        // The second entry declares a 50-byte field with only two bytes left, so the read stops
        // and only the first widget remains.
        bytes(0).number(16).number(2).bytes(0).number(1).text(2, "ok").bytes(0).number(2).bytes(2).number(50).bytes(65, 66);
        read();
        assertEquals(1, InstalledWidget.widgetCount);
        assertEquals("ok", InstalledWidget.widgets[0].title);
    }

    @Test
    public void tokensThreeAndFourSelectAndDeselect() throws Exception
    {
        start();
        bytes(1).number(16).number(2).bytes(0).number(5).text(2, "P").bytes(0xFF);
        read();
        bytes(0).number(16).number(2).bytes(0).number(4).text(2, "W").bytes(0).number(5).text(2, "P").bytes(0xFF);
        read();
        bytes(3, 0).number(4).bytes(4).number(1).bytes(0xFF);
        read();
        assertTrue(InstalledWidget.widgets[0].selected);
        assertEquals(3, storedRecords());
        // Deselecting reads the pending list from the store, takes the widget out and rewrites it.
        InstalledWidget.pendingWidgets = null;
        InstalledWidget.pendingCount = 0;
        bytes(4, 0).number(4).bytes(4).number(0).bytes(0xFF);
        read();
        assertFalse(InstalledWidget.widgets[0].selected);
        assertEquals(2, storedRecords());
        // After the rewrite the pending list is not kept in memory.
        assertNull(InstalledWidget.pendingWidgets);
    }

    @Test
    public void anOlderStoreVersionIsDeletedWhenRead() throws Exception
    {
        start();
        RecordStore store = RecordStore.openRecordStore("installedwidget", true);
        // A single record holding 1 stands for a store written by an older version than the
        // version 2 the blocks here carry.
        store.addRecord("1".getBytes(), 0, 1);
        store.closeRecordStore();
        InstalledWidget.refresh(1, false, null);
        assertEquals(0, InstalledWidget.pendingCount);
        assertEquals(0, storedRecords());
        GameView.current = null;
        // A list of a newer version than the store's also clears it, and asks for the pending list.
        bytes(1).number(16).number(2).bytes(0).number(5).text(2, "P").bytes(0xFF);
        read();
        assertEquals(2, storedRecords());
        GameView.current = null;
        // The version here is 3, newer than the stored 2, and this block has no entries.
        bytes(0).number(16).number(3).bytes(0xFF);
        read();
        assertEquals(0, storedRecords());
    }

    @Test
    public void measureLaysOutTheFourLayouts() throws Exception
    {
        start();
        bytes(0).number(20).number(2).bytes(0).number(1).text(2, "A long widget title").text(5, "and a subtitle that wraps").bytes(0xFF);
        read();
        InstalledWidget w = InstalledWidget.widgets[0];
        int line = Fonts.textFont.getHeight();
        // With margin 20, layout 3 gives a fixed 20 + 26 = 46, whatever the title or subtitle.
        w.measure(170, (byte) 3, 34);
        assertEquals(20 + 26, w.height);
        w.measure(170, (byte) 2, 34);
        int wide = w.height;
        w.measure(170, (byte) 0, 34);
        assertTrue(w.height > wide);
        // Layout 0 grows by whole text lines over 46, so the excess divides evenly by the font
        // height.
        assertEquals(0, (w.height - 46) % line);
        w.measure(170, (byte) 1, 35);
        // Layout 1 adds the part of three text lines that exceeds the margin, and 0 when three
        // lines fit within 20.
        assertEquals(20 + 26 + Math.max(0, 3 * line - 20), w.height);
        assertEquals(170, w.width);
    }
}
