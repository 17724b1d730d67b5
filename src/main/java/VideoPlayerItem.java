/*
 * Shows a media clip inside a screen region as a framed video area with a status strip, plus an
 * optional volume bar and icon buttons. startPlayback starts a feeder thread and a loader.
 * openMedia then waits until the loader is ready and builds a Player from the loaded bytes (mode
 * 1) or from a locator string (mode 2) and starts it, while other modes show a message instead.
 * Player events are queued to the display thread and applied in handleEvent, which updates the
 * status text, the play icon and the static playing flag shared by all instances. waitForReady and
 * setSource pair up over the lock object, and release clears loader, feeder and player on each
 * failure path.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class VideoPlayerItem extends Widget implements PlayerListener {
    /**
     * Chosen in startPlayback: 1 plays the loader's bytes as mp3 or 3gpp, 2 passes the loader's
     * bytes as a locator string to Manager, and any other value takes openMedia's non-playing
     * path.
     */
    byte mode;
    private MediaLoader loader;
    MediaFeeder feeder;
    private Player player;
    private String url;
    /**
     * Inset 4 pixels on each side with 30 pixels kept below; statusRect sits 22 pixels above the
     * bottom, 18 high. For y 0 and height 120 the video area covers rows 4 to 93 and the status
     * strip starts at row 98.
     */
    private ClipRect videoRect;
    private ClipRect statusRect;
    /**
     * When non-null, paint draws the volume bars inside it.
     */
    public ClipRect overlayRect;
    public IconButton playButton = null;
    public IconButton stopButton = null;
    public IconButton volumeUpButton = null;
    public IconButton volumeDownButton = null;
    /**
     * Compared with == against string literals, so only values that are the same interned literal
     * instances match, such as the PlayerListener constants and the "" set by release.
     */
    private String lastEvent;
    /**
     * Values 2 and 4 block the volume keys, showForOverlap and the finished branch of endOfMedia.
     */
    public byte state;
    /**
     * Monitor for the request and reply handshake between waitForReady and setSource; release also
     * notifies it so a waiter wakes.
     */
    private Object lock;
    private boolean hidden;
    /**
     * Set while the item is partly off screen so that updateOverlap mutes and hides once on entry
     * and unmutes once on return.
     */
    boolean mutedForOverlap;
    boolean finished;
    /**
     * Guards updateOverlap against re-entry; cleared in its finally block.
     */
    private boolean updating;
    byte[] mediaData;
    /**
     * Kept in 0..100 by handleKey; volumeStep may be doubled by paint when the bars do not fit.
     */
    private int volume;
    private int volumeStep;
    String statusText;
    /**
     * Static, so starting or stopping any item changes it for all; paint draws the backdrop and
     * status only while it is false.
     */
    public static boolean playing;
    public boolean paused;
    public boolean audioOnly;
    boolean active;

    VideoPlayerItem(int x, int y, final int width, final int height, final String url, final Screen parent) {
        this.mode = 1;
        this.statusText = StringTable.get(147);
        this.lock = new Object();
        this.updating = false;
        this.paused = false;
        this.audioOnly = false;
        this.setBounds(x, y, width, height);
        this.url = url;
        this.videoRect = new ClipRect(x + 4, y + 4, width - 8, height - 30);
        this.statusRect = new ClipRect(x + 4, y + height - 22, width - 8, 18);
        this.overlayRect = null;
        this.feeder = null;
        this.loader = null;
        this.parent = parent;
        this.lastEvent = "";
        this.state = 0;
        this.volume = 50;
        this.volumeStep = 10;
        this.hidden = false;
        this.mutedForOverlap = false;
        this.active = false;
        this.mediaData = null;
        this.finished = false;
    }

    /**
     * Feeder and loader are created only when absent; after release has cleared them, fresh ones
     * are made, otherwise the existing ones are started again.
     */
    final void startPlayback() {
        if (this.feeder == null) {
            this.feeder = new MediaFeeder(this);
        }
        if (this.loader == null) {
            this.loader = new MediaLoader(this);
        }
        // Audio-only clips always use mode 1, so they are played from bytes as mp3.
        this.mode = (this.audioOnly ? (byte) 1 : Settings.videoMode);
        new Thread(this.feeder).start();
        this.loader.start();
    }

    final void stopPlayer() {
        // Only a running player is stopped.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                // Exceptions from stop are ignored; the status is updated later by handleEvent
                // when the player reports that it has stopped.
                this.player.stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns at once unless the canvas is in mode 0 and no player is already started. Every
     * exception ends in the outer catch, which shows failure text 243 and releases the item.
     */
    final void openMedia() {
        try {
            if (THJava.instance.getCanvas().getMode() != 0) {
                return;
            }
            if (this.player != null && this.player.getState() == Player.STARTED) {
                return;
            }
            // A missing loader, or one in load state 2, is replaced by a new one that is started
            // here.
            if (this.loader == null || this.loader.loadState == 2) {
                this.loader = new MediaLoader(this);
                this.loader.start();
            }
            // A loader in load state 1 has its stop flag cleared and is woken so that it
            // continues.
            if (this.loader.loadState == 1) {
                final MediaLoader current = this.loader;
                current.stopRequested = false;
                synchronized (current) {
                    current.notify();
                }
            }
            // Only one item per focus index is active; a different active item is released before
            // this one takes the slot.
            if (Sessions.activeVideos[THJava.focusIndex] != null && Sessions.activeVideos[THJava.focusIndex] != this) {
                playing = false;
                Sessions.activeVideos[THJava.focusIndex].release();
            }
            Sessions.activeVideos[THJava.focusIndex] = this;
            // Loading text 241 is shown only when nothing more specific applies: not after a start
            // or stop event, and not while muted for overlap or finished.
            if (this.lastEvent != "stopped" && this.lastEvent != "started" && !this.mutedForOverlap && !this.finished) {
                this.statusText = StringTable.get(241);
            }
            THJava.refresh();
            if (!this.loader.ready) {
                final MediaLoader waiting = this.loader;
                // Blocks until the loader is ready or told to stop. An interrupt just repeats the
                // wait. The test is made while holding the loader, so its notify cannot come
                // between the test and the wait.
                synchronized (waiting) {
                    while (!waiting.ready && !waiting.stopRequested) {
                        try {
                            waiting.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
            // A null data array after the wait means the loader stopped without data, so the item
            // is released and nothing plays.
            if (this.mode == 1 || this.mode == 2) {
                if (this.loader.data == null) {
                    playing = false;
                    this.release();
                    return;
                }
                boolean failed = false;
                Exception error = null;
                try {
                    if (this.loader != null) {
                        if (this.mode == 1) {
                            // The player reads from a copy held in mediaData, so release can drop
                            // the loader's array while playback continues.
                            this.mediaData = new byte[this.loader.data.length];
                            System.arraycopy(this.loader.data, 0, this.mediaData, 0, this.loader.data.length);
                            System.gc();
                            this.player = (this.audioOnly ? Manager.createPlayer(new ByteArrayInputStream(this.mediaData), "audio/mp3") : Manager.createPlayer(new ByteArrayInputStream(this.mediaData), "video/3gpp"));
                        }
                        else {
                            // In mode 2 the loaded bytes hold a locator, which Manager opens
                            // directly.
                            this.player = Manager.createPlayer(new String(this.loader.data));
                        }
                        this.player.addPlayerListener(this);
                        // Realized and prefetched before any control is fetched, since controls
                        // are looked up only after this.
                        this.player.realize();
                        this.player.prefetch();
                        if (!this.audioOnly) {
                            final VideoControl videoControl;
                            if ((videoControl = (VideoControl) this.player.getControl("VideoControl")) == null) {
                                failed = true;
                                error = new Exception("Could not create video control");
                            }
                            else {
                                // The video is drawn directly on the canvas and kept hidden until
                                // it has been placed and sized.
                                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, THJava.instance.getCanvas());
                                videoControl.setDisplayFullScreen(false);
                                videoControl.setVisible(false);
                                // Item coordinates become canvas coordinates by subtracting the
                                // parent's scroll and the canvas offset; the same conversion is
                                // used in updateOverlap and isOverlapping.
                                videoControl.setDisplayLocation(this.videoRect.x - this.parent.getScrollX() - THJava.instance.getCanvas().offsetX, this.videoRect.y - this.parent.getScrollY() - THJava.instance.getCanvas().offsetY);
                                videoControl.setDisplaySize(this.videoRect.getWidth(), this.videoRect.getHeight());
                                // A partly off-screen item keeps its video hidden; updateOverlap
                                // shows it once the item is fully visible.
                                if (!this.isOverlapping()) {
                                    videoControl.setVisible(true);
                                }
                            }
                        }
                        try {
                            // The result is unused; applyVolume fetches the control itself, and
                            // any exception here is ignored so a player without volume control
                            // still plays.
                            this.player.getControl("VolumeControl");
                            this.applyVolume();
                        }
                        catch (Exception ex) {}
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Rethrown to the outer catch, which shows failure text 243 and releases the
                    // item.
                    throw ex;
                }
                catch (OutOfMemoryError outOfMemoryError) {
                    // Out of memory shows the memory message, and the finally block then throws a
                    // generic exception so the outer catch runs.
                    failed = true;
                    THJava.showError(THJava.memoryErrorMessage, null);
                }
                finally {
                    // Also runs when the video control is missing, throwing that error instead.
                    if (failed) {
                        if (error == null) {
                            error = new Exception("Unknown Exception");
                        }
                        error.printStackTrace();
                        throw error;
                    }
                }
                if (this.mode == 1) {
                    this.loader.complete();
                }
                else {
                    final MediaLoader streaming;
                    (streaming = this.loader).stopRequested = true;
                    if (streaming.connection != null) {
                        try {
                            streaming.connection.openDataInputStream();
                        }
                        catch (IOException ex) {}
                    }
                    if (!streaming.owner.paused) {
                        synchronized (streaming) {
                            streaming.notifyAll();
                        }
                    }
                    this.loader.complete();
                }
                final int playerState;
                // A closed, unrealized or realized player is moved forward before start().
                if ((playerState = this.player.getState()) == Player.CLOSED) {
                    this.player.prefetch();
                }
                else if (playerState == Player.UNREALIZED) {
                    this.player.realize();
                }
                else if (playerState == Player.REALIZED) {
                    this.player.prefetch();
                }
                // Set before start, so the started event handled later can tell a new start from a
                // repeat.
                playing = true;
                this.player.start();
                return;
            }
            // Non-playing modes record the loader's URL for the renderer and, unless flag 0x1 or
            // 0x80 is set for the focus index, show a message box.
            this.loader.complete();
            Renderer.lastVideoUrl = this.loader.videoUrl;
            if ((0x1 & Grid.flags[THJava.focusIndex]) == 0x0 && (0x80 & Grid.flags[THJava.focusIndex]) == 0x0) {
                MessageBox.show(StringTable.get(58), StringTable.get(100), 3, 109, 0, THJava.focusIndex).details = StringTable.get(222);
            }
            playing = false;
            this.release();
        }
        catch (Exception ex) {
            this.finished = false;
            this.statusText = StringTable.get(243);
            playing = false;
            this.release();
            THJava.instance.getCanvas().repaint();
        }
        finally {
            // Runs on every exit, including the early returns, so finished is always false after
            // openMedia.
            this.finished = false;
        }
    }

    /**
     * Waiters on the lock are woken first, so a blocked waitForReady returns. Any exception in the
     * first block skips its remaining steps, but the status reset and the nulling at the end still
     * run.
     */
    final void release() {
        try {
            if (this.lock != null) {
                synchronized (this.lock) {
                    this.lock.notifyAll();
                }
            }
            if (this.loader != null) {
                final MediaLoader current = this.loader;
                current.data = null;
                // The stop flag, together with notifyAll below, ends openMedia's wait loop even
                // when the loader never becomes ready.
                current.stopRequested = true;
                current.closed = true;
                if (current.connection != null) {
                    try {
                        current.connection.openDataInputStream();
                    }
                    catch (IOException ex) {}
                }
                // Stream and connection are closed here only while paused; each close failure is
                // ignored on its own.
                if (current.owner.paused) {
                    try {
                        current.inputStream.close();
                        current.inputStream = null;
                    }
                    catch (Exception ex2) {}
                    try {
                        current.connection.close();
                        current.connection = null;
                    }
                    catch (Exception ex3) {}
                }
                synchronized (current) {
                    current.notifyAll();
                }
            }
            if (this.player != null) {
                final VideoControl videoControl;
                if (!this.audioOnly && (videoControl = (VideoControl) this.player.getControl("VideoControl")) != null) {
                    videoControl.setVisible(false);
                }
                ((VolumeControl) this.player.getControl("VolumeControl")).setMute(true);
                // The feeder is flagged to stop and its lock notified before the player is closed.
                final MediaFeeder feeder;
                (feeder = this.feeder).running = false;
                synchronized (feeder.lock) {
                    feeder.lock.notify();
                }
                this.player.close();
                this.player.deallocate();
            }
        }
        catch (Exception ex4) {}
        try {
            this.statusText = (this.audioOnly ? StringTable.get(309) : StringTable.get(147));
            THJava.refresh();
        }
        catch (Exception ex5) {}
        // Clearing these makes the next startPlayback build a new feeder and loader.
        this.player = null;
        this.feeder = null;
        this.loader = null;
        this.lastEvent = "";
    }
    
    /**
     * Only the STARTED state counts; a prefetched or stopped player reports false.
     */
    public final boolean isPlaying() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
    
    private void applyVolume() {
        ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.volume);
    }
    
    /**
     * Called on the player's event thread; the event name and this item are passed to a
     * PlayerEventTask queued with callSerially. The player and eventData arguments are not used.
     */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        Display.getDisplay(THJava.instance).callSerially(new PlayerEventTask(this, event));
    }

    final void handleEvent(final String lastEvent) {
        // With the loader in load state 2, the item is fully released and its active slot cleared;
        // otherwise, unless state is 2 or 4, it is marked finished and the feeder is shut down
        // with endReached set.
        if (lastEvent == "endOfMedia") {
            this.lastEvent = lastEvent;
            VideoPlayerItem.playing = false;
            if (this.loader != null && this.loader.loadState == 2) {
                if (this.playButton != null) {
                    this.playButton.iconIndex = 1;
                }
                VideoPlayerItem.playing = false;
                this.release();
                Sessions.activeVideos[THJava.focusIndex] = null;
            }
            else if (this.state != 4 && this.state != 2) {
                this.finished = true;
                if (this.playButton != null) {
                    this.playButton.iconIndex = 1;
                }
                if (this.feeder != null) {
                    this.feeder.endReached = true;
                    this.feeder.shutdown();
                }
            }
        }
        else if (lastEvent == "volumeChanged") {
            this.statusText = "";
        }
        else if (lastEvent == "sizeChanged") {
            this.statusText = "";
        }
        else if (lastEvent == "closed") {
            VideoPlayerItem.playing = false;
            this.lastEvent = lastEvent;
            // Same idle text release sets: 309 for audio, 147 for video.
            this.statusText = (this.audioOnly ? StringTable.get(309) : StringTable.get(147));
            if (this.playButton != null) {
                this.playButton.iconIndex = 1;
            }
        }
        else if (lastEvent == "started") {
            // The status text is cleared and the item repainted only on the change to playing;
            // openMedia sets playing before it starts the player, so the item's own last event
            // tells that change too.
            if (!VideoPlayerItem.playing || this.lastEvent != "started") {
                this.statusText = "";
                this.paint();
            }
            this.lastEvent = lastEvent;
            VideoPlayerItem.playing = true;
            if (this.playButton != null) {
                this.playButton.iconIndex = 0;
            }
            // A RefreshTask is queued on the display thread after each start event.
            Display.getDisplay(THJava.instance).callSerially(new RefreshTask());
        }
        else if (lastEvent == "stopped") {
            this.lastEvent = lastEvent;
            VideoPlayerItem.playing = false;
            this.statusText = StringTable.get(242);
            if (this.playButton != null) {
                this.playButton.iconIndex = 1;
            }
        }
        else if (lastEvent == "error") {
            // A player error releases the item and frees its active slot.
            this.lastEvent = lastEvent;
            VideoPlayerItem.playing = false;
            this.release();
            Sessions.activeVideos[THJava.focusIndex] = null;
        }
        // Runs after every event, including ones that no branch matches.
        THJava.refresh();
    }
    
    /**
     * Acts only on video items with a feeder that are not already hidden and not partly off
     * screen; exceptions, such as a missing video control, leave hidden false.
     */
    public final void hideForOverlap() {
        if (!this.audioOnly && !this.isOverlapping() && !this.hidden && this.feeder != null) {
            try {
                if (this.player != null) {
                    ((VideoControl) this.player.getControl("VideoControl")).setVisible(false);
                    this.hidden = true;
                }
            }
            catch (Exception ex) {}
        }
    }
    
    public final void showForOverlap() {
        if (!this.audioOnly && !this.isOverlapping() && this.hidden && this.feeder != null) {
            try {
                // Flag 0x100 for the focus index keeps the video hidden.
                if ((0x100 & Grid.flags[THJava.focusIndex]) != 0x0) {
                    return;
                }
                // The video stays hidden after end of media and in states 2 and 4.
                if (this.player != null && this.lastEvent != "endOfMedia" && this.state != 2 && this.state != 4) {
                    ((VideoControl) this.player.getControl("VideoControl")).setVisible(true);
                    this.hidden = false;
                }
            }
            catch (Exception ex) {}
        }
    }
    
    // True when the item is only partly inside the visible screen area.
    public final boolean isOverlapping() {
        // Example: on a 240×320 screen, a 200×150 item at canvas y 250 overlaps 200×70 = 14000,
        // which is neither 30000 nor 76800, so it is overlapping; at y 100 the overlap equals the
        // item area, so it is not.
        final ClipRect screen = new ClipRect(0, 0, THJava.instance.getCanvas().screenWidth, THJava.instance.getCanvas().screenHeight);
        final int itemX = this.left - this.parent.getScrollX() - THJava.instance.getCanvas().offsetX;
        final int itemY = this.top - this.parent.getScrollY() - THJava.instance.getCanvas().offsetY;
        final ClipRect item = new ClipRect(itemX, itemY, this.getWidth(), this.getHeight());
        final int overlap = screen.intersectionArea(item);
        final int screenArea = screen.getWidth() * screen.getHeight();
        final int itemArea = item.getWidth() * item.getHeight();
        // An item with no overlap, one fully on screen, and one that covers the whole screen all
        // give false.
        if (overlap > 0 && overlap != screenArea && overlap != itemArea) {
            return true;
        }
        return false;
    }
    
    /**
     * Does nothing for audio items, without a feeder, during re-entry, or when the canvas is not
     * in mode 0; exceptions are ignored and updating is still cleared.
     */
    public final void updateOverlap() {
        if (this.audioOnly) {
            return;
        }
        try {
            if (this.feeder == null || this.updating) {
                return;
            }
            if (THJava.instance.getCanvas().getMode() != 0) {
                return;
            }
            this.updating = true;
            final VideoControl videoControl = (VideoControl) this.player.getControl("VideoControl");
            final VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (this.isOverlapping()) {
                // On first entering the partly visible state the item is muted, the video hidden
                // and playing cleared; text 244 replaces the status only if the last event was a
                // start.
                if (!this.mutedForOverlap) {
                    if (this.lastEvent == "started") {
                        this.statusText = StringTable.get(244);
                    }
                    this.mutedForOverlap = true;
                    volumeControl.setMute(true);
                    videoControl.setVisible(false);
                    VideoPlayerItem.playing = false;
                }
            }
            else {
                // Unmutes only when this method had muted it, then moves the hidden video to the
                // current scroll position and shows it again.
                if (this.mutedForOverlap) {
                    volumeControl.setMute(false);
                }
                videoControl.setVisible(false);
                videoControl.setDisplayLocation(this.videoRect.x - this.parent.getScrollX() - THJava.instance.getCanvas().offsetX, this.videoRect.y - this.parent.getScrollY() - THJava.instance.getCanvas().offsetY);
                VideoPlayerItem.playing = true;
                videoControl.setVisible(true);
                this.mutedForOverlap = false;
            }
        }
        catch (Exception ex) {}
        finally {
            this.updating = false;
        }
    }
    
    /**
     * Sends the request, then waits without a limit for the first notify from setSource or
     * release. Example request for url "abc": "<GV 3 abc>\r\n". Any exception ends the wait
     * quietly.
     */
    public final void waitForReady() {
        try {
            synchronized (this.lock) {
                // Sent while holding the lock, so that a quick reply cannot notify before the wait.
                THJava.sendCommand(THJava.focusIndex, new StringBuffer().append("<GV ").append(this.url.length()).append(" ").append(this.url).append(">\r\n").toString());
                this.lock.wait();
                final MediaLoader current = this.loader;
                // Status "unknown" counts as not ready, and so does "started" when the ready list
                // lacks the stream id followed by a comma. Example: id 7 with list "3,7," is
                // ready.
                final boolean ready = current.status.equals("unknown") ? false : (current.status.equals("started") && current.readyList.indexOf(new StringBuffer().append(current.streamId).append(",").toString()) < 0 ? false : true);
                if (!ready) {
                    // When not ready, it waits at most 5 seconds more for another reply.
                    this.lock.wait(5000L);
                }
            }
        }
        catch (InterruptedException ex2) {}
        catch (Exception ex) {}
    }
    
    // The reply is either a status word or an rtsp link, or "|url|status|ready list" for streamed modes.
    public final void setSource(final String reply) {
        try {
            if (this.mode == 0) {
                this.loader.readyList = "";
                final String lowerCase;
                if ((lowerCase = reply.toLowerCase()).indexOf("rtsp://") != -1) {
                    final String rest;
                    final String host = (rest = lowerCase.substring(7)).substring(0, rest.indexOf("/"));
                    final String path = rest.substring(rest.indexOf("/") + 1);
                    this.loader.videoUrl = new StringBuffer().append("http://").append(host).append("/video/").append(path).toString();
                    this.loader.status = "finished";
                }
                else {
                    this.loader.status = lowerCase.toLowerCase();
                }
            }
            else {
                // Example: "x|u|started|3,7," gives URL "u", status "started" and ready list
                // "3,7,". In mode 2, ":554" is put before the last slash, so "h/a/b" becomes
                // "h/a:554/b".
                final String lowerCase = reply.toLowerCase();
                final String afterFirst = lowerCase.substring(lowerCase.indexOf("|") + 1);
                this.loader.videoUrl = afterFirst.substring(0, afterFirst.indexOf("|"));
                if (this.mode == 2) {
                    final String withPort = new StringBuffer().append(this.loader.videoUrl.substring(0, this.loader.videoUrl.lastIndexOf('/'))).append(":554").append(this.loader.videoUrl.substring(this.loader.videoUrl.lastIndexOf('/'))).toString();
                    this.loader.videoUrl = withPort;
                }
                final String afterSecond = afterFirst.substring(afterFirst.indexOf("|") + 1);
                this.loader.status = afterSecond.substring(0, afterSecond.indexOf("|"));
                final String afterThird = afterSecond.substring(afterSecond.indexOf("|") + 1);
                this.loader.readyList = afterThird;
            }
        }
        catch (Exception ex) {}
        // Reached even when parsing throws, so waitForReady always wakes.
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
    
    public final synchronized void paint() {
        final Graphics graphics = Fonts.graphics;
        final int itemX = this.left - this.parent.getScrollX();
        final int itemY = this.top - this.parent.getScrollY();
        final int width = this.getWidth();
        final int height = this.getHeight();
        String statusText = this.audioOnly && this.statusText.equals("") ? ". . . . ." : this.statusText;
        // While a video plays, the backdrop, status text and strip are skipped, and only the
        // volume bar, buttons and focus are drawn.
        if (!VideoPlayerItem.playing || this.audioOnly) {
            graphics.setColor(12632256);
            GameView.fillRect(itemX, itemY, width, height, graphics);
            graphics.setColor(0);
            GameView.fillRect(this.videoRect.x - this.parent.getScrollX(), this.videoRect.y - this.parent.getScrollY(), this.videoRect.getWidth(), this.videoRect.getHeight(), graphics);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            int stringWidth = font.stringWidth(statusText);
            // Text too wide in bold is redrawn in plain small type, cut by TextFit to the video
            // width; it is drawn only if it then fits.
            if (this.videoRect.getWidth() < stringWidth) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                statusText = TextFit.fit(this.statusText, this.videoRect.getWidth(), font, -1);
                stringWidth = font.stringWidth(statusText);
            }
            if (this.videoRect.getWidth() >= stringWidth) {
                // Centred by half the spare space: a 232-pixel area and 100-pixel text give an
                // offset of 66.
                final int textX = this.videoRect.x - this.parent.getScrollX() + (this.videoRect.getWidth() - stringWidth >> 1);
                final int textY = this.videoRect.y - this.parent.getScrollY() + (this.videoRect.getHeight() - font.getHeight() >> 1);
                graphics.setFont(font);
                graphics.setColor(16777215);
                graphics.drawString(statusText, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(65535);
            GameView.fillRect(this.statusRect.x - this.parent.getScrollX(), this.statusRect.y - this.parent.getScrollY(), this.statusRect.getWidth(), this.statusRect.getHeight(), graphics);
        }
        final Graphics barGraphics = Fonts.graphics;
        if (this.overlayRect != null && barGraphics != null) {
            final int barX = this.overlayRect.x - this.parent.getScrollX();
            final int barY = this.overlayRect.y - this.parent.getScrollY();
            final int barWidth = this.overlayRect.getWidth();
            final int barHeight = this.overlayRect.getHeight();
            barGraphics.setColor(16053488);
            GameView.fillRect(barX, barY, barWidth, barHeight, barGraphics);
            if (this.volumeStep == 0) {
                this.volumeStep = 10;
            }
            int bars;
            int barsWidth;
            // Each bar takes 4 pixels, and the step is doubled until they fit in barWidth - 4.
            // Example: width 30 and step 10 give 40 pixels, too wide; step 20 gives 5 bars and 20
            // pixels.
            while ((barsWidth = (bars = 100 / this.volumeStep) << 2) > barWidth - 4) {
                this.volumeStep <<= 1;
            }
            final int barsX = barX + (barWidth - barsWidth >> 1);
            barGraphics.setColor(14078149);
            for (int i = 0; i < bars; ++i) {
                // Bar i is barHeight - bars - 2 + i high, one pixel taller than the bar before it,
                // with all bottoms 2 pixels above the area's bottom.
                barGraphics.drawRect(barsX + (i << 2), barY + barHeight - (barHeight - bars - 2 + i) - 2, 3, barHeight - bars - 2 + i);
            }
            barGraphics.setColor(0);
            // Rounds volume / step to the nearest bar: volume 50 with step 20 gives 2, plus 1 for
            // remainder 10, so 3 bars are filled.
            final int filled = this.volume / this.volumeStep + ((this.volume % this.volumeStep >= this.volumeStep / 2) ? 1 : 0);
            for (int j = 0; j < filled; ++j) {
                GameView.fillRect(barsX + (j << 2), barY + barHeight - (barHeight - bars - 2 + j) - 2, 3, barHeight - bars - 2 + j, barGraphics);
            }
            // The adjusted step is kept, so the volume keys then move in the step that matches the
            // bars shown.
            this.volumeStep = 100 / bars;
        }
        if (this.playButton != null) {
            this.playButton.paint();
        }
        if (this.stopButton != null) {
            this.stopButton.paint();
        }
        if (this.volumeUpButton != null) {
            this.volumeUpButton.paint();
        }
        if (this.volumeDownButton != null) {
            this.volumeDownButton.paint();
        }
        if (THJava.instance.getCanvas().focusState != 0 && GraphicsUtil.focusVisible) {
            THJava.instance.getCanvas().drawFocus(this, 0, null);
        }
    }

    /**
     * Key '1' raises the volume by one step and key '0' lowers it. The volume is clamped
     * to 0..100. Keys only act while the item is playing and state is not 2 or 4.
     */
    final boolean handleKey(final int keyCode) {
        boolean handled = false;
        if (this.isPlaying() && this.state != 4 && this.state != 2) {
            if (Canvas.KEY_NUM1 == keyCode) {
                // Example: volume 95 with step 10 is set to 100, not 105.
                if (this.volume + this.volumeStep <= 100) {
                    this.volume += this.volumeStep;
                }
                else {
                    this.volume = 100;
                }
                this.applyVolume();
                handled = true;
            }
            else if (Canvas.KEY_NUM0 == keyCode) {
                if (this.volume - this.volumeStep >= 0) {
                    this.volume -= this.volumeStep;
                }
                else {
                    this.volume = 0;
                }
                this.applyVolume();
                handled = true;
            }
        }
        if (handled) {
            THJava.refresh();
        }
        // True only when a volume key acted; a refresh follows in that case.
        return handled;
    }

    final boolean isFocusable() {
        return true;
    }

    /**
     * Fire plays the clip from its start, or stops it while it plays.
     */
    final void activate() {
        if (this.isPlaying()) {
            this.stopPlayer();
        }
        else {
            // Release comes first so that startPlayback builds a new feeder and loader.
            this.release();
            this.startPlayback();
        }
    }

    /**
     * Static accessors give other classes access to the private player and last event.
     */
    static Player getPlayer(final VideoPlayerItem item) {
        return item.player;
    }

    /**
     * Always returns null after clearing the player field.
     */
    static Player clearPlayer(final VideoPlayerItem item) {
        item.player = null;
        return null;
    }

    static String getLastEvent(final VideoPlayerItem item) {
        return item.lastEvent;
    }
}
