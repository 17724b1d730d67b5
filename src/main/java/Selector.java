import javax.microedition.lcdui.Displayable;

/**
 * Opens the lists of the main menu.
 */
final class Selector
{
    static int mode;
    private Displayable page;

    Selector(int kind, Object data, Actor caller, int index)
    {
        page = THJava.instance.getCanvas();
    }

    final Displayable getPage()
    {
        return page;
    }

    final void onSelect(Page field, int index)
    {
    }
}
