/*
 * A label-less, empty platform TextField holding up to 500 characters.
 */
import javax.microedition.lcdui.TextField;

final class TextInputField extends TextField implements TextEditable
{
	public TextInputField()
	{
		super(null, null, 500, 0);
	}
}
