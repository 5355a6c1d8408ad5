/**
 * Text editing contract: read, replace and insert text at a caret.
 */
interface TextEditable {
	public void setString(String text);
	public String getString();
	public int getCaretPosition();
	public void insert(String str, int position);
}
