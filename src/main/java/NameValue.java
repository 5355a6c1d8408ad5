/**
 * Holds a key and a value; the third constructor argument is ignored.
 */
final class NameValue {

  public String key;
  public String value;

  public NameValue(String k, String v, String t) {
      this.key = "";
      this.value = "";
      this.key = k;
      this.value = v;
  }
}
