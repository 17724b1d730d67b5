/*
 * Stand-in for the phone's media device: the Player that Manager hands out. It runs the MMAPI
 * state machine, "plays" for a time derived from its data (16000 bytes a second, 1 s to 30 s;
 * rtsp:// a fixed 2 s) and offers a VideoControl (video types only) and a VolumeControl from
 * REALIZED on. It makes no sound and draws nothing. Events reach the listeners in order on a
 * separate thread, so a listener may block.
 */
package javax.microedition.media;

import java.io.*;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.io.*;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.*;

final class StandInPlayer implements Player {
    private final String locator;
    private String type;
    private byte[] data; // null for rtsp:// and for http:// until realized
    private volatile int state = UNREALIZED;
    private long duration = TIME_UNKNOWN; // all times in microseconds
    private long mediaTime, baseTime, baseWall; // position when not STARTED; position and clock at (re)start
    private int loopCount = 1, loopsLeft;
    private int run; // playback run; stop, close and a new start end the old one
    private Video video;
    private final Volume volume = new Volume();
    private final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Object[]> events = new ArrayDeque<>();
    private boolean dispatching;

    StandInPlayer(String locator, String type, byte[] data) {
        this.locator = locator;
        this.type = type;
        this.data = data;
        if (data != null) duration = durationOf(data.length);
        else if (locator.toLowerCase().startsWith("rtsp://")) duration = 2000000L;
        try { org.microemu.MIDletBridge.addMediaPlayer(this); } catch (Throwable e) { } // closed when the MIDlet ends
    }

    static long durationOf(int bytes) {
        return Math.max(1000000L, Math.min(30000000L, bytes * 1000000L / 16000));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public void realize() throws MediaException {
        synchronized (this) { check(); if (state != UNREALIZED) return; }
        byte[] got = null;
        String t = null; // the reply's Content-Type, if supported
        if (data == null && duration == TIME_UNKNOWN) { // http://: read outside the lock so getState() never waits on the network
            Connection c = null;
            InputStream in = null;
            try {
                c = Connector.open(locator, Connector.READ);
                if (!(c instanceof ContentConnection)) throw new MediaException("no content at " + locator);
                String ct = ((ContentConnection) c).getType();
                t = ct == null ? null : Manager.supported(ct);
                got = readAll(in = ((ContentConnection) c).openInputStream());
            } catch (IOException e) {
                throw new MediaException("cannot read " + locator + ": " + e);
            } finally {
                try { if (in != null) in.close(); } catch (IOException e) { }
                try { if (c != null) c.close(); } catch (IOException e) { }
            }
        }
        synchronized (this) {
            check();
            if (state != UNREALIZED) return;
            if (got != null) {
                data = got; if (t != null) type = t;
                duration = durationOf(got.length);
                post(PlayerListener.DURATION_UPDATED, Long.valueOf(duration));
            }
            if (type.startsWith("video/")) video = new Video();
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        synchronized (this) { check(); if (state == REALIZED) state = PREFETCHED; }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (this) {
            check();
            if (state != PREFETCHED) return;
            if (mediaTime >= duration) mediaTime = 0; // replays from the start after the end of media
            loopsLeft = loopCount;
            begin(mediaTime);
            state = STARTED;
            post(PlayerListener.STARTED, Long.valueOf(mediaTime));
            final int me = ++run;
            daemon(() -> play(me));
        }
    }

    private synchronized void play(int me) {
        while (run == me && state == STARTED) {
            long left = duration - position();
            if (left > 0) {
                try { wait((left + 999) / 1000); } catch (InterruptedException e) { return; }
                continue;
            }
            mediaTime = duration;
            if (loopsLeft != 1) { // more loops to go (-1 loops forever)
                if (loopsLeft > 1) loopsLeft--;
                post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
                begin(0);
                continue;
            }
            state = PREFETCHED;
            post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        }
    }

    private void begin(long t) {
        mediaTime = baseTime = t;
        baseWall = System.currentTimeMillis();
    }

    private long position() {
        return state == STARTED ? Math.min(duration, baseTime + (System.currentTimeMillis() - baseWall) * 1000) : mediaTime;
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state != STARTED) return;
        mediaTime = position();
        state = PREFETCHED;
        run++; // ends the playback thread
        notifyAll();
        post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    public synchronized void deallocate() {
        check();
        if (state == STARTED) try { stop(); } catch (MediaException e) { }
        if (state == PREFETCHED) state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED) return;
        mediaTime = position();
        state = CLOSED;
        run++;
        notifyAll();
        data = null;
        post(PlayerListener.CLOSED, null);
        try { org.microemu.MIDletBridge.removeMediaPlayer(this); } catch (Throwable e) { }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        check();
        if (state == UNREALIZED) throw new IllegalStateException("player is unrealized");
        long t = Math.max(0, Math.min(now, duration));
        if (state == STARTED) { begin(t); notifyAll(); } else mediaTime = t;
        return t;
    }

    public synchronized long getMediaTime() { check(); return position(); }

    public int getState() { return state; }

    public synchronized long getDuration() { check(); return duration; }

    public synchronized String getContentType() {
        check();
        if (state == UNREALIZED) throw new IllegalStateException("player is unrealized");
        return type;
    }

    public synchronized void setLoopCount(int count) {
        check();
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        if (state == STARTED) throw new IllegalStateException("player is started");
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener l) { check(); if (l != null) listeners.addIfAbsent(l); }

    public void removePlayerListener(PlayerListener l) { check(); listeners.remove(l); }

    /** Controls exist from REALIZED on; before that there are none. */
    public synchronized Control[] getControls() {
        check();
        // Returns an empty array while UNREALIZED; a real MMAPI Player throws
        // IllegalStateException for getControls in that state.
        if (state == UNREALIZED) return new Control[0];
        return video == null ? new Control[] {volume} : new Control[] {video, volume};
    }

    public synchronized Control getControl(String name) {
        if (name == null) throw new IllegalArgumentException("control name is null");
        check();
        // Gives null while UNREALIZED; a real MMAPI Player throws IllegalStateException for
        // getControl in that state.
        if (state == UNREALIZED) return null;
        String n = name.startsWith("javax.microedition.media.control.") ? name.substring(33) : name;
        return "VideoControl".equals(n) ? video : "VolumeControl".equals(n) ? volume : null;
    }

    private void check() {
        if (state == CLOSED) throw new IllegalStateException("player is closed");
    }

    private void post(String event, Object arg) {
        if (state == CLOSED && event != PlayerListener.CLOSED) return;
        Object[] to = listeners.toArray();
        if (to.length == 0) return;
        synchronized (events) {
            events.add(new Object[] {to, event, arg});
            if (dispatching) return;
            dispatching = true;
        }
        daemon(this::dispatch);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "media stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void dispatch() {
        for (;;) {
            Object[] e;
            synchronized (events) {
                if ((e = events.poll()) == null) { dispatching = false; return; }
            }
            for (Object l : (Object[]) e[0]) {
                try { ((PlayerListener) l).playerUpdate(this, (String) e[1], e[2]); } catch (Throwable x) { x.printStackTrace(); }
            }
        }
    }

    /** Records where the video would be shown; draws nothing. */
    final class Video implements VideoControl {
        private boolean ready, fullScreen, visible;
        private int x, y, width = 176, height = 144; // QCIF, the usual 3GP frame

        public synchronized Object initDisplayMode(int mode, Object arg) {
            if (ready) throw new IllegalStateException("display mode already set");
            // Only USE_DIRECT_VIDEO on a Canvas is accepted, and it returns null; MMAPI's
            // VideoControl also defines USE_GUI_PRIMITIVE, which returns a GUI object to place on
            // the screen.
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
            ready = true;
            return null;
        }

        public synchronized void setDisplayFullScreen(boolean on) { ready(); fullScreen = on; }

        public synchronized void setVisible(boolean on) {
            ready();
            if (on != visible) System.out.println("[media stand-in] video " + (on ? "shown" : "hidden") + " at " + x + "," + y + " " + width + "x" + height);
            visible = on;
        }

        public synchronized void setDisplayLocation(int x, int y) { ready(); this.x = x; this.y = y; }

        public synchronized void setDisplaySize(int w, int h) {
            ready();
            if (w <= 0 || h <= 0) throw new IllegalArgumentException("bad size " + w + "x" + h);
            width = w; height = h;
        }

        private void ready() { if (!ready) throw new IllegalStateException("initDisplayMode not called"); }
    }

    /** Level 0..100 and a mute flag; each set level and each mute change sends volumeChanged. */
    final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public synchronized int setLevel(int l) {
            level = Math.max(0, Math.min(100, l));
            post(PlayerListener.VOLUME_CHANGED, this);
            return level;
        }

        public synchronized int getLevel() { return level; }

        public synchronized void setMute(boolean m) {
            if (m == muted) return;
            muted = m;
            post(PlayerListener.VOLUME_CHANGED, this);
        }

        public synchronized boolean isMuted() { return muted; }
    }
}
