/**
 * Loading progress of each tab in percent, shown in the tab strip.
 */
final class Progress
{
    /**
     * One entry per tab slot; sendCommand sets a tab's entry back to zero.
     */
    int[] values = new int[THJava.itemCount];
}
