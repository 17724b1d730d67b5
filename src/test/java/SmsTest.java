/*
 * Opens a served messages page, follows one of its links with FIRE and waits for the result
 * MessageBox. Each test then checks the box's text and the outbox file named by the sms.outbox
 * property.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Text messages sent from a page's sms: link through the stand-in SMS network. */
public class SmsTest extends BrowserTest
{
    private File outbox;

    private void followLink(int index) throws Exception
    {
        // The temp file is deleted at once, so it exists afterwards only if something writes to
        // that path, as a sent message does.
        outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        serve();
        start();
        await("the start page", () -> midlet.progress.values[THJava.focusIndex] == 100);
        THJava.sendCommand(THJava.focusIndex, Util.encodeUrl("http://home/sms.page"));
        await("the messages page", () -> "Messages".equals(THJava.tabs[THJava.focusIndex].getTitle()));
        // index + 1 DOWN presses bring the focus to the link at that index.
        for (int i = 0; i <= index; i++)
        {
            press(DOWN);
        }
        press(FIRE);
        await("the result box", () -> THJava.overlay != null);
    }

    @Test
    public void aMessageSentFromALinkArrives() throws Exception
    {
        followLink(0);
        assertEquals(StringTable.get(212), ((MessageBox) THJava.overlay).text);
        String sent = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        assertTrue(sent.contains("to +5550123: Hello"));
    }

    @Test
    public void anEmptyAddressShowsTheFailure() throws Exception
    {
        followLink(1);
        assertEquals(StringTable.get(213), ((MessageBox) THJava.overlay).text);
        assertFalse(outbox.exists());
    }
}
