/*
 * Draws one list row: a TextLayout made of text and image runs, with an optional image on each
 * side, over a background filled with the owner's selection or background color. resize does the
 * layout. It can reset run fonts to the owner's font size, wraps the text to the width left after
 * images, indent and trailing space, and records the row height (height2) and the natural
 * single-line width (width2). paint then reads the wrapped lines and these sizes, so settings that
 * affect layout show only after the next resize.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ListItem2 extends SelectableItem
{
    protected TextLayout text;
    
    public ListItem2(FormHost owner, TextLayout text, Image leftImage, boolean wrap)
    {
        // Defaults to no right image and trimmed lines.
        this(owner, text, leftImage, wrap, null, true);
    }
    
    public ListItem2(FormHost owner, TextLayout text, Image leftImage, boolean wrap, Image rightImage)
    {
        this(owner, text, leftImage, wrap, rightImage, true);
    }
    
    public ListItem2(FormHost owner, TextLayout text, Image leftImage, 
            boolean wrap, Image rightImage, boolean trimmed)
    {
        super(owner);
        // Java runs the field initializers declared below before these assignments, so the passed
        // values are the ones kept.
        this.text = text;
        this.leftImage = leftImage;
        this.rightImage = rightImage;
        this.wrap = wrap;
        this.trimmed = trimmed;
        // Lays out with the inherited width and height; ContainerItem.resizeContent lays children
        // out again with its own sizes.
        resize(width, height);
    }
    
    public int getContentHeight()
    {
        // Row length from the last resize, including vertical padding.
        return height2;
    }
    
    public final String getText()
    {
        return text.toString();
    }
    
    protected Image leftImage = null;
    protected Image rightImage = null;
    /**
     * When false, only the first line is drawn and the layout width is effectively unbounded.
     */
    protected boolean wrap = true;
    protected boolean trimmed = true;
    /**
     * Row height from resize: the taller of the text and the images, plus vertical padding twice.
     */
    protected int height2;
    /**
     * Natural width of the row if the text stays on one line.
     */
    protected int width2;
    protected boolean transparent;
    /**
     * When true, resize sets every run to the owner's font size, keeping its face and style.
     */
    protected boolean resizeFonts = true;
    protected int paddingV = 0;
    protected int paddingH = 0;
    protected int imageGap = 2;          // gap between list item and the image.
    protected int indent = 0;            // indent of text
    protected int trailing = 0;
    protected int anchorMode = 0;        // 0 - images centered vertically, otherwise placed at the top
    /**
     * 1 centers the left image horizontally when there is no right image.
     */
    protected int imageCenter = 0;
    protected int textAlign = 0;         // 1 - text centered horizontally
    /**
     * 1 centers the text block vertically within the padded row.
     */
    protected int centerVertically = 0;

    public void paint(Graphics g, boolean selected) 
    {
        try
        {
            if( ! transparent )
            {
                // Fill colors come from the owner: getSelectionColor() when selected,
                // getBackgroundColor() otherwise. In ContainerItem these getters return its
                // selection and background colors.
                g.setColor(selected ? getOwner().getSelectionColor() : getOwner().getBackgroundColor()); 
                g.fillRect(0, 0, width, height2);
            }
            
            int y = paddingV;
            int y0 = 0;
            // Example: a row 40 tall because of a 40 pixel image, with no padding and text 20
            // tall, gives y0 = (40 - 20) / 2 = 10.
            if( centerVertically == 1 )
            {
                y0 = (textHeight < height2 - 2 * paddingV) ?
                    (height2 - 2 * paddingV - textHeight)/2 : 0;
            }
            
            // Text starts after the left image and its gap; the image itself is drawn after the
            // text, at paddingH.
            int x = leftImage != null ? leftImage.getWidth() + imageGap : 0;
            for( int l = 0; l < text.lines.length && (wrap || l < 1); ++l)
            {
                TextRun[] line = text.lines[l];
                int x1 = paddingH + x + indent;
                int lineBaseline = TextLayout.getMaxBaseline(line);
                int lineHeight = TextLayout.getMaxHeight(line);
                
                // Patch for Nokia.
                if( Talk.isNokia6230 ) lineBaseline = lineHeight*3/4; 
                
                // The first line's shortfall is added to y0, so it shifts every following line as
                // well.
                if( l == 0 )
                    y0 += AppUtils.calculateShortfall(lineHeight, lineBaseline);
                int textAnchor = Graphics.LEFT;
                // Centered text anchors each run at its own x, starting from the middle of the row
                // and advancing by each run's width.
                if( textAlign == 1 )
                {
                    textAnchor = Graphics.HCENTER;
                    x1 = width / 2;
                }
                
                for(int k = 0; k < line.length; ++k) 
                {
                    TextRun str = line[k];
                    
                    // Text runs draw their slice of the shared character buffer on the line
                    // baseline; image runs are centered on the middle of the line.
                    if( ! str.hasImage() )
                    {
                        g.setFont(str.font);
                        g.setColor(selected ? str.selectedColor : str.color );
                        g.drawChars(text.text, str.start, str.length, 
                                x1, y + y0 + lineBaseline, textAnchor | Graphics.BASELINE);
                    }
                    else
                    {
                        g.drawImage(str.image, x1, y + y0 + lineHeight/2, textAnchor | Graphics.VCENTER);
                    }
                    // Both kinds of run advance x by their width from the layout.
                    x1 += text.getSegmentWidth(str);
                }
                y += lineHeight;
            }
            // Side images sit at the row's vertical middle when anchorMode is 0, otherwise at the
            // top padding.
            int cursorY = anchorMode == 0 ? height2/2 : paddingV;
            int cursorMode = anchorMode == 0 ? 
                    (Graphics.VCENTER | Graphics.LEFT) : (Graphics.TOP | Graphics.LEFT);
            int cursorX = paddingH;
            if(imageCenter == 1 && rightImage == null)
            {
                cursorX = width/2;
                cursorMode = anchorMode == 0 ?
                        (Graphics.VCENTER | Graphics.HCENTER) : (Graphics.TOP | Graphics.HCENTER);
            }
            if( leftImage != null ) g.drawImage(leftImage, cursorX, cursorY, cursorMode);
            // The right image's x comes from the owner's getHeight2, which for a ContainerItem
            // with vertical 0 is the inner extent across the items, not this item's width.
            if( rightImage != null ) g.drawImage(rightImage, getOwner().getHeight2() - paddingH - rightImage.getWidth(), cursorY, cursorMode);
        }
        catch(Throwable t)
        {
            AppUtils.logError(t, "ListItem::paint");
        }
    }
    
    /**
     * Height of the text block from the last resize; paint uses it for vertical centering.
     */
    protected int textHeight;

    public void resize(int newWidth, int newHeight) 
    {
        width = newWidth;
        height = newHeight;
        
        // Without text, only the sizes are stored and height2 keeps its previous value.
        if( text == null ) return;
        
        // Fonts are reset before wrapping so line breaks are measured with the final fonts.
        if( resizeFonts )
        {
            // Override default font size of this item.
            int size = getOwner().getFont().getSize();
            for(int k = text.segments.length - 1; k >= 0; --k) 
            {
                TextRun str = text.segments[k];
                str.font = Font.getFont(str.font.getFace(), str.font.getStyle(), size);
            }
        }

        // Without wrap, the width is a large value so the text stays on one line. With wrap, for
        // example, width 200 with left and right images 16 wide, gap 2 and no indent or trailing
        // gives 200 - 18 - 18 = 164.
        int textWidth = 10000;
        if( wrap )
        {
            // lefthand image
            textWidth = width;
            if( leftImage != null ) textWidth -= leftImage.getWidth() + imageGap;
            // righthand image
            if( rightImage != null ) textWidth -= rightImage.getWidth() + imageGap;
            textWidth -= indent;
            textWidth -= trailing;
        }
        text.wrapLines(textWidth, trimmed);
        
        // Unwrapped height is that of the tallest run on the single line.
        textHeight = wrap ? text.getTotalHeight() :
                TextLayout.getMaxHeight(text.segments);
        
        int imageHeight = 0;
        if( leftImage != null ) imageHeight = Math.max(imageHeight, leftImage.getHeight());
        if( rightImage != null ) imageHeight = Math.max(imageHeight, rightImage.getHeight());
        // Example: text 30, image 40 and paddingV 2 give 44.
        height2 = Math.max(textHeight, imageHeight) + 2*paddingV;
        
        // Natural width measures all segments as one line, whether or not wrapping is on.
        int textWidth2 = text.getLineWidth(text.segments);
        width2 = textWidth2;
        if( leftImage != null ) width2 += leftImage.getWidth() + imageGap;
        if( rightImage != null ) width2 += rightImage.getWidth() + imageGap;
        width2 += 2*paddingH;
        width2 += indent;
        width2 += trailing;
    }
    
    public final int getWidth()
    {
        // Natural width from resize, not the width assigned by the owner.
        return width2;
    }
    
    public final void setTrimmed(boolean b)
    {
        // Takes effect at the next resize.
        trimmed = b;
    }
    
    public final void setTextAlign(int mode)
    {
        // Read at paint time; 1 centers the text.
        textAlign = mode;
    }

    public void setTextColor(int color) 
    {
        setTextColors(color, color);
    }
    
    public final void setTextColors(int selected, int normal)
    {
        // Colors go to both the segments and the wrapped lines because paint reads the runs stored
        // in lines; null line arrays are skipped. The first argument is the selected color, the
        // second the normal one.
        for(int k = text.segments.length - 1; k >= 0; --k) 
        {
            TextRun str = text.segments[k];
            str.selectedColor = selected;
            str.color = normal;
        }
        for(int r = text.lines.length - 1; r >= 0; --r) 
        {
            TextRun[] array = text.lines[r];
            if( array != null ) for(int k = array.length - 1; k >= 0; --k) 
            {
                TextRun str = array[k];
                str.selectedColor = selected;
                str.color = normal;
            }
        }
    }
}
