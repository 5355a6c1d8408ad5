/**
 * One item of a service discovery (disco#items) reply.
 */
final class DiscoItem {
    public String jid;
    public String name;
    public String node;

    public DiscoItem(String jid, String name, String node) {
        this.jid = jid;
        this.name = name;
        this.node = node;
    }
}
