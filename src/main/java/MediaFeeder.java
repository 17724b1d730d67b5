/**
 * The thread that opens a media item's player (VideoPlayerItem.openMedia, which waits for the
 * loader) and then stays with the playing item until it is shut down at the end of the clip or
 * when the item is released.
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
        // running is cleared before the notify, so the waiting thread sees it when it wakes.
        running = false;
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    public final void run()
    {
        running = true;
        owner.openMedia();
        synchronized (lock)
        {
            // The loop repeats the wait on early wakeups and interrupts; it ends on shutdown or
            // when the item has taken another feeder.
            while (running && owner.feeder == this)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
}
