/*
 * Lays out a subclass's images as a grid of square cells and tracks one selected cell, which is
 * drawn with a blue frame. layoutGrid picks the column and row counts, renders each grid row into
 * a single image and adds it to the body as one item, so the body index equals the grid row. Keys
 * move the selection with wrap-around, and a pointer event selects the cell under it. Command 224
 * passes selectCommand to the callback, which reads getSelectedIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class ImageGridScreen extends TextEditCanvas {
    private CommandListener2 callback;
    private int selectCommand;
    private int selectedIndex;
    private int cellSize, columns, rows, itemCount;
    private int offsetX, offsetY;

    public ImageGridScreen(Display display, String title, CommandListener2 callback, int selectCommand) {
        super(display);
        setBodySpacing(1);
        // The grid draws its own layout, so the body gets no margins. The offsets computed in
        // layoutGrid place the cells.
        setBodyBounds(0, 0, 0, 0);
        this.callback = callback;
        this.selectCommand = selectCommand;
        setTitle(title);
        addSoftKeyCommand(225, 1, 2);
        addSoftKeyCommand(224, 2, 1);
        getWidth();
        getHeight();
        relayout();
    }

    /**
     * Cell edge length in pixels. Each image is centred in a cell of this size.
     */
    public abstract int getCellSize();

    public abstract int getItemCount();

    public abstract Image getItemImage(int index);

    protected void paint(Graphics g) {
        super.paint(g);
        g.setColor(0x0000FF);
        g.setStrokeStyle(Graphics.SOLID);
        // The frame sits 1 pixel inside the cell on every side and moves up by the body's scroll
        // offset to follow the scrolled rows.
        g.drawRect(1 + offsetX + cellSize * (selectedIndex % columns),
                   1 + offsetY + cellSize * (selectedIndex / columns) - body.scrollOffset, cellSize - 2, cellSize - 2);
    }

    public final void relayout() {
        getWidth();
        getHeight();
        // layoutGrid appends one item per row, so the body must be emptied first or each relayout
        // would stack a second copy of the grid.
        body.clear();
        super.relayout();
        layoutGrid(body.getHeight2(), body.getWidth2());
    }

    /**
     * Example: 10 items, cell 40, width 170, height 400 give maxRows 10, 4 columns and 3 rows.
     * Rows fit, so the squaring loop drops to 3 columns and 4 rows. Centring then gives offsetX
     * 25, and offsetY 120 plus the header height.
     */
    protected final void layoutGrid(int width, int height) {
        offsetX = offsetY = 0;
        itemCount = getItemCount();
        cellSize = getCellSize();
        int maxRows = height / cellSize;
        columns = width / cellSize;
        rows = itemCount / columns;
        // Rounds up so a partly filled last row is counted.
        if(rows * columns < itemCount)
            rows += 1;
        if(rows > maxRows) {
            // leave room for the scroll bar
            width -= body.scrollbar.getWidth();
            columns = width / cellSize;
            rows = itemCount / columns;
            if(rows * columns < itemCount)
                rows += 1;
            offsetX += body.scrollbar.getWidth() / 2;
        }
        // When there is spare vertical room, columns are traded for rows until columns no longer
        // exceed rows, so the grid is closer to square.
        if(maxRows > rows) {
            while(columns > rows) {
                columns -= 1;
                rows = itemCount / columns;
                if(rows * columns < itemCount)
                    rows += 1;
            }
        }
        for(int idy = 0; idy < rows; idy++) {
            Image image = Image.createImage(columns * cellSize, cellSize);
            for(int idx = 0; idx < columns; idx++) {
                // Cells past the last item in the final row are left blank.
                if(idy * columns + idx < itemCount)
                    image.getGraphics().drawImage(getItemImage(idy * columns + idx),
                            idx * cellSize + cellSize / 2, cellSize / 2, Graphics.HCENTER | Graphics.VCENTER);
                else
                    break;
            }
            ImageView view = new ImageView(this, image, false);
            body.appendItem(view);
        }
        // center
        offsetY += (height - rows * cellSize) / 2;
        // A grid taller than the area would give a negative centring offset. It is clamped so the
        // first row starts under the header.
        if(offsetY < 0) offsetY = 0;
        offsetY += header.getContentHeight();
        offsetX += (width - columns * cellSize) / 2;
    }

    public final void onCommand(int code) {
        if(code == 225) {
            showPending();
        } else if(code == 224) {
            // Passes selectCommand to the callback, which can read getSelectedIndex.
            callback.onCommand(selectCommand);
        } else {
            super.onCommand(code);
        }
    }

    protected final void handleKey(int event, int code) {
        super.handleKey(event, code);
        int key = mapKeyCode(code, this, Talk.platformCode);
        // Event 6 with FIRE or key -13 selects. Other keys under events 6 and 7 move the
        // selection.
        if(event == 6 && (key == Canvas.FIRE || key == -13))
            onCommand(224);
        else if(event == 6 || event == 7) {
            int column = selectedIndex % columns;
            int row = selectedIndex / columns;
            if(key == Canvas.LEFT) {
                column -= 1;
                if(column < 0)
                    column = columns - 1;
            } else if(key == Canvas.RIGHT) {
                column += 1;
                if(column >= columns)
                    column = 0;
            } else if(key == Canvas.UP) {
                row -= 1;
                if(row < 0)
                    row = rows - 1;
            } else if(key == Canvas.DOWN) {
                row += 1;
                if(row >= rows)
                    row = 0;
            }
            selectedIndex = row * columns + column;
            // Moving onto an empty cell of the last row falls back to the final item. With 10
            // items in 3 columns, row 3 column 2 would be index 11 and is clamped to 9.
            if(selectedIndex >= itemCount)
                selectedIndex = itemCount - 1;
            // The body holds one item per grid row, so focusing that row scrolls it into view.
            setBodyIndex(row);
        }
    }

    protected final void handlePointer(int eventType, int x, int y) {
        super.handlePointer(eventType, x, y);
        if (eventType == 9) {
            //
            // select current icon
            //
            if(x >= offsetX && x < offsetX + columns * cellSize &&
               y >= offsetY && y < Math.min(getHeight() - softKeys.getContentHeight(), offsetY + rows * cellSize))
            {
                int column = (x - offsetX) / cellSize;
                // Adds the scroll offset so a tap maps to the grid row actually shown, not just
                // the visible slot.
                int row = (body.scrollOffset + (y - offsetY)) / cellSize;
                int index = row * columns + column;
                // Taps on the blank tail of the last row leave the selection unchanged.
                if(index < itemCount) {
                    selectedIndex = index;
                    setBodyIndex(row);
                }
            }
        }
    }

    final public int getSelectedIndex() {
        return selectedIndex;
    }
}
