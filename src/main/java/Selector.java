import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Opens what the main menu's entries choose; getPage is the screen to show. Kind 0 is an editor
 * whose text mode says what it is for (3: an address to open; its Stored command lists the tab's
 * last addresses), 5 the bookmarks (asked from the server), 3 the settings and 4 the profiles.
 * Settings and profiles are callback lists (Actor mode 148) that report the choice to run.
 */
final class Selector implements javax.microedition.lcdui.CommandListener, Callback
{
    static int mode;
    private Displayable page;
    private int slot;
    private int kind;

    Selector(int kind, Object data, Actor caller, int index)
    {
        this.kind = kind;
        // The tab is fixed here, so commands and lists go to the tab shown when the menu opened,
        // even if focus moves later.
        slot = THJava.focusIndex;
        page = THJava.instance.getCanvas();
        String[] entries = null;
        if (kind == 0)
        {
            TextBox editor = new TextBox(StringTable.get(425), "http://", 256, TextField.URL);
            editor.addCommand(new Command("OK", Command.OK, 1));
            editor.addCommand(new Command(StringTable.get(20), Command.BACK, 2));
            editor.addCommand(new Command(StringTable.get(429), Command.SCREEN, 3));
            editor.setCommandListener(this);
            page = editor;
        }
        else if (kind == 5)
        {
            // Bookmarks come as a server reply, so page stays the canvas.
            THJava.sendCommand(slot, "<LS 25>\r\n");
        }
        else if (kind == 3)
        {
            // Entries follow the order of NAMES with texts from 430 on; run maps a choice back
            // through that same order.
            entries = new String[Preferences.NAMES.length];
            for (int i = 0; i < entries.length; i++)
            {
                entries[i] = StringTable.get(430 + i);
            }
        }
        else if (kind == 4)
        {
            entries = new String[Fonts.profiles.length];
            for (int i = 0; i < entries.length; i++)
            {
                entries[i] = Fonts.profiles[i].name;
                // Preselects the profile in use; if none matches, the caller's index stays.
                index = (Fonts.profiles[i] == Fonts.profile) ? i : index;
            }
        }
        if (entries != null)
        {
            // Title 421 for settings, 426 for profiles.
            Actor list = new Actor(entries, StringTable.get(421 + ((kind == 3) ? 0 : 5)), index, 148, slot);
            // The list reports its choice to run on this selector.
            list.payload = this;
            list.showSecondaryMenu();
        }
    }

    final Displayable getPage()
    {
        return page;
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Every command brings the canvas back, Back included.
        GameView.show(THJava.instance.getCanvas());
        // mode is static and shared by all selectors; only mode 3 sends the text as an address.
        if (c.getCommandType() == Command.OK && mode == 3)
        {
            THJava.sendCommand(slot, Util.encodeUrl(((TextBox) d).getString()));
        }
        else if (c.getCommandType() == Command.SCREEN && Fonts.store.urls[slot] != null)
        {
            // Offered only when this tab has stored addresses.
            new Actor(Fonts.store.urls[slot], StringTable.get(429), 0, 24, slot).showSecondaryMenu();
        }
    }

    /** A setting opens its off/on list (mode 30); a profile becomes the one in use. */
    public final void run(int choice, Object data)
    {
        if (kind == 3)
        {
            // Preselects off (0) or on (1) from the setting's current value.
            Actor list = new Actor(new String[] {StringTable.get(434), StringTable.get(435)}, StringTable.get(430 + choice),
                                   Preferences.get(Preferences.NAMES[choice]) ? 1 : 0, 30, slot);
            // The list carries the setting's name so that its choice can be applied to that
            // setting.
            list.payload = Preferences.NAMES[choice];
            list.showSecondaryMenu();
        }
        else
        {
            // Any kind other than 3 is taken as the profile list; the choice indexes
            // Fonts.profiles in list order.
            Fonts.profile = Fonts.profiles[choice];
        }
    }

    /** Selector screens hold no select boxes of their own, so a choice needs nothing more. */
    final void onSelect(Page field, int index)
    {
    }
}
