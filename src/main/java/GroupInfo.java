/**
 * Plain record. network starts at -1 and realJid stays null until set.
 */
final class GroupInfo {
    public String jid = "";
    public byte subscription = 0;
    public String name = "";
    public String group = "";
    public byte network = -1;
    public String text = "";
    public byte presence = 0;
    public String label = "";
    public boolean voiceEnabled = false;
    public byte affiliation = 0;
    public byte role = 0;
    public String realJid = null;
    public boolean secure = false;
    public boolean compressed = false;
}
