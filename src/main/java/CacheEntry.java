import javax.microedition.lcdui.Image;

/**
 * An image of a page in a tab's cache: the bytes the server sent and, once drawn, the decoded
 * image. Ids start at 1.
 */
final class CacheEntry
{
    byte[] data;
    /**
     * Null until the entry is first drawn.
     */
    Image image;
    long id;

    CacheEntry(long id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }
}
