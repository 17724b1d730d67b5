/**
 * User settings: how videos play (0 by the platform's player, 1 from memory, 2 streamed).
 */
final class Settings
{
    /**
     * Starts at 1, playing from memory; the stream preference switches it between 1 and 2.
     */
    static byte videoMode = 1;
    static String source = "";
}
