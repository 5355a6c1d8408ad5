/*
 * A horizontal row of MenuItem tabs drawn by ContainerItem, with an arrow button sidePadding wide
 * on each side. The base class sees only the inner width. For that reason paint shifts the
 * graphics by sidePadding, and the pointer handlers subtract it before passing events on. Tabs are
 * inserted in sorted position and located by a key: the group's jid, or "group:" plus the text.
 * Presses on an arrow move the selection, while drags and releases on the arrows are swallowed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TabBar extends ContainerItem {

    private int sidePadding;
    private final Image leftArrow;
    private final Image rightArrow;

    public TabBar(FormHost owner, int width, int height) {
        super(owner, width, height, 1);
        // The third inset is the font height divided by 8, with a floor of 2. A 20-pixel font
        // gives 2, and a 32-pixel font gives 4.
        setInsets(0, 0, (((getFont().getHeight() / 8) > 2 ) ? (getFont().getHeight() / 8) : 2), 1);
        setBackgroundColor(0xFFFFFF);
        setSelectionColor(0xFFFFFF);
        setTextColor(0);
        setSelectedTextColor(0);

        // leftArrow is not yet assigned at this call, so sidePadding stays 0 and the base gets the
        // full width. The arrow areas are reserved only when resize runs again.
        resize(width, height);

        leftArrow = ImageCache.getImage(28);
        rightArrow = ImageCache.getImage(27); 

        cyclic = true;
        selectedIndex = 0;
    }

    public final void paint(Graphics graphics, boolean selected) {
        try {
            graphics.setColor(backgroundColor);
            // The background covers the full bar, both arrow areas included.
            graphics.fillRect(0, 0, width + (2 * sidePadding), height);

            int savedX = graphics.getTranslateX();
            int savedY = graphics.getTranslateY();
            // The origin moves right by sidePadding so the base draws the tabs between the arrows.
            // The translate below moves it back by the difference, restoring the saved origin.
            graphics.translate(sidePadding, 0);

            super.paint(graphics, selected);

            graphics.translate(savedX - graphics.getTranslateX(), savedY - graphics.getTranslateY());

            int bottomY = height - insetBottom;
            int rightX = width + sidePadding;
            int rightEdgeX = width + (2 * sidePadding) - 1;
            int tabLeftX = sidePadding + insetLeft;
            // The end of the gap in the divider is clipped to the inner width. With width 200,
            // left inset 0 and right inset 1, contentLength 120 gives sidePadding + 120, while 500
            // gives sidePadding + 199.
            int tabRightX = sidePadding + insetLeft + Math.min(contentLength, width - insetLeft - insetRight);
            int lineEndX = width + sidePadding - 1;

            // Divider under the tabs, left and right of the visible tab content
            graphics.setStrokeStyle(Graphics.SOLID);
            graphics.setColor(getOwner().getBorderColor());
            // Each divider segment is drawn twice, at bottomY and bottomY - 1, making it two
            // pixels thick.
            graphics.drawLine(sidePadding, bottomY, tabLeftX, bottomY);
            graphics.drawLine(sidePadding, bottomY - 1, tabLeftX, bottomY - 1);
            graphics.drawLine(tabRightX, bottomY, lineEndX, bottomY);
            graphics.drawLine(tabRightX, bottomY - 1, lineEndX, bottomY - 1);

            // Left arrow button
            graphics.setColor(0xE9E9E9);
            graphics.fillRect(0, 0, sidePadding, height - insetBottom);
            if (leftArrow != null)
                graphics.drawImage(leftArrow, 0 + (sidePadding / 2), height / 2, Graphics.HCENTER | Graphics.VCENTER);

            // Lighter top and left edges and darker bottom and right edges, 96 brightness steps
            // each way from the border colour, give each button a bevel.
            graphics.setColor(AppUtils.adjustBrightness(getOwner().getBorderColor(), 96));
            graphics.drawLine(0, bottomY, 0, 0);
            graphics.drawLine(0, 0, sidePadding, 0);

            graphics.setColor(AppUtils.adjustBrightness(getOwner().getBorderColor(), -96));
            graphics.drawLine(sidePadding, 0, sidePadding, bottomY);
            graphics.drawLine(sidePadding, bottomY, 0, bottomY);

            // Right arrow button
            graphics.setColor(0xE9E9E9);
            graphics.fillRect(rightX, 0, sidePadding, height - insetBottom);
            if (rightArrow != null)
                graphics.drawImage(rightArrow, rightX + (sidePadding / 2), height / 2, Graphics.HCENTER
                        | Graphics.VCENTER);

            graphics.setColor(AppUtils.adjustBrightness(getOwner().getBorderColor(), 96));
            graphics.drawLine(rightX, bottomY, rightX, 0);
            graphics.drawLine(rightX, 0, rightEdgeX, 0);
            
            graphics.setColor(AppUtils.adjustBrightness(getOwner().getBorderColor(), -96));
            graphics.drawLine(rightEdgeX, 0, rightEdgeX, bottomY);
            graphics.drawLine(rightEdgeX, bottomY, rightX, bottomY);
            
        }
        catch (Throwable t) {
            // Any failure is logged and the rest of this frame is skipped.
            AppUtils.logError(t, "TabBar::paint");
        }
    }

    public final void resize(int width, int height) {
        try {
            if (leftArrow != null) {
                // sidePadding is the larger of the arrow image width and the metric. For example,
                // an image 12 wide and a metric of 16 give 16.
                int minWidth = UiMetrics.getArrowAreaWidth();
                sidePadding = (minWidth < leftArrow.getWidth()) ? leftArrow.getWidth() : minWidth;
            }
            // The base receives the width minus both arrow areas, which is why paint and the hit
            // tests add sidePadding back to width.
            super.resize(width - (2 * sidePadding), height);
        }
        catch (Throwable t) {
            AppUtils.logError(t, "TabBar::resize");
        }
    }

    public final int getTabIndex(String text, GroupInfo group) {
        try {
            // The key is built exactly as in addTab. A group tab is found by its jid whatever its
            // text, and other tabs are found by their text. The search runs from the end, so the
            // last match wins; -1 means no match or an error.
            String key = makeTabKey(text, group);
            for (int i = items.size() - 1; i >= 0; i--) {
                MenuItem tab = (MenuItem)items.elementAt(i);
                if ((tab != null) && tab.getTag().equals(key))
                    return i;
            }
            return -1;
        }
        catch (Throwable t) {
            AppUtils.logError(t, "TabBar::getTabIndex");
            return -1;
        }
    }

    // Tabs are kept sorted by order, then by text
    private int findInsertIndex(String text, int order) {
        // Scanning from the end, the first tab with a smaller order, or the same order and text
        // sorting before the new one, is followed by the new tab. For example, with order-1 tabs
        // "A" at index 1 and "C" at index 2, a new order-1 "B" goes to index 2. Equal text does
        // not compare below, so the new tab lands before an identical one.
        for (int i = items.size() - 1; i >= 0; i--) {
            MenuItem tab = (MenuItem)items.elementAt(i);
            if (tab != null) {
                if ( (tab.getId() < order) ||
                    ((tab.getId() == order) && (tab.getText().compareTo(text) < 0)) )
                    return (i + 1);
            }
        }
        return items.size();
    }

    public final int addTab(String text, Image icon, GroupInfo group, int order) {
        try {
            // Height is measured before and after the insert, and any change is reported to the
            // owner as a difference. For example, 18 to 22 reports +4.
            int lastHeight = getBarHeight();
            int insertIndex = findInsertIndex(text, order);
            insertItem(insertIndex, new MenuItem(this, text, icon, group, order, makeTabKey(text, group)));
            int currentHeight = getBarHeight();

            if (currentHeight != lastHeight)
                getOwner().itemResized(this, currentHeight - lastHeight);

            return insertIndex;
        }
        catch (Throwable t) {
            AppUtils.logError(t, "TabBar::addTab");
            // -1 signals that the insert failed and was logged.
            return -1;
        }
    }

    /**
     * Two tabs with the same group jid share a key, and getTabIndex then finds only the later one.
     */
    private static String makeTabKey(String text, GroupInfo group) {
        if (group == null) {
            return "group:" + text;
        }
        else {
            return group.jid;
        }
    }

    /**
     * Takes the largest getTabHeight among the tabs rather than a sum, then adds the top and bottom
     * insets.
     */
    public final int getBarHeight() {
        int barHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            MenuItem tab = (MenuItem)items.elementAt(i);
            if (tab != null)
                barHeight = Math.max(barHeight, tab.getTabHeight());
        }
        return barHeight + insetTop + insetBottom;
    }

    public final void onPress(int xVal, int yVal) {
        // The left arrow spans x in [0, sidePadding) and the right arrow spans [sidePadding +
        // width, width + 2 * sidePadding), both over the full height.
        if (xVal >= 0 && xVal < sidePadding && yVal >= 0 && yVal < height) {
            movePrev();
        }
        else if (xVal >= sidePadding + width && xVal < (width + (2 * sidePadding)) &&
                 yVal >= 0 && yVal < height) {
            moveNext();
        }
        else {
            // Anything else is shifted into the base's coordinates, which start after the left
            // arrow.
            super.onPress(xVal - sidePadding, yVal);
        }
    }

    public final void onDrag(int xVal, int yVal) {
        // The empty branches keep drags that land on an arrow from reaching the base.
        if (xVal >= 0 && xVal < sidePadding && yVal >= 0 && yVal < height) {
        }
        else if (xVal >= sidePadding + width && xVal < (width + (2 * sidePadding)) &&
                 yVal >= 0 && yVal < height) {
        }
        else {
            super.onDrag(xVal - sidePadding, yVal);
        }
    }

    public final void onRelease(int xVal, int yVal) {
        if (xVal >= 0 && xVal < sidePadding && yVal >= 0 && yVal < height) {
        }
        else if (xVal >= sidePadding + width && xVal < (width + (2 * sidePadding)) &&
                 yVal >= 0 && yVal < height) {
        }
        else {
            super.onRelease(xVal - sidePadding, yVal);
        }
    }

    public final void selectItem(int index) {
        super.selectItem(index);
    }
}
