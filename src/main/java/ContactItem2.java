/*
 * Builds one roster row: a left status icon, a right network icon, and text with the contact's
 * name on the first line and an optional grey status line. The constructor picks the icons from
 * the contact's presence, secure and compressed flags and network, then calls resize, which
 * rebuilds the text for the current width and hands it to ListItem2 for layout. paint fills the
 * selection colour when focused, lets the base class draw, then draws a grey separator along the
 * bottom. Icon choice rests on the static lookups getStatusIcon and getTypeIcon.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ContactItem2 extends ListItem2
{
	// contact reference
	private GroupInfo contact;

	
	public ContactItem2(FormHost ownerForm, GroupInfo contact)
	{
		// The plain name layout given to the base class is replaced by the two-line layout built
		// in resize.
		super(ownerForm, new TextLayout(contact.name, ownerForm.getFont(), 0), null, true, null);

		this.contact = contact;
		transparent = true;
		
		// setup item
		leftImage = getStatusIcon(this.contact.presence);
		
		// Order matters: the compressed icon overrides the secure icon, which overrides the
		// presence icon.
		if (this.contact.secure)
		{
			leftImage = ImageCache.getImage(5);
		}
		if (this.contact.compressed)
		{
			leftImage = ImageCache.getImage(4);
		}
		
		rightImage = getTypeIcon(this.contact.network);
		
		// A contact on network 6 without voice shows no right icon.
		if (this.contact.network == 6 && !this.contact.voiceEnabled)
		{
			rightImage = null;
		}
		
		anchorMode = 1;
		
		// layout item
		resize(width, height);
	}
	
	/**
	 * Presence 4 reuses the image of 1 and 5 that of 2; any other unknown value returns null,
	 * leaving no left icon.
	 */
	public static Image getStatusIcon(int status)
	{
		switch (status)
		{
			case 0:
				return ImageCache.getImage(0);

			case 1:
				return ImageCache.getImage(1);

			case 2:
				return ImageCache.getImage(2);

			case 3:
				return ImageCache.getImage(3);

			case 4:
				return ImageCache.getImage(1);

			case 5:
				return ImageCache.getImage(2);
				
			default: return null;
		}
	}
	
	/**
	 * Unknown network types return null, so the row shows no right icon.
	 */
	public static Image getTypeIcon(int type)
	{
		switch (type)
		{
			case 1:
				return ImageCache.getImage(38);
				
			case 2:
				return ImageCache.getImage(18);
				
			case 3:
				return ImageCache.getImage(19);
				
			case 4:
				return ImageCache.getImage(20);
				
			case 5:
				return ImageCache.getImage(21);
				
			case 6:
				return ImageCache.getImage(22);
				
			case 7:
				return ImageCache.getImage(23);
				
			case 8:
				return ImageCache.getImage(31);
				
			case 9:
				return ImageCache.getImage(25);

			case 10:
				return ImageCache.getImage(26);
				
			default: return null;
		}
	}
	
	public final void paint(Graphics g, boolean focused)
	{
		if (focused)
		{
			// item background
			g.setColor(getOwner().getSelectionColor());
			g.fillRect(0, 0, width, height2);
		}
		
		super.paint(g, focused);

		g.setStrokeStyle(0);
		g.setColor(0xC0C0C0);
		g.drawLine(0, getContentHeight() - 1, width - 1, getContentHeight() - 1);
	}
	
	public final void resize(int w, int h)
	{
		try
		{
			// While contact is still null only the size is stored and no text is built.
			if (contact == null)
			{
				this.width = w;
				this.height = h;
				return;
			}

			// determine text area width
			int maxWidth = w;
			// The text gets what remains after icons with their gaps, indent and trailing, e.g. w
			// 176 with two 16-pixel icons, imageGap 4, indent 2 and trailing 2 leaves
			// 176-20-20-2-2 = 132.
			maxWidth -= leftImage  != null? leftImage.getWidth()  + imageGap : 0;
			maxWidth -= rightImage != null? rightImage.getWidth() + imageGap : 0;
			maxWidth -= indent;
			maxWidth -= trailing;

			Font font = getOwner().getFont();
			
			// build item title
			TextLayout layout = new TextLayout(contact.name, font, 0);
			// The name is cut to one wrapped line, and only the first segment of that line is
			// kept.
			layout.maxLines = 1;
			layout.wrapLines(maxWidth, false);
			
			Vector lines = new Vector();
			
			// add first line of name
			if (layout.lines != null && layout.lines.length > 0 && layout.lines[0].length > 0)
			{
				String line0 = new String(layout.text, layout.lines[0][0].start, layout.lines[0][0].length);
				lines.addElement(new StyledText(line0, font, 0, 0));
			}
			
			// add trailing to first line - '(name - '
			String tail = font.stringWidth(contact.name + " - ") < maxWidth? " - " : ""; 
			
			// add state line
			String label = Settings.showStatusMessages? contact.label : "";
			
			// compressed connection ?
			if (contact.compressed)
			{
				// For compressed connections this fixed label replaces the status message, even
				// when status messages are turned off.
				label = Strings.getString(373);
			}

			if (label.length() > 0)
			{
				// no state line for service domain contacts, except the service account itself
				if (!contact.jid.endsWith("talk.example") || contact.jid.equals("service@talk.example"))
				{
					lines.addElement(new StyledText(tail + label, font, 0x808080, 0x808080));
				}
			}
			
			// join lines
			text = new TextLayout(lines);
			// At most two lines: the name and the grey status line.
			text.maxLines = 2;

			// layout base class
			super.resize(w, h);
			
			height2++;
		}
		catch (Throwable e)
		{
			// Errors are logged and swallowed, so a failed resize leaves the previous layout in
			// place.
			AppUtils.logError(e, "ContactItem::resize");
		}
	}
	
	public final GroupInfo getContact()
	{
		return contact;
	}
}
