/*
 * A list row showing a contact's name in title font, then ' - ' and the message, capped at two
 * lines inside a rounded box with an optional separator line below. resize rebuilds the styled
 * text before the base class lays it out. paint fills the background, draws the box in selection
 * or background color with a border, lets the base class draw the text, then draws the separator.
 * Errors in both methods are logged, not thrown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class PopupMessageItem extends ListItem2 {
    private int index;
    private GroupInfo contact;
    private String message;
    private int textColor;

    private int borderColor;
    private int lineColor;
    private int cornerRadius;
    private boolean showLine;
    

    public PopupMessageItem(FormHost owner, GroupInfo contact, String text, int index, boolean showLine) {
        this(owner, contact, text, index, 0, 255, 0xC0C0C0, showLine);
    }

    private PopupMessageItem(FormHost owner, GroupInfo contact, String text, int index, int textColor, int borderColor, int lineColor, boolean showLine) {
        super(owner, null, null, true,null);

        this.contact = contact;
        this.showLine = showLine;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.lineColor = lineColor;        
        this.message = text;
        this.index = index;

        trimmed = false;

        cornerRadius = 3;
        paddingH = 2;
        paddingV = 2;
        // Indent and trailing space equal the corner radius, 3, leaving room for the rounded
        // corners.
        indent = trailing = cornerRadius;
        transparent=true;       
        // Called last because it reads the contact, message and colors set above to build the
        // text.
        resize(width, height);
    }

    public final void paint(Graphics g, boolean isSelected) {
        try {
            g.setColor(getOwner().getBackgroundColor());
            g.fillRect(0, 0, width, getContentHeight());

            g.setColor(isSelected ? getOwner().getSelectionColor() : getOwner().getBackgroundColor());
            int x = paddingH;
            int y = paddingV;
            int w = width - 2*paddingH;
            // The box is inset by the padding plus one pixel at the bottom: with a content height
            // of 20 it is 15 pixels tall starting at y 2, clear of the separator row at y 19.
            int h = getContentHeight() - 2*paddingV - 1;
            AppUtils.fillRoundedRect(g, x, y, w, h, cornerRadius);

            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(borderColor);
            AppUtils.drawRoundedRectOutline(g, x, y, w - 1, h - 1, cornerRadius);

            super.paint(g, isSelected);

            if (showLine) {
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(lineColor);
                g.drawLine(0, getContentHeight() - 1, width - 1, getContentHeight() - 1);
            }
        } catch (Throwable t) {
            AppUtils.logError(t, "PopupMessageItem::paint");
        }
    }

    public final void resize(int w, int h) {
        try {
            // With a null contact the existing text layout is kept.
            if (contact != null) {
                Vector cc = new Vector();
                cc.addElement(new StyledText(contact.name, getOwner().getTitleFont(), textColor, textColor));
                cc.addElement(new StyledText(" - " + message, getOwner().getFont(), textColor, textColor));

                text = new TextLayout(cc);
                text.maxLines = 2; 
            }

            super.resize(w, h);

            if (showLine) {
                // The extra pixel of height holds the separator drawn on the last row.
                height2++;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, "PopupMessageItem::resize");
        }
    }

 

    public final int getIndex() {
        return index;
    }

    public final GroupInfo getContact() {
        return contact;
    }
}
