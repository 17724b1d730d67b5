import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The fonts and text renderers, the Graphics of the page buffer that paint code draws into, and
 * the state of the page and profile in use.
 */
final class Fonts
{
    static Font textFont;
    static Font titleFont;
    /** Draws into the page buffer that GameView shows. */
    static Graphics graphics;
    /** The tab shown; handleKey reads its mode. */
    static Tab activePage;
    static Session state = new Session();
    static Profile profile;
    /** The profiles of the JAD's Profiles setting; the first is in use at the start. */
    static Profile[] profiles;
    static Store store = new Store();
    static String hostName = "";

    private static TextRenderer[] renderers = new TextRenderer[6];

    static void init()
    {
        // Made once; later calls keep the fonts already there.
        if (textFont == null)
        {
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
    }

    /**
     * Size 1 is small, 2 medium and 3 large text.
     */
    static TextRenderer get(int size, boolean bold)
    {
        // Two slots per size, plain then bold, so size must be 1 to 3; size 3 bold is index 5, the
        // last of the six.
        int index = (size - 1) * 2 + (bold ? 1 : 0);
        // Each renderer is made on first use and reused after.
        if (renderers[index] == null)
        {
            int fontSize = (size == 1) ? Font.SIZE_SMALL : (size == 2) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
            renderers[index] = new TextRenderer(Font.getFont(Font.FACE_SYSTEM,
                    bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize));
        }
        return renderers[index];
    }

    /** The command that names the profile a stored address belongs to, "" without one. */
    static String getName()
    {
        // With a profile named A this gives "<PF A>\r\n".
        return (profile == null) ? "" : "<PF " + profile.name + ">\r\n";
    }
}
