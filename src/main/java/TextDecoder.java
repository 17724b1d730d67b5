import java.io.UnsupportedEncodingException;

/**
 * Turns the UTF-8 text of server replies into strings.
 */
final class TextDecoder
{
    static String decode(byte[] data)
    {
        try
        {
            return new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform's default encoding only when UTF-8 is reported as
            // unsupported.
            return new String(data);
        }
    }
}
