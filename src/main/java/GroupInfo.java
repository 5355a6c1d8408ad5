/**
 * Plain record. status starts at -1 and password stays null until set.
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
    public boolean enabled = false;
    public byte kind = 0;
    public byte flags = 0;
    public String password = null;
    public boolean secure = false;
    public boolean compressed = false;
}
