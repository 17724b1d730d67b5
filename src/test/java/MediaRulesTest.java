/*
 * Unit checks on VideoPlayerItem: how setSource turns a server reply into a MediaLoader's status
 * and address for each mode, when the item counts as overlapping the view, how release treats a
 * player without video, and how number keys change the volume. The private fields loader, player
 * and volume are read and written by reflection through field and set. Each item gets its own
 * MediaLoader before setSource runs.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

/** The rules media items rest on: the source replies, the overlap test and the volume steps. */
public class MediaRulesTest extends BrowserTest
{
    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private VideoPlayerItem item(int y, int height) throws Exception
    {
        start();
        VideoPlayerItem item = new VideoPlayerItem(2, y, 168, height, "clip.3gp", THJava.tabs[THJava.focusIndex].first);
        set(item, "loader", new MediaLoader(item));
        return item;
    }

    private MediaLoader source(VideoPlayerItem item, int mode, String reply) throws Exception
    {
        // The mode is written before setSource, whose reading of the reply differs by mode, as the
        // assertions below show.
        item.mode = (byte) mode;
        item.setSource(reply);
        return (MediaLoader) field(item, "loader");
    }

    @Test
    public void setSourceReadsAStatusWordAnRtspLinkOrTheStreamedForm() throws Exception
    {
        VideoPlayerItem item = item(40, 100);
        assertEquals("ready", source(item, 0, "READY").status);
        // In mode 0 an rtsp link becomes a lower-cased http address with video put before the
        // path, and the status becomes finished.
        MediaLoader loader = source(item, 0, "rtsp://Host.example/clips/A.3gp");
        assertEquals("http://host.example/video/clips/a.3gp", loader.videoUrl);
        assertEquals("finished", loader.status);
        // The piped form splits as |address|status|ready list|, and the last part is kept whole
        // with its trailing comma.
        loader = source(item, 1, "|http://h:8124/media/a.3gp|started|7,9,");
        assertEquals("http://h:8124/media/a.3gp", loader.videoUrl);
        assertEquals("started", loader.status);
        assertEquals("7,9,", loader.readyList);
        // Streaming goes to the media port 554 of the same host.
        assertEquals("http://h:554/a.3gp", source(item, 2, "|http://h/a.3gp|finished|").videoUrl);
    }

    @Test
    public void onlyAnItemPartlyOnTheScreenOverlaps() throws Exception
    {
        VideoPlayerItem item = item(40, 100);
        assertFalse(item.isOverlapping());
        // The item spans y 40 to 140: scrolled by 90 it is partly above the view and overlaps,
        // scrolled by 400 it is entirely out of view and does not.
        GameView.verticalScrollBar.setValue(90);
        assertTrue(item.isOverlapping());
        GameView.verticalScrollBar.setValue(400);
        assertFalse(item.isOverlapping());
    }

    @Test
    public void releaseClosesAPlayerThatOffersNoVideo() throws Exception
    {
        VideoPlayerItem item = item(40, 100);
        // 16000 zero bytes typed audio/mp3 give a prefetched player with no video, the case
        // release is expected to close.
        Player player = Manager.createPlayer(new java.io.ByteArrayInputStream(new byte[16000]), "audio/mp3");
        player.prefetch();
        set(item, "player", player);
        MediaFeeder feeder = item.feeder = new MediaFeeder(item);
        // running is set by hand so the assertion shows that release clears it.
        feeder.running = true;
        item.release();
        assertEquals(Player.CLOSED, player.getState());
        assertFalse(feeder.running);
    }

    @Test
    public void aNarrowVolumeBarDoublesTheStepAndKeysStayWithinRange() throws Exception
    {
        VideoPlayerItem item = item(40, 100);
        // The 30-pixel-wide overlay is painted once so its layout exists before keys are sent.
        item.overlayRect = new ClipRect(40, 120, 30, 16);
        item.paint();
        Player player = Manager.createPlayer(new java.io.ByteArrayInputStream(new byte[200000]), "video/3gpp");
        player.start();
        set(item, "player", player);
        // One press of 1 gives 70, two more stop at 100 instead of passing it, and handleKey
        // returns false for 5.
        assertTrue(item.handleKey('1'));
        assertEquals(70, field(item, "volume"));
        item.handleKey('1');
        item.handleKey('1');
        assertEquals(100, field(item, "volume"));
        assertFalse(item.handleKey('5'));
        player.close();
    }
}
