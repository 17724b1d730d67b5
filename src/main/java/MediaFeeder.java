/**
 * Feeds a media item's player.
 */
final class MediaFeeder implements Runnable
{
    boolean running;
    boolean endReached;
    Object lock = new Object();
    private VideoPlayerItem owner;

    MediaFeeder(VideoPlayerItem owner)
    {
        this.owner = owner;
    }

    final void shutdown()
    {
        running = false;
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    public final void run()
    {
    }
}
