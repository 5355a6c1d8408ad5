/**
 * A mutable message record with package-visible fields, created unread with a count of zero and
 * empty strings.
 */
final class MessageInfo {
    int kind = 1;
    String text = "";
    String sender = "";
    boolean unread = true;
    int count = 0;
    String extra = "";
    int position = 0;
}
