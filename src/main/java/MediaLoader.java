import java.io.InputStream;

import javax.microedition.io.StreamConnection;

/**
 * Loads a media item's clip.
 */
final class MediaLoader extends Thread
{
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
    }
}
