/**
 * A rectangle: a tab's clip and bounds, the strip's saved clip and focus slot, and the media
 * item's video, status and volume areas.
 */
final class ClipRect
{
    int x;
    int y;
    private int width;
    private int height;

    ClipRect()
    {
    }

    ClipRect(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    final void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    final int getWidth()
    {
        return width;
    }

    final int getHeight()
    {
        return height;
    }

    /**
     * The area both rectangles cover, 0 when they do not meet.
     */
    final int intersectionArea(ClipRect other)
    {
        // Overlap width is the nearer right edge minus the further left edge; e.g. x 0 width 10
        // against x 6 width 10 gives 10 - 6 = 4.
        int w = Math.min(x + width, other.x + other.width) - Math.max(x, other.x);
        int h = Math.min(y + height, other.y + other.height) - Math.max(y, other.y);
        // Both extents must be checked, since two negative extents would multiply to a positive
        // area.
        return (w > 0 && h > 0) ? w * h : 0;
    }
}
