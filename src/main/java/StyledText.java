/*
 * A mutable text run that bundles a string, a font, normal and selected colours and an optional
 * image. The fields have defaults, but both constructors overwrite all of them, and the
 * four-argument one sets the image to null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class StyledText
{
	public String text  = "";
	public Font   font  = Font.getDefaultFont();
	public int    color = 0x00FFFFFF;
	public int    selectedColor = 0;
	public Image  image;

	public StyledText(String text, Font font, int color, int selectedColor)
	{
		this(text, font, color, selectedColor, null);
	}

	public StyledText(String text, Font font, int color, int selectedColor, Image image)
	{
		this.text   = text;
		this.font   = font;
		this.color  = color;
		this.selectedColor= selectedColor;
		this.image  = image;
	}

	public final boolean hasImage() {
		return image != null;
	}
}
