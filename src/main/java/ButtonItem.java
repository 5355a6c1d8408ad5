/**
 * Marks a list item that acts as a button: ChatList hands keys to the list, not to its input
 * field, while one is selected.
 */
interface ButtonItem {
}
