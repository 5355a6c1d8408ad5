/*
 * A list row for a keypad entry that can show a key image on the left, an expand marker on the
 * right and an optional separator strip underneath. The constructor sets fixed padding and indents
 * before calling resize. resize adds one pixel to height2 after the parent's layout.
 * getContentHeight adds the footer below height2, and paint draws it there as a background band
 * with a dark and a light line. Pressing key 5 on an expandable row fires action 4 instead of
 * reaching the parent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class KeyItem extends ListItem2
{
	private int     index;
	private boolean expandable;
	private int     keyChar;
	private boolean hasFooter;
	private int     footerHeight;

	public KeyItem(FormHost owner, int index, String label, boolean expandable, int keyChar, boolean hasFooter, Image backgroundImage)
	{
		super(owner, new TextLayout(label, owner.getFont(), owner.getSelectedTextColor(), owner.getTextColor()), null, true, backgroundImage);
		this.index  = index;
		paddingV    = 0;
		paddingH    = 2;
		indent      = 8;
		trailing    = 8;
		centerVertically = 1;

		// The footer is a quarter of the font height but at least 6 pixels: a 16-pixel font gives
		// max(4, 6) = 6, and a 32-pixel font gives 8.
		footerHeight = Math.max(owner.getFont().getHeight() / 4, 6);

		this.expandable = expandable;
		this.keyChar    = keyChar;

		// A keyChar of 0 means no key image. Characters other than the digits, * and # get null
		// from imageForKey.
		if (this.keyChar != 0) {
			leftImage = imageForKey((char) this.keyChar);
		}

		this.hasFooter   = hasFooter;
		if (expandable) {
			rightImage   = ImageCache.getImage(27);
		}

		// layout
		resize(width, height);
	}

	private final static Image imageForKey(char c)
	{
		switch (c)
		{
			case '0': return ImageCache.getImage(6);
			case '1': return ImageCache.getImage(7);
			case '2': return ImageCache.getImage(8);
			case '3': return ImageCache.getImage(9);
			case '4': return ImageCache.getImage(10);
			case '5': return ImageCache.getImage(11);
			case '6': return ImageCache.getImage(12);
			case '7': return ImageCache.getImage(13);
			case '8': return ImageCache.getImage(14);
			case '9': return ImageCache.getImage(15);
			case '*': return ImageCache.getImage(16);
			case '#': return ImageCache.getImage(17);
			default: return null;
		}
	}

	public final void paint(Graphics graphics, boolean mouseOver)
	{
		super.paint(graphics, mouseOver);

		// hilite
		if (mouseOver)
		{
			// Darker top and left edges with lighter right and bottom edges, each shifted by 64
			// from the owner's background, make the row look pressed in.
			graphics.setColor(AppUtils.adjustBrightness(getOwner().getBackgroundColor(), -64));
			graphics.drawLine(0, 0, 0, height2-1);
			graphics.drawLine(0, 0, width-1, 0);
			graphics.setColor(AppUtils.adjustBrightness(getOwner().getBackgroundColor(), 64));
			graphics.drawLine(width-1, 0, width-1, height2-1);
			graphics.drawLine(width-1, height2-1, 0, height2-1);
		}

		if (hasFooter)
		{
			int y = height2;
			graphics.setColor(getOwner().getBackgroundColor());
			graphics.fillRect(0, y, width, footerHeight);
			graphics.setColor(AppUtils.adjustBrightness(getOwner().getBackgroundColor(), -64));
			// Two adjacent lines at the footer's middle form an etched divider. For example, a
			// footerHeight of 6 puts them at height2 + 3 and height2 + 4.
			graphics.drawLine(0, y + footerHeight/2, width-1, y + footerHeight/2);
			graphics.setColor(AppUtils.adjustBrightness(getOwner().getBackgroundColor(), 64));
			graphics.drawLine(0, y + footerHeight/2 + 1, width-1, y + footerHeight/2 + 1);
		}
	}
	
	public final void resize(int width, int height)
	{
		super.resize(width, height);
		this.height2++;
	}

	public final int getContentHeight()
	{
		// The footer height counts only when hasFooter is set, matching the strip that paint draws
		// below height2.
		return height2 + (hasFooter ? footerHeight : 0);
	}

	public final boolean isExpandable() {
		return expandable;
	}

	public final int getKeyChar() {
		return keyChar;
	}

	public final void onKey(int key)
	{
		if (key == 5 && expandable)
		{
			fireAction(4);
		}
		else super.onKey(key);

	}

	public final int getIndex() {
		return index;
	}
}
