/**
 * Mutable holder for one string that starts empty, not null.
 */
final class TextValue {
    String text = "";
}
