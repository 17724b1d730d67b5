/**
 * Tabs whose view is blocked by a popup of their own; the strip stays pinned over them.
 */
final class Blocked
{
    /**
     * Indexed by tab slot, like the other per-tab arrays.
     */
    static boolean[] flags = new boolean[THJava.itemCount];
}
