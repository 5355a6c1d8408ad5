/*
 * Holds a Vector of SelectableItem children stacked along one axis. It lays them out, paints the
 * part that fits the visible window and moves a highlight through them by keys or pointer. The
 * selection is kept as a pixel offset into the stacked content (selectedIndex), not as an item
 * position: getSelectedIndex2 turns it into an item position by summing item heights, and
 * setSelectedIndex does the reverse. Scrolling is another pixel offset, pulled along so the
 * selected item stays in view, and mirrored to the Scrollbar when vertical is 0. Style getters,
 * display access, commands and selection changes go up to the owning FormHost, and since the class
 * implements FormHost itself it can serve as its children's host.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable item that contains other items.
 */

class ContainerItem extends SelectableItem implements FormHost, CommandListener2
{
    /**
     * When true, stepping forward past the last item wraps to offset 0, and stepping back from
     * offset 0 or below wraps to the last pixel of the content.
     */
    protected boolean cyclic = false;
    
    protected int backgroundColor;
    protected int selectionColor;
    protected int selectedTextColor;
    protected int textColor;
    protected int borderColor;
    protected int highlightColor;
    protected int textHighlightColor;
    protected Font font;
    
    /**
     * Items list
     */
    protected Vector items = new Vector();
    
    /**
     * Current scroll offset in the box, in pixels
     */
    protected int scrollOffset = 0;
    /**
     * Current item offset in the box by y, in pixels
     */
    protected int selectedIndex = -1;
    /**
     * Length of complete list of item(s)
     */
    protected int contentLength = 0;
    
    /**
     * insets/margins and paddings for main box
     */
    protected int insetTop = 2;
    protected int insetBottom = 2;
    protected int insetLeft = 2;
    protected int insetRight = 2;
    
    /**
     * Drawn in a strip of its own width at the right edge; that width is subtracted from the
     * window length or the cross extent by getWidth2 and getHeight2.
     */
    protected Scrollbar scrollbar;
    /**
     * Scrollbar width seen at the last layout; paint compares it with the current width to decide
     * whether to lay out again.
     */
    protected int scrollbarSize;
    protected int alignment = 0;         // 1 - items centered
    /**
     * 0 stacks items from top to bottom along y; 1 stacks them along x, with pointer coordinates
     * swapped on entry so the rest of the code works on one axis. Only 0 feeds values to the
     * scrollbar.
     */
    protected final int vertical;
    /**
     * When true, the stepping keys move by pages through nextPage and prevPage, and paint stops
     * pulling the scroll offset toward the selected item.
     */
    protected boolean pageMode = false;
    /**
     * When true, paint leaves the background unfilled.
     */
    protected boolean transparent;
    
    /**
     * Uses vertical 0.
     */
    public ContainerItem(FormHost owner, int width, int height)
    {
        this(owner, width, height, 0);
    }
        
    public ContainerItem(FormHost owner, int width, int height, int vertical)
    {
        super(owner);
        new Integer(1);
        this.vertical = vertical;
        this.width = width;
        this.height = height;
        // Style values travel through FormHost getters: background, selection, selected text,
        // text, border, highlight and text highlight colors. These fields hold the color
        // values, and the getters below hand them to child items in the same way.
        backgroundColor = owner.getBackgroundColor();
        selectionColor = owner.getSelectionColor();
        textColor = owner.getTextColor();
        selectedTextColor = owner.getSelectedTextColor();
        borderColor = owner.getBorderColor();
        highlightColor = owner.getHighlightColor();
        textHighlightColor = owner.getTextHighlightColor();
        font = owner.getFont();
        // The scrollbar must exist before resizeContent, which sizes it and reads its width.
        scrollbar = new Scrollbar(owner, hasPointerEvents());
        scrollbar.resize(width, height);
        resizeContent(this.width, this.height);
    }
    
    /**
     * Visible length along the stacking axis: for vertical 0 the inner height, for vertical 1 the
     * inner width minus the scrollbar strip. Scroll offsets, page steps and the fit tests all
     * compare against this value.
     */
    public int getWidth2()
    {
        if( vertical == 0 )
            return height - insetTop - insetBottom;
        else
            return width - insetLeft - insetRight - scrollbar.getWidth();
    }
    
    /**
     * Inner extent across the stacking axis, the counterpart of getWidth2; with vertical 0 the
     * scrollbar strip is taken from it.
     */
    public final int getHeight2()
    {
        if( vertical == 0 )
            return width - insetLeft - insetRight - scrollbar.getWidth();
        else
            return height - insetTop - insetBottom;
    }
    
    public final Displayable getDisplayable()
    {
        return getOwner().getDisplayable();
    }
    
    public final Display getDisplay()
    {
        return getOwner().getDisplay();
    }
    
    /**
     * Total stacked length plus the two insets along the stacking axis.
     */
    public final int getContentHeight()
    {
        if( vertical == 0 )
            return contentLength + insetTop+insetBottom;
        else
            return contentLength + insetLeft+insetRight;
    }
    
    /**
     * Lays the items out again so their heights follow the new font.
     */
    public final void setFont(Font font)
    {
        this.font = font;
        resizeContent(width, height);
    }

    public final Font getFont()
    {
        return font;
    }

    /**
     * Bold variant of the current font, with the same face and size.
     */
    public final Font getTitleFont()
    {
        return Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    /**
     * Only 1 is acted on: it centers content shorter than the window. The value is read at paint
     * and pointer time.
     */
    public final void setAlignment(int alignment)
    {
        this.alignment = alignment; 
    }
    
    /**
     * These setters only store the value; nothing is laid out or repainted here.
     */
    public final void setSelectionColor(int color)
    {
        this.selectionColor = color;
    }

    public final void setBackgroundColor(int color)
    {
        this.backgroundColor = color;
    }

    public final void setSelectedTextColor(int color)
    {
        this.selectedTextColor = color;
    }

    public final void setTextColor(int color)
    {
        this.textColor = color;
    }

    public final int getSelectionColor()
    {
        return selectionColor;
    }

    public final int getBackgroundColor()
    {
        return backgroundColor;
    }

    public final int getSelectedTextColor()
    {
        return selectedTextColor;
    }

    public final int getTextColor()
    {
        return textColor;
    }

    public final int getBorderColor()
    {
        return borderColor;
    }

    public final int getHighlightColor()
    {
        return highlightColor;
    }
    
    public final int getTextHighlightColor()
    {
        return textHighlightColor;
    }
    
    /**
     * Argument order is left, right, top, bottom. Layout is redone because both the window length
     * and the cross extent depend on the insets.
     */
    public final void setInsets(int left, int right, int top, int bottom)
    {
        insetLeft = left;
        insetRight = right;
        insetTop = top;
        insetBottom = bottom;
        resizeContent(width, height);
    }

    public boolean hasPointerEvents()
    {
        return getOwner().hasPointerEvents();
    }

    // Resizing ----
    protected final void resizeContent(int newWidth, int newHeight)
    {
        // Stores the new size, resizes every child and rebuilds contentLength from their heights.
        // The selected item position is read before the children change height and reapplied
        // after, so selectedIndex moves to that item's new start. For example, heights 20, 30, 40
        // with item 2 selected give offset 50; if item 0 grows to 40, the offset becomes 70.
        try
        {
            width = newWidth;
            height = newHeight;
            int choice = getSelectedIndex2();
            
            // The scrollbar is resized first so its width is current when getWidth2 and getHeight2
            // are computed below.
            scrollbar.resize(width, height);
            scrollbarSize = scrollbar.getWidth();
            
            int contentHeight = 0;
            int h = getHeight2();
            int w = getWidth2();
            for(int j = 0; j < items.size(); ++j) 
            {
                SelectableItem i = (SelectableItem) items.elementAt(j);
                // Children get the cross extent as width and the window length as height, so with
                // vertical 1 the pair is swapped against this container's own width and height.
                i.resize(h, w);
                contentHeight += i.getContentHeight();
            }

            // The running total kept by insertItem, removeItem and itemResized is replaced by this
            // sum.
            contentLength = contentHeight;
            // Reselects without notifying the owner; only the pixel offset and the scroll change.
            if( choice >= 0 )
                setSelectedIndex(choice, false);

            updateScrollbar();
        }
        catch(Throwable t)
        {
            // If a child throws during the loop, width and height are already updated but
            // contentLength keeps its old value.
            AppUtils.logError(t, "ContainerItem::resize0");
        }
    }
    
    public void resize(int newWidth, int newHeight) 
    {
        // Old width is kept to tell whether a full layout is needed.
        int w = width;
        width = newWidth;
        height = newHeight;
        // For vertical 0 a height change only changes the visible window, so items are laid out
        // again only when the width changes; the scrollbar still takes the new window.
        if( vertical == 1 )
        {
            resizeContent(width, height);
        }
        else if( width != w )
        {
            resizeContent(width, height);
        }
        else
        {
            scrollbar.resize(width, height);
            updateScrollbar();
        }
    }
    
    public final void itemResized(SelectableItem s, int heightAdvance)
    {
        // Lets a child report a change in its own length so the total stays current without a full
        // layout. The total is floored at 0, and the scrollbar is not updated here.
        contentLength += heightAdvance;
        if( contentLength < 0 ) contentLength = 0;
    }
    
    public void paint(Graphics g, boolean selected) 
    {
        // Works in content coordinates: panel k starts at the sum of the heights before it and is
        // drawn shifted back by scrollOffset and forward by alignShift. The caller's clip and
        // translation are saved first because each panel gets its own clip and translation.
        try
        {
            // re-layout if the scrollbar width has changed
            if( scrollbarSize != scrollbar.getWidth() ) resizeContent(width, height);

            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int clipw = g.getClipWidth();
            int cliph = g.getClipHeight();
            int translatex = g.getTranslateX();
            int translatey = g.getTranslateY();
            
            if( ! transparent )
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, width, height);
            }

            // From here on, coordinates are relative to the inner box.
            g.translate(0 + insetLeft, 0 + insetTop);
            
            int choice = getSelectedIndex2();
            // Same rules as scrollOffsetFor. A panel longer than the window is scrolled to the
            // selection point. One running past the window is scrolled so that selectedIndex plus
            // its length meets the window edge. One above the window is scrolled to its selection
            // point.
            if( choice >= 0 && ! pageMode )
            {
                SelectableItem panel = (SelectableItem) items.elementAt(choice);
                int panelLength = panel.getContentHeight();
                
                // if the selected panel is larger than owner itself then roll it
                if( panelLength > getWidth2() )
                {
                    scrollOffset = selectedIndex >= 0 ? selectedIndex : 0;
                }
                // it is definitely smaller
                // then if the panel is out of the box by y
                else if( selectedIndex+panelLength - scrollOffset > getWidth2() )
                {
                    scrollOffset = selectedIndex >= 0? selectedIndex : 0;
                    scrollOffset += panelLength - getWidth2();
                }
                else if( selectedIndex < scrollOffset )
                {
                    scrollOffset = selectedIndex >= 0? selectedIndex : 0;
                }
            }
            
            // center panels if there is a reserved space by y.
            int alignShift = 0;
            // Example: window 100, content 60 and alignment 1 give a shift of 20, centering the
            // whole stack.
            if( contentLength <= getWidth2() && alignment == 1 )
                alignShift = (getWidth2() - contentLength) / 2;
            
            int paintEndOffset;             // to not paint after the last pixel in the bottom of the box
            
            paintEndOffset = scrollOffset + getWidth2();
            
            // y offset from the top of the content
            int panelYOffset = 0;
            
            // panelYOffset walks the start offset of each panel in content coordinates.
            for(int j = 0, l = items.size(); j < l; ++j)
            {
                // stop at the first panel below the visible part
                if(panelYOffset >= paintEndOffset) 
                    break;
                
                SelectableItem panel = (SelectableItem) items.elementAt(j);
                // The clip set below covers only the visible part of this panel along the stacking
                // axis. It starts at the panel's window position, or 0 if the panel begins above
                // the window, and its length is capped by the panel length, the rest of the window
                // and the window length. setClip replaces the clip rather than intersecting it,
                // which is why the saved clip is restored after the loop.
                int panelLength = panel.getContentHeight();
                
                // skip panels above the visible part
                if( panelYOffset + panelLength >= scrollOffset )
                {
                    // set up our working area by Y and W&H
                    if( vertical == 0 )
                        g.setClip(
                            0,
                            Math.max(panelYOffset - scrollOffset + alignShift, 0),
                            getHeight2(),
                            Math.min(Math.min(panelLength, paintEndOffset - panelYOffset), getWidth2())
                        );
                    else
                        g.setClip(
                            Math.max(panelYOffset - scrollOffset + alignShift, 0),
                            0,
                            Math.min(Math.min(panelLength, paintEndOffset - panelYOffset), getWidth2()),
                            height
                        );
                    
                    // Translation before this panel's shift, restored after painting so the next
                    // panel starts from the inset origin even if the panel moved the translation
                    // itself.
                    int translatex2 = g.getTranslateX();
                    int translatey2 = g.getTranslateY();
                    // The panel is painted as selected when selectedIndex lies in the range from
                    // its start up to, but not including, start plus length.
                    if( vertical == 0 )
                        g.translate(
                            0,
                            panelYOffset - scrollOffset + alignShift
                        );
                    else
                        g.translate(
                            panelYOffset - scrollOffset + alignShift,
                            0
                        );
                    
                    // finally, paint
                    panel.paint(
                            g, selectedIndex >= panelYOffset 
                            && selectedIndex < panelYOffset + panelLength);
                    
                    g.translate(translatex2 - g.getTranslateX(), 
                            translatey2 - g.getTranslateY());
                }
                
                panelYOffset += panelLength;
            }
            // Back to the caller's translation and clip before the scrollbar, which is drawn at
            // the right edge and is not shifted by the insets.
            g.translate(translatex - g.getTranslateX(), translatey - g.getTranslateY());
            g.setClip(clipx, clipy, clipw, cliph);
            
            // paint the scrollbar
            g.translate(width - scrollbar.getWidth(), 0);
            scrollbar.paint(g, false);
            g.translate(translatex - g.getTranslateX(), translatey - g.getTranslateY());
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "ContainerItem::paint");
        }
    }

    // Object collection ----
    public final void refresh()
    {
        // Repaint requests go straight to the owner.
        getOwner().refresh();
    }
    
    /**
     * insert item into specified position in panel list
     * @param position
     * @param panel
     */
    public final void insertItem(int position, SelectableItem panel)
    {
        try
        {
            // If position is out of range, the insert throws before the total changes, and the
            // error is only logged. selectedIndex is a pixel offset and is not shifted, so
            // inserting before the selection moves the highlight onto whatever item now covers
            // that offset.
            items.insertElementAt(panel, position);
            contentLength += panel.getContentHeight();
            updateScrollbar();
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "ContainerItem::insert");
        }
    }
    
    /**
     * append panel into user panels array
     * @param panel
     * @return index of the appended panel
     */
    public final int appendItem(SelectableItem panel)
    {
        // The current size is the next free position, so the new item goes last.
        int index = items.size();
        insertItem(index, panel);
        return index;
    }
    
    /**
     * remove one panel from list
     * @param position
     */
    public final void removeItem(int position)
    {
        try
        {
            // Fetched first so an invalid position throws before the total is reduced; as with
            // insertion, the pixel selection is not adjusted.
            SelectableItem panel = (SelectableItem) items.elementAt(position);
            contentLength -= panel.getContentHeight();
            items.removeElementAt(position);
            updateScrollbar();
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "ContainerItem::remove");
        }
    }
    
    public final void clear()
    {
        // Scroll and selection are reset as well, and resizeContent then recomputes contentLength
        // from the empty list, giving 0.
        items.removeAllElements();
        selectedIndex = -1;
        scrollOffset = 0;
        updateScrollbar();
        resizeContent(width, height);
    }
    
    public final SelectableItem getItem(int position)
    {
        try
        {
            // Out-of-range positions yield null instead of an exception.
            if( position < 0 || position >= items.size() )
                return null;
            return (SelectableItem) items.elementAt(position);
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "CanvasItem::get");
        }
        return null;
    }
    
    public final int getItemCount2()
    {
        return items.size();
    }
    
    // Control ----
    // Direct control of collection ----
    /**
     * Set highlight to specified item
     * @param index
     */
    public void selectItem(int index)
    {
        // Same as setSelectedIndex with the owner notified.
        setSelectedIndex(index, true);
    }
    
    
    /**
     * Set highlight to specified item
     * @param index
     * @param notifyOwner whether to notify the owner
     */
    public final void setSelectedIndex(int index, boolean notifyOwner)
    {
        try
        {
            // Converts an item position into the pixel offset of its start. Positions past the end
            // are clamped to the last item. A negative position, or any position on an empty list,
            // sets -1, meaning no selection, and scrollOffsetFor then keeps the current scroll.
            // Example: heights 20, 30 and 40 with index 2 give 20 + 30 = 50; index 5 is clamped to
            // 2 and gives the same.
            int panelOffset = 0;
            
            if( index >= items.size() ) index = items.size() - 1;
            
            if( index < 0 ) panelOffset = -1;
            else
            {
                // Run through all items to calculate its offset with height
                int panelYOffset = 0;
                for(int j = 0; j <= index - 1; ++j) 
                {
                    SelectableItem i = (SelectableItem) items.elementAt(j);
                    panelYOffset += i.getContentHeight();
                }
                panelOffset = panelYOffset;
            }
            selectedIndex = panelOffset;
            // check if the selected panel is properly placed in current box
            scrollOffset = scrollOffsetFor(index);
            updateScrollbar();
            
            // The owner is notified even if the offset did not change.
            if( notifyOwner ) selectionChanged(this);
        }
        catch( Throwable t)
        {
            AppUtils.logError(t, "ContainerItem::setSelectedIndex");
        }
    }
    
    public final int getSelectedIndex2()
    {
        // Maps selectedIndex back to an item position by adding item heights until the running
        // start passes the offset; the last item whose start is not beyond it wins. With heights
        // 20, 30, 40, offset 19 gives 0 and offset 20 gives 1. A negative offset, or one at or
        // past getContentHeight(), gives -1. An offset between the content end and that bound maps
        // to the last item.
        int choice = -1;
        try
        {
            if( selectedIndex >= 0 && selectedIndex < getContentHeight() )
            {
                int offsetY = 0;
                for(int index = 0; index < items.size(); ++index) 
                {
                    if( offsetY > selectedIndex ) break;
                    SelectableItem item = (SelectableItem) items.elementAt(index);
                    offsetY += item.getContentHeight();
                    choice = index;
                }
            }
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "getSelectedIndex");
        }
        return choice;
    }
    
    private int scrollOffsetFor(int index)
    {
        // Computes, without changing state, the scroll offset that brings item index into view,
        // using selectedIndex as the highlight position. With window 100, an item of length 40
        // selected at 150 while scrollOffset is 0 gives 150 + 40 - 100 = 90, so the item ends at
        // the window edge. An item longer than 100 gives 150, putting the highlight at the top.
        // Out-of-range indexes and items already in view keep the current scrollOffset.
        if( index >= 0 && index < items.size() )
        {
            SelectableItem panel = (SelectableItem) items.elementAt(index);
            int panelLength = panel.getContentHeight();
            
            // if the selected panel is larger than owner itself then roll it
            if( panelLength > getWidth2() )
            {
                if( selectedIndex >= 0 ) return selectedIndex;
                return 0;
            }
            // it is definitely smaller
            // then if the panel is out of the box by y
            if( selectedIndex + panelLength - scrollOffset > getWidth2() )
            {
                int scroll = selectedIndex >= 0? selectedIndex : 0;
                scroll += panelLength - getWidth2();
                return scroll;
            }
            if( selectedIndex < scrollOffset )
            {
                if( selectedIndex >= 0 ) return selectedIndex;
                return 0;
            }
        }
        return scrollOffset;
    }

    /**
     * move highlight to next panels
     */
    public final void moveNext()
    {
        try
        {
            // The old offset is kept so the owner is told only when the highlight actually moved.
            // At the end of the last item, without cyclic, the selection stays and no event is
            // sent.
            int index = this.selectedIndex;
            clampSelection();
            scrollOffset = scrollOffsetFor(getSelectedIndex2());
            updateScrollbar();
            
            if( index != this.selectedIndex )
                selectionChanged(this);
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "ContainerItem::next");
        }
    }
    
    /**
     * move the highlight to prev panel
     */
    public final void movePrev()
    {
        try
        {
            // Mirror of moveNext using the backward rules of clampSelectionUp.
            int index = this.selectedIndex;
            clampSelectionUp();
            scrollOffset = scrollOffsetFor(getSelectedIndex2());
            updateScrollbar();
            
            if( index != this.selectedIndex )
                selectionChanged(this);
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "ContainerItem::prev");
        }
    }
    
    /**
     * Moves the selection forward and keeps it within the content bounds
     */
    protected final void clampSelection()
    {
        // Inside the content, the loop finds the end offset of the item holding the selection. A
        // selection of -1 becomes 0, and one at or past the end becomes the last pixel.
        if( selectedIndex >= 0 && selectedIndex < contentLength )
        {
            // run through all items comparing selected index to panel offset
            int panelYOffset = 0;
            int panelOffset = 0;
            for( ; panelYOffset <= selectedIndex 
                    && panelOffset < items.size(); ) 
            {
                SelectableItem i = (SelectableItem) items.elementAt(panelOffset);
                panelYOffset += i.getContentHeight();
                ++panelOffset;
            }
            // If the rest of the item fits in the window, the selection jumps to its end, which is
            // the next item's start, wraps to 0 when cyclic, or stays when this is the last item.
            // Otherwise it advances 4/5 of the window inside the tall item. With heights 20, 30,
            // 40 and window 100, offset 20 finds end 50 and moves there. With one 300-long item,
            // offset 0 moves to 80.
            if( panelYOffset - selectedIndex <= getWidth2() )
            {
                if( panelYOffset < contentLength )
                    selectedIndex = panelYOffset;
                else if( cyclic )
                    selectedIndex = 0;
                else return;
            }
            else    // scroll highlight within a tall panel
                selectedIndex += 4*getWidth2()/5;
        }
        // selection is outside the content
        else if( selectedIndex >= contentLength )
            selectedIndex = contentLength - 1;
        else if( selectedIndex < 0 )
            selectedIndex = 0;
    }
    
    /**
     * As clampSelection, moves the selection backward and keeps it within the content bounds
     */
    protected final void clampSelectionUp() 
    {
        // With cyclic, a selection at 0 or below first wraps to the last pixel, which the rules
        // below then pull back to the start of the last item.
        if( cyclic && selectedIndex <= 0 )
        {
            selectedIndex = contentLength - 1;
        }
        
        if( selectedIndex >= 0 && selectedIndex < contentLength )
        {
            // run through all items comparing selected index to panel offset
            int panelYOffset = 0;
            // The loop leaves align at the start of the item holding the selection and prevAlign
            // at the start of the item before it, or 0 for the first item. With heights 20, 30,
            // 40, offset 55 gives align 50 and prevAlign 20.
            int panelOffset = 0;
            int prevAlign = 0;
            int align = 0;
            for( ; panelYOffset <= selectedIndex 
                    && panelOffset < items.size(); ) 
            {
                if( align < panelYOffset )
                {
                    prevAlign = align;
                    align = panelYOffset;
                }
                SelectableItem i = (SelectableItem) items.elementAt(panelOffset);
                panelYOffset += i.getContentHeight();
                ++panelOffset;
            }
            // Inside an item, the selection snaps back to that item's start, so 55 goes to 50.
            // Already at a start, it goes to the previous item's start, so 50 goes to 20. Either
            // move happens only if the distance fits the window; otherwise the selection steps
            // back 4/5 of the window. At the first item's start it stays at 0.
            if( selectedIndex > align )
            {
                if( selectedIndex - align <= getWidth2() )
                    selectedIndex = align;
                else    // scroll highlight within a tall panel
                    selectedIndex -= 4*getWidth2()/5;
            }
            else
            {
                if( align - prevAlign <= getWidth2() )
                    selectedIndex = prevAlign;
                else    // scroll highlight within a tall panel
                    selectedIndex -= 4*getWidth2()/5;
            }
        }
        // selection is outside the content
        else if( selectedIndex >= contentLength )
            selectedIndex = contentLength - 1;
        else if( selectedIndex < 0 )
            selectedIndex = 0;
    }
    
    public final void nextPage()
    {
        try
        {
            int offset0 = 0;
            for(int j = 0; j < items.size(); ++j) 
            {
                SelectableItem i = (SelectableItem) items.elementAt(j);
                offset0 += i.getContentHeight();
            }
            // Advances the selection by 4/5 of the window and scrolls it to the top of the view,
            // without snapping to item starts. Near the end it goes to the last pixel, scrolled to
            // the bottom edge. Example: content 500, window 100, selection 350 becomes 430, which
            // is past 400, so the selection becomes 499 and the scroll 399.
            int index = selectedIndex;
            selectedIndex += (4*getWidth2()/5);
            
            // if the selection went past the last page then move it to the bottom
            if( selectedIndex > contentLength - getWidth2() )
            {
                selectedIndex = contentLength - 1;
                scrollOffset = selectedIndex > getWidth2()? selectedIndex - getWidth2() : 0;
            }
            else
                scrollOffset = selectedIndex;
            
            updateScrollbar();
            
            if( index != this.selectedIndex )
                selectionChanged(this);
        }
        catch(Throwable t)
        {
            AppUtils.logError(t, "ContainerItem::nextPage");
        }
    }
    
    public final void prevPage()
    {
        try
        {
            // Steps back 4/5 of the window and scrolls so the selection sits one window length
            // below the scroll offset. Once the selection is within one window of the top, both
            // become 0. With window 100, 300 becomes 220 with scroll 120, while 150 becomes 70 and
            // then 0 with scroll 0.
            int index = selectedIndex;
            selectedIndex -= (4*getWidth2()/5);
            
            // if the selection went before the first page then move it to the top
            scrollOffset = (selectedIndex - getWidth2() > 0)
                    ? selectedIndex - getWidth2() 
                    : 0
            ;
            if( selectedIndex - getWidth2() <= 0 )
                selectedIndex = 0;
            
            updateScrollbar();
            
            if( index != this.selectedIndex )
                selectionChanged(this);
        }
        catch(Throwable t)
        {
            AppUtils.logError(t, "ContainerItem::prevPage");
        }
    }

    // Scrollbar ----
    protected final void updateScrollbar()
    {
        // Passes total length, scroll offset and window length; with vertical 1 the scrollbar
        // keeps whatever values it already had.
        if( vertical == 0 )
            scrollbar.setValues(contentLength, scrollOffset, getWidth2());
    }
    
    // Commands ----
    public final void onCommand(int c)
    {
        // Commands from children are passed straight up.
        getOwner().onCommand(c); 
    }
    
    public void pointerProcess2(int event, int x, int y)
    {
        try
        {
            // Callers pass the stacking axis as y, so for vertical 1 the bounds test also swaps
            // width and height. Points outside the item are ignored.
            if( (vertical == 0 && (x < 0 || x >= width || y < 0 || y >= height))
                || (vertical == 1 && (y < 0 || y >= width || x < 0 || x >= height))
            ) return;
            
            // Inset origin, in the same swapped frame.
            int x0 = 0;
            int y0 = 0;
            if( vertical == 0 )
            {
                x0 = insetLeft;
                y0 = insetTop;
            }
            else
            {
                x0 = insetTop;
                y0 = insetLeft;
            }
            
            // Thumb position before the scrollbar sees the event, used afterwards to tell whether
            // the event moved it. The scrollbar gets x relative to its own strip at the right
            // edge.
            int oldThumb = scrollbar.getPosition(contentLength);
            // event: 9 - press, 10 - drag, 11 - release
            if( event == 9 )
                scrollbar.onPress(x - (width - scrollbar.getWidth()), y);
            else if( event == 10 )
                scrollbar.onDrag(x - (width - scrollbar.getWidth()), y);
            else if( event == 11 )
                scrollbar.onRelease(x - (width - scrollbar.getWidth()), y);
            
            // center panels if there is a reserved space by y.
            int alignShift = 0;
            if( contentLength <= getWidth2() && alignment == 1 )
                alignShift = (getWidth2() - (contentLength)) / 2;

            // pointer position relative to the top of the visible content
            int relativeY = y - y0 - alignShift;
            // relativeY is the pointer along the stacking axis inside the window, so scrollOffset
            // + relativeY is the matching content offset.
            int paintEndOffset = scrollOffset + getWidth2();

            // y offset from the top of the content
            int panelYOffset = 0;
            SelectableItem panel = null;
            int panelLength = 0;
            int panelOffset = 0;
            // Every panel overlapping the visible range gets the event, not only the one under the
            // pointer. x is relative to the inset plus one and y to the panel's start, so a panel
            // may receive coordinates outside itself.
            while( panelOffset < items.size() && panelYOffset <= paintEndOffset )
            {
                panel = (SelectableItem) items.elementAt(panelOffset);
                panelLength = panel.getContentHeight();
                if( panelYOffset + panelLength >= scrollOffset )
                {
                    if( event == 9 )
                        panel.onPress(
                                x - (x0 + 1), 
                                scrollOffset + relativeY - panelYOffset);
                    else if( event == 10 )
                        panel.onDrag(
                                x - (x0 + 1), 
                                scrollOffset + relativeY - panelYOffset);
                    else if( event == 11 )
                        panel.onRelease(
                                x - (x0 + 1), 
                                scrollOffset + relativeY - panelYOffset);
                }
                panelYOffset += panelLength;
                
                ++panelOffset;
            }
            
            // Press and drag also move the highlight; release only reaches the scrollbar and the
            // panels.
            if( event == 9 || event == 10 )
            {
                // pointer is inside the list
                if( x < width - scrollbar.getWidth() )
                {
                    // move selection as well
                    if( x >= x0+1 && x < x0+1+this.getHeight2()
                        && y >= y0+1 && y < y0+1+this.getWidth2()
                    ){
                        // Sets the selection to the content offset under the pointer.
                        // clampSelection followed by clampSelectionUp then snaps it to the start
                        // of the item there. With heights 20, 30, 40 and window 100, a pointer at
                        // 30 goes to 50 and then back to 20.
                        int index = selectedIndex;
                        selectedIndex = scrollOffset + relativeY;
                        clampSelection();
                        clampSelectionUp();
                        updateScrollbar();
                        if( index != selectedIndex )
                        {
                            selectionChanged(this);
                        }
                    }
                }
                // pointer is over the scrollbar: follow the thumb
                else
                {
                    // When the event moved the thumb, its new position is used directly as the
                    // selection offset and snapped to an item start the same way.
                    int newThumb = scrollbar.getPosition(contentLength);
                    if( oldThumb != newThumb )
                    {
                        int index = selectedIndex;
                        selectedIndex = newThumb;
                        clampSelection();
                        clampSelectionUp();
                        if( index != selectedIndex )
                        {
                            selectionChanged(this);
                        }
                    }
                }
            }
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "ContainerItem::pointerProcess");
        }
    }
    
    public void onPress(int x, int y)
    {
        // For vertical 1 the coordinates are swapped so pointerProcess2 always sees the stacking
        // axis as y; onDrag and onRelease do the same.
        if( vertical == 0 )
            pointerProcess2(9, x, y);
        else
            pointerProcess2(9, y, x);
    }
    
    public void onDrag(int x, int y)
    {
        if( vertical == 0 )
            pointerProcess2(10, x, y);
        else
            pointerProcess2(10, y, x);
    }
    
    public void onRelease(int x, int y)
    {
        if( vertical == 0 )
            pointerProcess2(11, x, y);
        else
            pointerProcess2(11, y, x);
    }
    
    // Keys processing ----
    // type: 6 - key press, 7 - key hold, 8 - idle
    protected final void handleActionKey(int type, int keyCode)
    {
        // Forwards a key to the item holding the selection, choosing the child method by type;
        // with no selection the key is dropped.
        int choice = getSelectedIndex2();
        if( choice >= 0 )
        {
            SelectableItem panel = (SelectableItem) items.elementAt(choice);
            if( type == 6 ) panel.onKey(keyCode);
            else if( type == 7 ) panel.onKeyEvent(keyCode);
            else if( type == 8 ) panel.onIdle(keyCode);
        }
    }
    
    public void onKey(int keyCode)
    {
        // Key codes 6 and 1 step forward and back when vertical is 0, and 5 and 2 when it is 1, by
        // page in page mode. Every other code goes to the selected item as a press.
        if( vertical == 0 && keyCode == 6 )
            if( pageMode ) nextPage();
            else moveNext();
        else if( vertical == 0 && keyCode == 1 )
            if( pageMode ) prevPage();
            else movePrev();
        else if( vertical == 1 && keyCode == 5 )
            if( pageMode ) nextPage();
            else moveNext();
        else if( vertical == 1 && keyCode == 2 )
            if( pageMode ) prevPage();
            else movePrev();
        else handleActionKey(6, keyCode);
    }

    public void onKeyEvent(int keyCode)
    {
        // Same routing as onKey, but unhandled codes reach the selected item as type 7.
        if( vertical == 0 && keyCode == 6 )
            if( pageMode ) nextPage();
            else moveNext();
        else if( vertical == 0 && keyCode == 1 )
            if( pageMode ) prevPage();
            else movePrev();
        else if( vertical == 1 && keyCode == 5 )
            if( pageMode ) nextPage();
            else moveNext();
        else if( vertical == 1 && keyCode == 2 )
            if( pageMode ) prevPage();
            else movePrev();
        else handleActionKey(7, keyCode);
    }

    public void onIdle(int keyCode)
    {
        // Idle events always go to the selected item and never move the selection.
        handleActionKey(8, keyCode);
    }
    
    public final void selectionChanged(FormHost source)
    {
        try
        {
            // The given source is passed up unchanged; failures in the owner are logged.
            getOwner().selectionChanged(source);
        }
        catch( Throwable t )
        {
            AppUtils.logError(t, "ContainerItem::selectedChanged");
        }
    }
    
    public final void openEditMenu()
    {
        getOwner().openEditMenu();
    }
    
    public final boolean isCursorVisible()
    {
        return getOwner().isCursorVisible();
    }
}
