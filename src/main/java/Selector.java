import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Opens what the main menu's entries choose: kind 0 an editor whose text mode says what it is
 * for (3: an address to open), 5 the bookmarks, 3 the settings, 4 the profiles. getPage is the
 * screen to show.
 */
final class Selector implements javax.microedition.lcdui.CommandListener
{
    static int mode;
    private Displayable page;
    private int slot;

    Selector(int kind, Object data, Actor caller, int index)
    {
        slot = THJava.focusIndex;
        page = THJava.instance.getCanvas();
        if (kind == 0)
        {
            TextBox editor = new TextBox(StringTable.get(425), "http://", 256, TextField.URL);
            editor.addCommand(new Command("OK", Command.OK, 1));
            editor.addCommand(new Command(StringTable.get(20), Command.BACK, 2));
            editor.setCommandListener(this);
            page = editor;
        }
    }

    final Displayable getPage()
    {
        return page;
    }

    public final void commandAction(Command c, Displayable d)
    {
        GameView.show(THJava.instance.getCanvas());
        if (c.getCommandType() == Command.OK && mode == 3)
        {
            THJava.sendCommand(slot, Util.encodeUrl(((TextBox) d).getString()));
        }
    }

    /** Selector screens hold no select boxes of their own, so a choice needs nothing more. */
    final void onSelect(Page field, int index)
    {
    }
}
