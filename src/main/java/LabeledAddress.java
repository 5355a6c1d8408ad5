/**
 * Pairs an address with a display name, falling back to the address itself when the name is empty.
 */
final class LabeledAddress {
    private String address;
    private String displayName;

    public LabeledAddress(String name, String address) {
        this.address = address;
        this.displayName = (name.length() > 0)? name : address;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String getAddress() {
        return address;
    }

}
