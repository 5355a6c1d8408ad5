/**
 * A mutable pair of public string fields, key and value.
 */
final class KeyValue {
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key = "";
    public String value = "";
}
