/**
 * Applies a yes/no preference chosen in a preferences list (Actor mode 30).
 */
final class Preferences
{
    static void apply(String name, boolean value)
    {
    }
}
