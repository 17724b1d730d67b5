/**
 * Applies a yes/no preference chosen in a preferences list (Actor mode 30): "compact" leaves the
 * host line out of bookmark requests, "zoom" allows the sixth zoom level, "stream" plays videos
 * from the network instead of from memory.
 */
final class Preferences
{
    static final String[] NAMES = {"compact", "zoom", "stream"};

    static void apply(String name, boolean value)
    {
        if (name.equals("compact"))
        {
            Util.compact = value;
        }
        else if (name.equals("zoom"))
        {
            THJava.extendedZoom = value;
        }
        else if (name.equals("stream"))
        {
            // Off gives 1 and on gives 2, so this preference never picks 0, the platform's player.
            Settings.videoMode = (byte) (value ? 2 : 1);
        }
    }

    static boolean get(String name)
    {
        // Any name other than compact or zoom reads as stream, so an unknown name reports the
        // stream setting.
        return name.equals("compact") ? Util.compact : name.equals("zoom") ? THJava.extendedZoom
               : Settings.videoMode == 2;
    }
}
