/*
 * A list row that toggles a boolean and swaps its left image between two cached images to show the
 * state. The constructor builds the label with the owner's title font, then lays out once. Key
 * presses and taps on the image area both call setChecked and then fireAction(12), and the
 * parent's handlers still run afterwards. Painting draws the hover fill before the parent content
 * so the text and image sit on top, then frames the image.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class CheckBoxItem extends ListItem2
{
	protected Font  font;
	protected boolean checked;
	private int       borderColor = 0x002255BB;
	private int       fillColor   = 0x00D6D9E5;
	/**
	 * Read from the owner once, at construction.
	 */
	private int       unfocusedBorderColor;
	/**
	 * The dotted frame around the whole row is drawn only when this flag and mouseOver are both
	 * true.
	 */
	protected boolean highlighted  = false;

	public CheckBoxItem(FormHost owner, String label, boolean checked)
	{
		super(owner, new TextLayout(label, owner.getTitleFont(), owner.getTextColor()), ImageCache.getImage(checked ? 36 : 35), true, null);
		anchorMode  = 1;

		this.checked    = checked;
		transparent     = true;

		font            = owner.getTitleFont();
		resizeFonts     = false;

		unfocusedBorderColor = owner.getBorderColor();

		// layout
		resize(width, height);
	}

	public final void paint(Graphics graphics, boolean mouseOver)
	{
		// prehilite
		if (mouseOver)
		{
			graphics.setColor(fillColor);
			// The fill covers the content height, which is a quarter of a font height taller than
			// the parent's.
			graphics.fillRect(0, 0, width, getContentHeight());
		}

		super.paint(graphics, mouseOver);  // contains the bitmap

		int x, y;
		x = 0;
		// Image top is centred in height2 when anchorMode is 0, otherwise it sits at paddingV. The
		// constructor sets anchorMode to 1. Example for mode 0: height2 30 and a 16-pixel image
		// give y = 15 - 8 = 7.
		y = (anchorMode == 0) ? (height2/2 - leftImage.getHeight()/2) : paddingV;
		x = paddingH;

		// frame the bitmap if mouse over
		graphics.setColor(mouseOver ? borderColor : unfocusedBorderColor);
		if (mouseOver)
		{
			graphics.drawRect(x,   y,   leftImage.getWidth()-1, leftImage.getHeight()-1);
			// The inner rectangle is inset by one pixel, so the frame is two pixels thick.
			graphics.drawRect(x+1, y+1, leftImage.getWidth()-2-1, leftImage.getHeight()-2-1);
		}

		if (mouseOver && highlighted)
		{
			graphics.setColor(borderColor);
			graphics.setStrokeStyle(Graphics.DOTTED);
			graphics.drawRect(0, 0, width-1, height2-1);
		}

	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked)
	{
		this.checked = checked;
		// The image is swapped together with the flag so the next paint shows the new state.
		leftImage    = ImageCache.getImage(checked ? 36 : 35);
	}

	public final void setTextColor(int color)
	{
		super.setTextColor(color);
	}

	public final void onKey(int key)
	{
		// toggle check
		if (key == 8 || key == -13)
		{
			setChecked(!checked);
			// Toggling happens before the action fires, so a listener reading isChecked sees the
			// new value.
			fireAction(12);
		}
		super.onKey(key);
	}

	public final void onPress(int x, int y)
	{
		// toggle if checkbox clicked
		int x2, y2;
		x2 = 0;
		// This is the same image position as in paint, so the hit box matches the drawn frame. The
		// right and bottom edges are exclusive.
		y2 = (anchorMode == 0) ? (height2/2 - leftImage.getHeight()/2) : paddingV;
		x2 = paddingH;
		if (x >= x2 && x < x2 + leftImage.getWidth() && y >= y2 && y < y2 + leftImage.getHeight())
		{
			setChecked(!checked);
			fireAction(12);
		}

		super.onPress(x, y);
	}

	public final int getContentHeight()
	{
		// Example: a parent height of 40 and a 16-pixel font give 40 + 4 = 44.
		return super.getContentHeight() + font.getHeight()/4;
	}

}
