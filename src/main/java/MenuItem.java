/*
 * A tab-shaped selectable item that draws an optional icon and a label cut to fit a third of the
 * item width. When built from a GroupInfo, the icon follows that source's secure flag or presence.
 * paint checks the icon again on every call and recomputes the tab size when it changes. The PAD
 * and TXT_R margins scale with the font height, and updateSize turns the label, icon and margins
 * into tabWidth and tabHeight, which the getters report.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuItem extends SelectableItem {

    public MenuItem(FormHost owner, String label, Image icon, GroupInfo source,
                    int index, String tag) {
        super(owner);
        this.tag = tag;
        id = index;
        this.source = source;
        this.text = label;
        // text keeps the full label, and label holds the shortened copy that gets drawn.
        this.label = truncateText(label);
        if (this.source != null) {
            // When a source is given, the icon argument is ignored. Secure groups use slot 5;
            // others use the status icon for their presence.
            this.icon = (this.source.secure)?
                        ImageCache.getImage(5):
                        ContactItem2.getStatusIcon(this.source.presence);
        } else {
            this.icon = icon;
        }

        // One eighth of the font height, but at least 2. A 24-pixel font gives 3, and a 12-pixel
        // font gives 2.
        PAD = getOwner().getFont().getHeight() / 8 > 2? getOwner().getFont().getHeight() / 8: 2;
        TXT_X = 1;
        // Also one eighth of the font height, with a minimum of 3. A 32-pixel font gives 4.
        TXT_R = getOwner().getFont().getHeight() / 8 > 3? getOwner().getFont().getHeight() / 8: 3;
        ICON_X = 1;
        //NOTE: Call this after variables pad,corner,txt_x,txt_y,ICON_X,etc. have been initialized
        resize(width, height);
    }

    public final void paint(Graphics g, boolean isSelected) {
        Font font = getOwner().getFont();

        Image newIcon = null;
        // The icon is compared by reference, so the size is recomputed only when a different Image
        // object comes back.
        if (source != null && (newIcon = ((source.secure)?
                           ImageCache.getImage(5):
                           ContactItem2.getStatusIcon(source.presence))) != icon) {
            icon = newIcon;
            updateSize();
        }

        // Bounding rect
        int x1 = 0;
        int y1 = 0;
        // w is the inner width between the two PAD margins; tabWidth includes both margins.
        int w = tabWidth - 2 * PAD;
        int x2 = w;

        // Draw pseudo-beveled rectangle
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(getOwner().getBackgroundColor());
        // Clears the whole tab area, margins included, to the owner's background first.
        g.fillRect(0, 0, w + 2 * PAD, height);

        // Draw item background
        g.setColor((isSelected)? getOwner().getHighlightColor(): background);
        g.fillRect(x1 + PAD,
                   y1 + ((isSelected)? 0: TXT_R),
                   w,
                   height - ((isSelected)? 0: TXT_R));

        g.setColor(getOwner().getBorderColor());
        // These short segments extend the baseline into the left and right margins.
        g.drawLine(x1, y1 + height, x1 + PAD, y1 + height);
        if (isSelected) {
            // On a selected tab, the left and top edges are 96 steps brighter than the border and
            // the right edge 96 darker.
            g.setColor(AppUtils.adjustBrightness(getOwner().getBorderColor(), 96));
        }
        g.drawLine(x1 + PAD, y1 - 1 + height, x1 + PAD, y1 + ((isSelected)? 0: TXT_R));
        g.drawLine(x1 + PAD, y1 + ((isSelected) ? 0 : TXT_R), x2 + PAD, y1 + ((isSelected) ? 0 : TXT_R));
        if (isSelected) {
            g.setColor(AppUtils.adjustBrightness(getOwner().getBorderColor(), -96));
        }
        g.drawLine(x2 + PAD, y1 + ((isSelected) ? 0 : TXT_R), x2 + PAD, y1 - 1 + height);
        g.setColor(getOwner().getBorderColor());
        g.drawLine(x2 + PAD, y1 + height, x2 + 2 * PAD, y1 + height);
        // Under a selected tab this line takes the background colour, so the tab looks open toward
        // what lies below.
        g.setColor((isSelected)? getOwner().getBackgroundColor(): getOwner().getBorderColor());
        g.drawLine(x1 + 1 + PAD, y1 + height, x2 - 1 + PAD, y1 + height);

        // Draw extra pseudo-beveled border
        if (isSelected) {
            g.setColor(getOwner().getBorderColor());
            g.drawLine(x1, y1 - 1 + height, x1 + PAD, y1 - 1 + height);
            g.drawLine(x2 + PAD + 1, y1 - 1 + height, x2 + 2 * PAD, y1 - 1 + height);
            g.drawLine(x1 + PAD + 1, y1 + height, x1 + PAD + 1, y1 + 1);
            g.drawLine(x1 + PAD + 1, y1 + 1, x2 + PAD - 1, y1 + 1);
            g.drawLine(x2 + PAD - 1, y1, x2 + PAD - 1, y1 + height);
        } else {
            g.setColor(getOwner().getBorderColor());
            // An unselected tab gets one full-width line just above the bottom edge.
            g.drawLine(x1, y1 - 1 + height, x2 + 2 * PAD, y1 - 1 + height);
        }

        // Draw icon
        int offset = 0;
        if (icon == null) {
            offset = 2;
        } else {
            g.drawImage(icon,
                        x1 + PAD + 2 + ICON_X,
                        y1 + height / 2 + 1,
                        Graphics.VCENTER | Graphics.LEFT);
            // The label starts after the icon. A 16-pixel icon with ICON_X of 1 gives an offset of
            // 2 + 1 + 16 = 19, and with no icon the offset is 2.
            offset = 2 + ICON_X + iconWidth;
        }

        // Draw text
        g.setFont(font);
        g.setColor((isSelected)?
                   getOwner().getSelectedTextColor():
                   getOwner().getTextColor());
        int extraY = 1;
        if (height > font.getHeight()) {
            // Centers the font vertically. A height of 30 with a 20-pixel font gives 1 + 5 = 6
            // before the shortfall correction.
            extraY += (height - font.getHeight()) / 2;
        }
        int contentHeight = font.getHeight();
        // On the isNokia6230 flag the baseline is taken as three quarters of the font height
        // instead of the font's reported baseline.
        int baseline = Talk.isNokia6230? (contentHeight * 3 / 4): font.getBaselinePosition();
        extraY += AppUtils.calculateShortfall(contentHeight, baseline);
        g.drawString(label, PAD + offset + TXT_X, extraY,
                     Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the tab width, not its height.
     */
    public final int getContentHeight() {
        return tabWidth;
    }

    public final int getTabHeight() {
        return tabHeight;
    }

    /**
     * The parameters come in (height, width) order.
     */
    public final void resize(int height, int width) {
        this.width = width;
        this.height = height;
        label = truncateText(text);
        updateSize();
    }

    private void updateSize() {
        iconWidth = (icon != null)? icon.getWidth(): 0;
        // With PAD 2, a 50-pixel label, TXT_X 1, a 16-pixel icon and ICON_X 1, the width is 4 + 50
        // + 2 + 17 + 3 = 76.
        tabWidth = 2 * PAD + getOwner().getFont().stringWidth(label) + 2 * TXT_X +
                (icon != null ? iconWidth + ICON_X : 0) + 3;
        // Without an icon a height of 16 is assumed. A 14-pixel font with a 16-pixel icon and
        // TXT_R 3 gives max(14, 18) + 5 = 23.
        tabHeight = Math.max(getOwner().getFont().getHeight(),
                (icon != null? icon.getHeight(): 16) + 2 * ICON_X) + TXT_R + 2;
    }

    public final int getId() {
        return id;
    }

    public final String getTag() {
        return tag;
    }

    public final String getText() {
        return text;
    }

    public final GroupInfo getSource() {
        return source;
    }

    private String truncateText(String label) {
        // Tries prefixes from longest to shortest and keeps the first one no wider than width / 3,
        // adding "..." when it had to cut. The dots are not counted in the width. With a width of
        // 90 the limit is 30 pixels. The empty prefix always fits, so a loop over a non-empty
        // label always returns.
        for (int i = label.length(); i >= 0; i--) {
            // Limit label width to a third of the item width
            if (getOwner().getFont().stringWidth(label.substring(0, i)) <= width * (2 - 1) / 3) {
                return label.substring(0, i) + ((i != label.length())? "...": "");
            }
        }
        return label;
    }

    private int id;
    private String text;
    private String tag = "";
    private String label;
    private Image icon;
    private int iconWidth;
    private GroupInfo source;
    /**
     * Fill colour for the unselected state. The selected state uses the owner's highlight instead.
     */
    private int background = 0xe9e9e9;
    private final int PAD;
    private final int TXT_X;
    private final int TXT_R;
    private final int ICON_X;
    private int tabHeight;
    private int tabWidth;
}
