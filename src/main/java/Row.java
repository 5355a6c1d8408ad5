/**
 * One SIP account: the connection settings SipAccountForm edits, and the label and detail that
 * MenuForm2 shows as the row's two columns.
 */
final class Row {
    public String login = "";
    public String password = "";
    public String domain = "";
    public String transport = "";
    public String label = "";
    public String detail = "";
    public int port;
    public boolean enabled;
    public boolean outbound;
}
