/**
 * Receives the commands of the buttons that report to an owner, such as the tab strip's two
 * scroll buttons.
 */
interface CommandListener
{
    /**
     * source lets one owner tell its buttons apart.
     */
    void onCommand(Widget source, int command);
}
