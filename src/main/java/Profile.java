/**
 * A connection profile: who the browser presents itself as to the server.
 */
final class Profile
{
    String name;
    String title;
    String subtitle;
    int mode;
    int kind;
    Store store;

    final String getSubtitle()
    {
        // startApp sets this to the server's host name for every profile.
        return subtitle;
    }
}
