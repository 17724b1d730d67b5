/*
 * Runs file transfers end to end between a served copy of the site folder and a phone folder that
 * the emulator's file connections use as their root. Each test calls begin, which builds both
 * under a new temporary directory, serves the copy and waits for the start page's title, and
 * removeTheFolders deletes that directory after the test. The tests then press keys and wait on
 * the list screen in GameView.current and its mode, on Store's names and path, on the jobs in
 * Job.jobs and on the bytes of the files on both sides.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** File transfers: the phone's folders, sending, fetching and the downloads list. */
public class TransferTest extends BrowserTest
{
    /**
     * Set by begin and walked by removeTheFolders after every test, so each test here calls begin
     * before anything else.
     */
    private Path temp;
    private File site, phone;

    /**
     * Serves a copy of the site (uploads land in it), gives the phone the root c with docs/ and
     * note.txt, and starts on the page.
     */
    private void begin(String page, String title) throws Exception
    {
        temp = Files.createTempDirectory("transfer");
        site = temp.resolve("site").toFile();
        phone = temp.resolve("phone").toFile();
        // The walk yields the root first and each folder before its contents, so the first copy
        // makes the site folder and Files.copy makes every folder before any file is copied into
        // it.
        for (Path p : (Iterable<Path>) Files.walk(Paths.get("site"))::iterator)
        {
            Files.copy(p, site.toPath().resolve(Paths.get("site").relativize(p).toString()));
        }
        new File(phone, "c/docs").mkdirs();
        Files.write(new File(phone, "c/note.txt").toPath(), "one\ntwo".getBytes());
        // Makes the emulator's file connections resolve under the phone folder, so the phone's
        // root lists the single root c made above.
        new org.microemu.cldc.file.FileSystem().registerImplementation(Collections.singletonMap("fsRoot", phone.getPath()));
        serve(site.getPath());
        properties.put("Start-Page", page);
        start();
        // Returns only once the focused tab's title equals title, so the key presses that follow
        // act on the loaded page.
        await(title, () -> title.equals(THJava.tabs[THJava.focusIndex].getTitle()));
    }

    @After
    public void removeTheFolders() throws Exception
    {
        try (java.util.stream.Stream<Path> paths = Files.walk(temp))
        {
            // Reverse order puts each path before its parent, because File.delete cannot remove a
            // folder that still has entries.
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private Actor list()
    {
        // Casts whatever screen is current; where the screen may not have appeared yet, callers
        // check instanceof Actor before calling this.
        return (Actor) GameView.current;
    }

    /** Chooses the entry named name in the file list shown. */
    private void choose(String name) throws Exception
    {
        // The list keeps two entries in Store.names for each row, so a name at index 5 is row 2
        // and takes two DOWN presses before FIRE. A name that is absent gives -1 / 2 = 0, so FIRE
        // picks the first row.
        for (int i = Store.names.indexOf(name) / 2; i > 0; i--)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    private Job job(int i)
    {
        return (Job) Job.jobs.elementAt(i);
    }

    private byte[] bytes(File f)
    {
        try
        {
            return Files.readAllBytes(f.toPath());
        }
        catch (Exception e)
        {
            // A missing or unreadable file gives null, which Arrays.equals treats as unequal, so
            // the awaits on it keep polling until the file is complete.
            return null;
        }
    }

    @Test
    public void browsesThePhonesFoldersFromTheRootAndBack() throws Exception
    {
        begin("http://home/index.html", "Home");
        press('0');
        assertEquals(20, list().getMode());
        // Index 1 is the first row's name, which is how choose maps entries to rows.
        assertEquals("/c/", Store.names.elementAt(1));
        press(FIRE);
        choose("docs/");
        assertEquals("/c/docs/", Store.path);
        choose("..");
        assertEquals("/c/", Store.path);
        choose("..");
        assertEquals("/", Store.path);
        assertEquals(20, list().getMode());
    }

    @Test
    public void sendsAPhoneFileToTheServer() throws Exception
    {
        begin("http://home/index.html", "Home");
        press('0', FIRE, LEFT_SOFT, DOWN, FIRE);
        await("the folder's files", () -> GameView.current instanceof Actor && list().getMode() == 21);
        choose("note.txt");
        File sent = new File(site, "files/note.txt");
        // Polls until the uploaded copy in the served site holds exactly the bytes written to
        // note.txt in begin.
        await("the file on the server", () -> java.util.Arrays.equals("one\ntwo".getBytes(), bytes(sent)));
        await("the message", () -> THJava.overlay instanceof MessageBox);
    }

    @Test
    public void fetchesALinkedFileIntoAChosenFolderAndOpensIt() throws Exception
    {
        begin("http://home/files.page", "Server files");
        press(DOWN, FIRE, DOWN, FIRE);
        java.lang.reflect.Field text = MessageBox.class.getDeclaredField("text");
        text.setAccessible(true);
        // The message shown for the link must mention the host name held in Fonts.hostName.
        assertTrue(((String) text.get(THJava.overlay)).contains(Fonts.hostName));
        press(FIRE, FIRE, DOWN, DOWN, FIRE);
        assertEquals(29, list().getMode());
        press(FIRE);
        choose("docs/");
        press(FIRE);
        await("the offer", () -> GameView.current instanceof Actor && list().getMode() == 28);
        press(FIRE);
        await("the download", () -> Job.jobs.size() == 1 && job(0).kind == 3);
        // The fetched copy under c/docs must match the served file byte for byte.
        assertArrayEquals(bytes(new File(site, "files/readme.txt")), bytes(new File(phone, "c/docs/readme.txt")));
        press('9');
        paint();
        // After 9 and a paint, the first loadNames entry joins the phone path and the job's state
        // text with a newline.
        assertEquals("/c/docs/readme.txt\nDone 100%", Job.loadNames()[0]);
        press(LEFT_SOFT, FIRE);
        await("the file as a page", () -> "readme.txt".equals(THJava.tabs[THJava.focusIndex].getTitle()));
    }

    @Test
    public void fetchHereFetchesAServerFileThePhonePicks() throws Exception
    {
        begin("http://home/index.html", "Home");
        press('0', FIRE);
        choose("docs/");
        press(DOWN, DOWN, FIRE);
        await("the server's files", () -> GameView.current instanceof Actor && list().getMode() == 31);
        press(FIRE);
        await("the download", () -> Job.jobs.size() == 1 && job(0).kind == 3);
        // The download's target path lies under the folder chosen before the fetch.
        assertTrue(job(0).file.startsWith("/c/docs/"));
    }

    @Test
    public void downloadsPauseResumeFailAndAreRemovedOrCleared() throws Exception
    {
        begin("http://home/index.html", "Home");
        // 1 << 24 is 16777216 bytes, large enough that the first bytes arrive well before the end.
        // The values cycle every 251 bytes, so a resume at a wrong offset would give a copy that
        // differs from big.
        byte[] big = new byte[1 << 24];
        for (int i = 0; i < big.length; i++)
        {
            big[i] = (byte) (i % 251);
        }
        Files.write(new File(site, "files/big.bin").toPath(), big);
        Files.write(new File(site, "home/t.page").toPath(), "title T\nlink 3 http://files/big.bin Big\nlink 3 http://files/gone.txt Gone\n".getBytes());
        // Loads the page by command instead of by keys, since the page is written after the start.
        THJava.sendCommand(THJava.focusIndex, Util.encodeUrl("http://home/t.page"));
        await("the page", () -> "T".equals(THJava.tabs[THJava.focusIndex].getTitle()));
        // Fixes the target folder to /c/, which is where the later checks look for big.bin.
        Store.selectedPath = "/c/";
        press(DOWN, FIRE, FIRE);
        // Waiting for the first bytes makes the pause below land during the transfer and not
        // before it.
        await("the first bytes", () -> job(0).done > 0);
        press('9', LEFT_SOFT, FIRE);
        assertEquals(1, job(0).kind);
        // The pause gives the writer time to stop, so the byte count on the job and the partial
        // file on disk agree when compared.
        Thread.sleep(200);
        File fetched = new File(phone, "c/big.bin");
        assertTrue(job(0).done < big.length);
        assertEquals(job(0).done, fetched.length());
        press(LEFT_SOFT, FIRE);
        await("the resumed download", () -> job(0).kind == 3);
        // The resumed download continues from the partial file, so the whole copy must equal big.
        assertArrayEquals(big, bytes(fetched));
        press(LEFT_SOFT, DOWN, FIRE);
        assertEquals(0, Job.jobs.size());
        press(RIGHT_SOFT, DOWN, DOWN, FIRE, FIRE);
        await("the failed download", () -> Job.jobs.size() == 1 && job(0).kind == 4);
        // The file now exists on the server, so the retry started next can succeed where the first
        // attempt failed.
        Files.write(new File(site, "files/gone.txt").toPath(), "back".getBytes());
        press('9', LEFT_SOFT, FIRE);
        await("the retried download", () -> job(0).kind == 3);
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(0, Job.jobs.size());
    }
}
