/**
 * A bookmark or list item from the server, also the data of a tab's entry. type 1 is one kept
 * only on the phone.
 */
final class Bookmark
{
    int type;
    String id = StringTable.empty;
    String name = "";
    /**
     * Unlike id and name, iconName starts as null.
     */
    String iconName;
    int kind;
    int flagB;

    final String getLabel()
    {
        return name;
    }
}
