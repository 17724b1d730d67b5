/**
 * The product's name and version and the request flags.
 */
final class Util
{
    /** Set once a page's form was changed and not sent yet. */
    static boolean dirty;
    /** Leaves the host line out of bookmark requests. */
    static boolean compact;
    static String name = "";
    static String version = "";

    /** The command that asks the server for a page. */
    static String encodeUrl(String url)
    {
        return "<url," + url + ">\r\n";
    }
}
