/**
 * The type of the listener a ChatList holds; ChatList only stores and returns it.
 */
interface ChatListener {
}
