/**
 * The address of the last video that could not be played in place, for the platform's player.
 */
final class Renderer
{
    /**
     * Null until set; command 109 does nothing while it is null.
     */
    static String lastVideoUrl;
}
