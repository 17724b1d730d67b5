/**
 * Data handed to a screen that THJava.switchTo shows; the error screen takes none.
 */
final class ScreenData
{
}
