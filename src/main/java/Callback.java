/**
 * Receives the choice made in a callback list (Actor mode 148).
 */
interface Callback
{
    void run(int choice, Object data);
}
