/**
 * The height the browser's own bars take from the screen: the tab strip and the soft key bar.
 * Widget lists are requested for the screen height less this.
 */
final class ScreenLayout
{
    /**
     * startApp sets this to the footer height plus the tab strip's height.
     */
    static int height;
}
