/**
 * A server session that takes the keys over: while one is current, `#` goes to it as command
 * 198. state 6 is an active session. Fonts.state keeps the per-tab notice counts.
 */
final class Session
{
    /**
     * Static, so at most one session takes the keys at any time.
     */
    static Session current;
    int state;
    int[] counts = new int[THJava.itemCount];
}
