/**
 * The media item that plays in each tab; a tab plays at most one.
 */
final class Sessions
{
    /**
     * Indexed by tab slot; closeTab and destroyApp release a tab's entry.
     */
    static VideoPlayerItem[] activeVideos = new VideoPlayerItem[THJava.itemCount];
}
