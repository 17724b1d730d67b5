/**
 * The page zoom level: 1 is the smallest text, 5 the largest, 6 only with extended zoom.
 */
final class Config
{
    /**
     * Starts at 3, the middle of the 1 to 5 range.
     */
    static int zoomLevel = 3;
}
