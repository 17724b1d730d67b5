/*
 * Draws a labelled text field and edits its value on the phone's full-screen TextBox. activate
 * builds the editor with this field as its command listener and shows it. commandAction always
 * returns to the browser canvas first; only OK copies the edited text, sets Util.dirty and, for
 * type 5, sends the value before the tab is refreshed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text field of a page under its label. Fire edits the text on the phone's own editor; a
 * field of type 5 holds an address, which is opened when the edit is done.
 */
final class FormField extends Widget implements javax.microedition.lcdui.CommandListener
{
    private String label;
    String value;
    private TextRenderer renderer;
    private TextBox editor;

    FormField(String label, String value, int type, TextRenderer renderer, int x, int y, int width)
    {
        this.label = label;
        this.value = value;
        this.type = type;
        this.renderer = renderer;
        // Two text rows plus 6 pixels: with a renderer height of 12 the label takes rows 0 to 11
        // and the box starts at 14 with height 15, so it ends at row 29 inside a height of 30.
        setBounds(x, y, width, renderer.getHeight() * 2 + 6);
    }

    final boolean isFocusable()
    {
        return true;
    }

    final String getText()
    {
        // The value is URL-encoded here, and this is also the text sent for a type 5 field.
        return Util.encodeUrl(value);
    }

    final void activate()
    {
        // A new editor is built on each activation with the current value, up to 256 characters;
        // type 5 asks the phone for URL input.
        editor = new TextBox(label, value, 256, (type == 5) ? TextField.URL : TextField.ANY);
        editor.addCommand(new Command("OK", Command.OK, 1));
        editor.addCommand(new Command(StringTable.get(20), Command.BACK, 2));
        editor.setCommandListener(this);
        GameView.show(editor);
    }

    public final void commandAction(Command c, Displayable d)
    {
        // The canvas comes back for either command, so Back simply drops the edit and leaves value
        // as it was.
        GameView.show(THJava.instance.getCanvas());
        if (c.getCommandType() == Command.OK)
        {
            value = editor.getString();
            Util.dirty = true;
            if (type == 5)
            {
                // Sent with the field's slot only after value has been replaced, so the server
                // gets the new, encoded text.
                THJava.sendCommand(slot, getText());
            }
            THJava.refresh();
        }
    }

    final void paint(Graphics g)
    {
        int sx = screenX();
        int sy = screenY();
        int rowHeight = renderer.getHeight();
        g.setColor(0);
        renderer.paint(g, label, sx, sy + renderer.getBaseline());
        g.setColor((GameView.focused == this) ? 0xDDE6FF : 0xFFFFFF);
        g.fillRect(sx, sy + rowHeight + 2, getWidth() - 1, rowHeight + 3);
        g.setColor((GameView.focused == this) ? 0x0F49D4 : 0x808080);
        g.drawRect(sx, sy + rowHeight + 2, getWidth() - 1, rowHeight + 3);
        g.setColor(0);
        // The value is cut to fit 3 pixels inside each side of the box.
        renderer.paint(g, TextFit.fit(value, getWidth() - 6, renderer, -1), sx + 3,
                       sy + rowHeight + 4 + renderer.getBaseline());
    }
}
