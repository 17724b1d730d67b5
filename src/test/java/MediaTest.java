/*
 * End-to-end media tests. Each opens a served page, finds its two VideoPlayerItem widgets, focuses
 * one and presses FIRE, then waits on the item's last player event, Sessions.activeVideos or
 * statusText. The tests cover start and natural end, stop on a second FIRE, the stream preference,
 * volume keys, muting when scrolled partly out of view, and one active item per tab. The last test
 * captures System.out to find the server's log of the media size an image's menu asks for.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Media items of a page, played through the stand-in server and media device. */
public class MediaTest extends BrowserTest
{
    /**
     * Filled by openMediaPage in page order: the first media item found becomes video and any
     * later one becomes audio.
     */
    private VideoPlayerItem video;
    private VideoPlayerItem audio;

    private void openMediaPage() throws Exception
    {
        serve();
        start();
        await("the start page", () -> midlet.progress.values[THJava.focusIndex] == 100);
        THJava.sendCommand(THJava.focusIndex, Util.encodeUrl("http://home/media.page"));
        // Both the title and progress 100 are awaited, since the title alone could match before
        // loading ends and progress alone could still read 100 from the start page.
        await("the media page", () -> "Media".equals(THJava.tabs[THJava.focusIndex].getTitle())
                                      && midlet.progress.values[THJava.focusIndex] == 100);
        for (Object w : THJava.tabs[THJava.focusIndex].first.children)
        {
            if (w instanceof VideoPlayerItem)
            {
                if (video == null)
                {
                    video = (VideoPlayerItem) w;
                }
                else
                {
                    audio = (VideoPlayerItem) w;
                }
            }
        }
    }

    private void play(VideoPlayerItem item) throws Exception
    {
        GameView.focused = item;
        press(FIRE);
        // play returns only once the item's last event is started, so later presses act on a
        // running player.
        await("the player", () -> "started".equals(VideoPlayerItem.getLastEvent(item)));
    }

    @Test
    public void fireLoadsAndPlaysTheClipAndTheStatusFollowsItsEvents() throws Exception
    {
        openMediaPage();
        assertEquals(StringTable.get(147), video.statusText);
        GameView.focused = video;
        press(FIRE);
        await("the player", () -> "started".equals(VideoPlayerItem.getLastEvent(video)));
        // While playing, the item holds the tab's active slot, its status is empty and the button
        // shows icon 0; at the end of the clip the slot is cleared, and the earlier status and
        // icon 1 return.
        assertSame(video, Sessions.activeVideos[THJava.focusIndex]);
        assertEquals("", video.statusText);
        assertEquals(0, video.playButton.iconIndex);
        await("the end of the clip", () -> Sessions.activeVideos[THJava.focusIndex] == null);
        assertEquals(StringTable.get(147), video.statusText);
        assertEquals(1, video.playButton.iconIndex);
    }

    @Test
    public void fireAgainStopsIt() throws Exception
    {
        openMediaPage();
        play(video);
        press(FIRE);
        // The stop is awaited through the status text, and then isPlaying confirms it.
        await("the stop", () -> StringTable.get(242).equals(video.statusText));
        assertFalse(video.isPlaying());
    }

    @Test
    public void withStreamVideosOnTheVideoPlaysFromItsStreamedAddress() throws Exception
    {
        // The preference is applied before start so the page loads with it on; the test only needs
        // play and stop to work from the streamed address.
        Preferences.apply("stream", true);
        openMediaPage();
        play(video);
        press(FIRE);
        await("the stop", () -> StringTable.get(242).equals(video.statusText));
    }

    @Test
    public void keysOneAndZeroStepTheVolumeWithinItsRange() throws Exception
    {
        openMediaPage();
        play(video);
        VolumeControl volume = (VolumeControl) VideoPlayerItem.getPlayer(video).getControl("VolumeControl");
        assertEquals(50, volume.getLevel());
        press('1');
        paint();
        // The player starts at level 50, and the step is measured from the first press rather than
        // assumed.
        int step = volume.getLevel() - 50;
        assertTrue(step > 0);
        // Twelve presses each way show that the level is held at 100 and at 0 instead of passing
        // them.
        for (int i = 0; i < 12; i++)
        {
            press('1');
        }
        assertEquals(100, volume.getLevel());
        for (int i = 0; i < 12; i++)
        {
            press('0');
        }
        assertEquals(0, volume.getLevel());
    }

    @Test
    public void aVideoCutOffByTheScreenEdgeIsHiddenAndMutedUntilBackInView() throws Exception
    {
        openMediaPage();
        play(video);
        Player player = VideoPlayerItem.getPlayer(video);
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        // Scrolling to the item's y less TrackStrip.height plus 40 leaves it partly hidden, and
        // updateView runs the overlap rule before the assertions.
        GameView.verticalScrollBar.setValue(video.y - TrackStrip.height + 40);
        midlet.getCanvas().updateView();
        assertTrue(video.mutedForOverlap);
        assertTrue(volume.isMuted());
        // Overlap mutes through the VolumeControl and clears the static playing flag; scrolling
        // back to 0 undoes both the mute and mutedForOverlap.
        assertFalse(VideoPlayerItem.playing);
        GameView.verticalScrollBar.setValue(0);
        midlet.getCanvas().updateView();
        assertFalse(video.mutedForOverlap);
        assertFalse(volume.isMuted());
    }

    @Test
    public void aSecondItemInTheTabReleasesTheFirst() throws Exception
    {
        openMediaPage();
        play(video);
        // Playing a second item in the same tab takes the tab's active slot and drops the first
        // item's player.
        play(audio);
        assertSame(audio, Sessions.activeVideos[THJava.focusIndex]);
        assertNull(VideoPlayerItem.getPlayer(video));
    }

    @Test
    public void theMediaSizeChoiceAsksForTheImagesMediaAtTheScreensSize() throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        // System.out is swapped for an auto-flushing stream over a buffer so the server's log line
        // can be searched; it is restored in finally even if a wait fails.
        System.setOut(new java.io.PrintStream(out, true));
        try
        {
            serve();
            start();
            await("the start page", () -> midlet.progress.values[THJava.focusIndex] == 100);
            // Three DOWN presses reach the image link; FIRE opens a list in mode 4, and DOWN, FIRE
            // picks its second entry.
            press(DOWN, DOWN, DOWN);
            assertTrue(GameView.focused instanceof ImageLoader);
            press(FIRE);
            assertEquals(4, GameView.current.getMode());
            press(DOWN, FIRE);
            GameView view = midlet.getCanvas();
            // The expected line carries the canvas's width and height, so the request must send
            // the screen size.
            String wanted = "media 1 wanted at " + view.getWidth() + " x " + view.getHeight();
            await("the server's answer", () -> out.toString().contains(wanted));
        }
        finally
        {
            System.setOut(console);
        }
    }
}
