/*
 * Stand-in for the phone's media device: MMAPI's Manager. It replaces MicroEmulator 2.0.4's
 * Manager, which has no video and no locators. Players are StandInPlayer: they run the MMAPI state
 * machine and play for a time derived from their data, but make no sound and draw nothing.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    private static final String[] TYPES = {"video/3gpp", "audio/mp3", "audio/mpeg", "audio/x-wav", "audio/amr"};
    private static final String[] PROTOCOLS = {"http", "rtsp"};

    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null || "http".equals(protocol) || "rtsp".equals(protocol) ? TYPES.clone() : new String[0];
    }

    public static String[] getSupportedProtocols(String type) {
        return type == null || supported(type) != null ? PROTOCOLS.clone() : new String[0];
    }

    /** http:// is read through Connector on realize; rtsp:// keeps no data and plays 2 s. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator is null");
        String l = locator.toLowerCase();
        if (!l.startsWith("http://") && !l.startsWith("rtsp://")) throw new MediaException("unsupported locator: " + locator);
        return new StandInPlayer(locator, "video/3gpp", null); // an http:// reply's Content-Type may change it
    }

    /** Reads the stream fully; accepts the types in TYPES (parameters after ';' are ignored). */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        String t = type == null ? null : supported(type);
        if (t == null) throw new MediaException("unsupported content type: " + type);
        return new StandInPlayer(null, t, StandInPlayer.readAll(stream));
    }

    /**
     * This always throws in this stub, while MMAPI's Manager plays the tone on the device.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        throw new MediaException("no tone device");
    }

    static String supported(String type) {
        int semi = type.indexOf(';');
        String t = (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase();
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(t)) return TYPES[i];
        return null;
    }
}
