/**
 * A group chat bookmark, kept in Settings.rooms under "room@host". A room with connect set is
 * joined each time the presence is set.
 */
final class Room {
    public String room;
    public String host;
    public String nick;
    public boolean connect;
    public boolean popup;
}
