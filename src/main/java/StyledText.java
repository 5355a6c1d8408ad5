import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class StyledText
{
	public String text  = "";
	public Font   font  = Font.getDefaultFont();
	public int    color = 0x00FFFFFF;
	public int    padding = 0;
	public Image  image;

	public StyledText(String text, Font font, int color, int padding)
	{
		this(text, font, color, padding, null);
	}

	/**
	 * image may be null; the four-argument form passes null, and hasImage then reports false.
	 */
	public StyledText(String text, Font font, int color, int padding, Image image)
	{
		this.text   = text;
		this.font   = font;
		this.color  = color;
		this.padding= padding;
		this.image  = image;
	}

	public final boolean hasImage() {
		return image != null;
	}
}
