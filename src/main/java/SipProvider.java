/**
 * One SIP provider from /sip.txt (name;host;domain). ContactListForm shows its icon, or its name
 * when there is none.
 */
final class SipProvider {
    public String name = "";
    public String host = "";
    public String domain = "";
    public String iconPath = "";
}
