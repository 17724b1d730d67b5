import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Loads a media item's clip on its own thread. It asks the server for the clip's source
 * (VideoPlayerItem.waitForReady, which setSource answers), then in mode 1 fetches the clip's
 * bytes from the source address, in mode 2 keeps the address itself as the locator, and in mode
 * 0 only keeps the address for the phone's player. It then wakes openMedia, which waits on it.
 */
final class MediaLoader extends Thread
{
    /** By tab, the item whose source request is out: the GV reply goes to it. */
    static VideoPlayerItem[] asking = new VideoPlayerItem[THJava.itemCount];

    /** 2 once openMedia has used the loaded clip. */
    int loadState;
    boolean stopRequested;
    boolean ready;
    boolean closed;
    byte[] data;
    StreamConnection connection;
    InputStream inputStream;
    VideoPlayerItem owner;
    String videoUrl;
    String status = "unknown";
    String readyList = "";
    int streamId;

    MediaLoader(VideoPlayerItem owner)
    {
        this.owner = owner;
    }

    final void complete()
    {
        loadState = 2;
    }

    public final void run()
    {
        try
        {
            // Registered under the focused tab before asking, so the GV reply reaches this item.
            asking[THJava.focusIndex] = owner;
            owner.waitForReady();
            // The clip is used only if the item is open, the server gave a status other than
            // "unknown", and an address came.
            if (!closed && !status.equals("unknown") && videoUrl != null)
            {
                if (owner.mode == 1)
                {
                    connection = (StreamConnection) Connector.open(videoUrl);
                    inputStream = connection.openInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    // closed is checked before each read; closing stops the fetch, and data stays
                    // null.
                    while (!closed && (n = inputStream.read(buffer)) > 0)
                    {
                        bytes.write(buffer, 0, n);
                    }
                    inputStream.close();
                    connection.close();
                    inputStream = null;
                    connection = null;
                    data = closed ? null : bytes.toByteArray();
                }
                else if (owner.mode == 2)
                {
                    // In mode 2 the address's own bytes are the clip, used as its locator.
                    data = TextRenderer.toBytes(videoUrl);
                }
                // In mode 0 data stays null; ready only says the address was kept.
                ready = !closed;
            }
        }
        catch (Exception e)
        {
        }
        // Without a clip, openMedia stops waiting and lets the item go.
        stopRequested = !ready;
        // openMedia waits on this loader; the wake-up comes even after an exception.
        synchronized (this)
        {
            notifyAll();
        }
    }
}
