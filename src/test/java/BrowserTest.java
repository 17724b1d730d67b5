/*
 * Runs THJava in an emulated phone for the browser tests: serve starts PageServer on two adjacent
 * free local ports with a site folder, and start builds a MicroEmulator context with a display
 * that has no UI, fonts without antialiasing and in-memory record stores, then starts the midlet.
 * Application properties come from the properties map, so serve has to run before start. The key,
 * pointer, paint and await helpers each end with sync, which queues a task on the display's serial
 * queue and waits for it, so every earlier screen event has been handled before a test checks
 * state. stop destroys the midlet after each test.
 */
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts THJava in a headless MicroEmulator phone and presses its keys. Each test runs in a
 * class loader of its own (Isolated), so every test meets a newly started phone.
 */
@RunWith(Isolated.class)
public abstract class BrowserTest
{
    /**
     * Negative codes are the phone's arrow, fire and soft keys, which Widget.mapKey turns into
     * game actions; 35 is the character code of '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int POUND = 35;

    /**
     * Read by getAppProperty in start; serve adds Server and Start-Page, and start adds a name and
     * version only where a test has set none.
     */
    protected final Map<String, String> properties = new HashMap<>();
    protected THJava midlet;
    protected org.microemu.RecordStoreManager recordStores = new MemoryRecordStoreManager();
    protected DisplayAccess display;

    /**
     * Starts the server stand-in on free ports with the example site and points the browser's
     * settings at it.
     */
    protected void serve() throws Exception
    {
        serve("site");
    }

    /** Starts the server stand-in with the folder. */
    protected void serve(String folder) throws Exception
    {
        // ServerSocket(0) takes any free port, and the one after it must bind as well; both close
        // when the try ends, so the server can bind them, and a failed bind starts another try.
        int port = 0;
        while (port == 0)
        {
            // The stand-in needs two ports in a row: the tabs' and HTTP's.
            try (java.net.ServerSocket probe = new java.net.ServerSocket(0);
                 java.net.ServerSocket next = new java.net.ServerSocket(probe.getLocalPort() + 1))
            {
                port = probe.getLocalPort();
            }
            catch (java.io.IOException e)
            {
            }
        }
        final String[] args = {String.valueOf(port), folder};
        Thread serverThread = new Thread(() -> {
            try
            {
                server.PageServer.main(args);
            }
            catch (Exception e)
            {
                // The checked exception is wrapped to leave the lambda, and it is thrown on the
                // server thread, not the test's.
                throw new RuntimeException(e);
            }
        });
        // As a daemon, the server thread does not keep the JVM running after the tests.
        serverThread.setDaemon(true);
        serverThread.start();
        properties.put("Server", "socket://127.0.0.1:" + port);
        properties.put("Start-Page", "http://home/index.html");
        // Polls for a connection every 20 ms for up to 5 s and returns at the first that succeeds;
        // after 5 s it returns without an error.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port))
            {
                return;
            }
            catch (java.io.IOException e)
            {
                Thread.sleep(20);
            }
        }
    }

    protected void start() throws Exception
    {
        properties.putIfAbsent("MIDlet-Name", "Browser");
        properties.putIfAbsent("MIDlet-Version", "1.0");
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up next to the anonymous context class, in the test's class
            // loader.
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context)
        {
            public String getAppProperty(String key)
            {
                return properties.get(key);
            }
        };
        common.setRecordStoreManager(recordStores);
        // The device is made with the test's own class loader, which Isolated gives each test.
        DeviceFactory.setDevice(DeviceImpl.create(context, getClass().getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Text in plain black and white pixels, whatever the glyphs (the clock's digits change).
        ((J2SEFontManager) context.getDeviceFontManager()).setAntialiasing(false);
        midlet = new THJava();
        // startApp is called directly, and sync then waits for the screen work it queued.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        sync();
    }

    @After
    public void stop() throws Exception
    {
        // Nothing is destroyed when the test never started the midlet or its context is gone.
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null)
        {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** Waits until the screen's thread has handled everything queued before. */
    protected void sync() throws Exception
    {
        if (MIDletBridge.getMIDletContext(midlet) == null)
        {
            return;
        }
        // callSerially runs tasks in the order they were queued, so once this one has run, all
        // earlier ones have too.
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            synchronized (done)
            {
                ran[0] = true;
                done.notifyAll();
            }
        });
        // ran is read and set under the same lock, so a notify is not lost between the check and
        // the wait; after 5 s the wait ends without an error.
        synchronized (done)
        {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end)
            {
                done.wait(100);
            }
        }
    }

    protected void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            display.keyPressed(key);
            display.keyReleased(key);
            // Syncing after each key lets its handling finish before the next key is pressed.
            sync();
        }
    }

    protected void tap(int x, int y) throws Exception
    {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        sync();
    }

    /** Paints the screen into an image, as the phone would show it now. */
    protected javax.microedition.lcdui.Image paint() throws Exception
    {
        sync();
        // The image is the canvas's width by its displayHeight, the area the display paints.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(
                midlet.getCanvas().width, midlet.getCanvas().displayHeight);
        display.paint(image.getGraphics());
        return image;
    }

    protected int pixel(javax.microedition.lcdui.Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so white reads 0xFFFFFF.
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits up to 10 s for the condition, and fails if it never holds. */
    protected void await(String what, java.util.function.BooleanSupplier condition) throws Exception
    {
        // Polls every 20 ms for up to 10 s; the sync at the end lets the screen's thread finish
        // work queued before the condition held.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        sync();
    }
}
