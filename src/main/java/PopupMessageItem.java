import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class PopupMessageItem extends ListItem2 {
    private int index;
    private GroupInfo contact;
    private String text2;
    private int margin;

    private int borderColor;
    private int lineColor;
    private int cornerRadius;
    private boolean showLine;
    

    public PopupMessageItem(FormHost formNode, GroupInfo contact, String text, int priority, boolean showLine) {
        this(formNode, contact, text, priority, 0, 255, 0xC0C0C0, showLine);
    }

    private PopupMessageItem(FormHost formNode, GroupInfo contact, String text, int priority, int margin, int borderColor, int lineColor, boolean showLine) {
        super(formNode, null, null, true,null);

        this.contact = contact;
        this.showLine = showLine;
        this.margin = margin;
        this.borderColor = borderColor;
        this.lineColor = lineColor;        
        this.text2 = text;
        this.index = priority;

        trimmed = false;

        cornerRadius = 3;
        paddingH = 2;
        paddingV = 2;
        indent = trailing = cornerRadius;
        transparent=true;       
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

    public final void resize(int first, int prev) {
        try {
            if (contact != null) {
            	int unused=0;
                Vector cc = new Vector();
                cc.addElement(new StyledText(contact.name, getOwner().getTitleFont(), margin, margin));
                cc.addElement(new StyledText(" - " + text2, getOwner().getFont(), margin, margin));

                text = new TextLayout(cc);
                text.maxLines = 2; 
            }

            super.resize(first, prev);

            if (showLine) {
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
