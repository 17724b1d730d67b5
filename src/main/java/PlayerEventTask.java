/**
 * Hands a player event to its media item on the screen's thread (callSerially).
 */
final class PlayerEventTask implements Runnable
{
    private VideoPlayerItem item;
    private String event;

    PlayerEventTask(VideoPlayerItem item, String event)
    {
        this.item = item;
        this.event = event;
    }

    /**
     * Runs on the screen's thread, so the item takes the event in step with painting.
     */
    public final void run()
    {
        item.handleEvent(event);
    }
}
