/**
 * Lays the tab shown out again and draws it, on the screen's own thread (callSerially).
 */
final class RefreshTask implements Runnable
{
    RefreshTask()
    {
    }

    public final void run()
    {
        // The canvas is read when the task runs, so the tab shown at that moment is the one drawn.
        THJava.instance.getCanvas().refreshAll();
    }
}
