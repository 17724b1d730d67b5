/**
 * The mode of the current session's list view; value 0 is its plain list.
 */
final class Mode
{
    static Mode current;
    static int value;

    final void reset()
    {
        // value is static, so this clears it whatever instance it is called on.
        value = 0;
    }
}
