import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A run of characters in a TextLayout's text, from start for length characters, drawn in one font
 * and color, or one image standing for those characters. selectedColor is the color used when the
 * item is selected.
 */
final class TextRun {
    public int start;
    public int length;
    public Font font;
    public int color;
    public int selectedColor;
    public Image image;

    public TextRun(int start, int length, Font font, int color, int selectedColor, Image image) {
        this.start = start;
        this.length = length;
        this.font = font;
        this.color = color;
        this.selectedColor = selectedColor;
        this.image = image;
    }

    public final boolean hasImage() {
        return image != null;
    }
}
