/*
 * Draws a scrolling list as a table: an optional LabelTable header first, then the base
 * container's items, then a light grey grid of row lines and percent-sized column dividers aligned
 * to the scroll position. When vertical is 0, getWidth2 subtracts the header's content height, and
 * resize passes that reduced extent to the scrollbar.
 */
import javax.microedition.lcdui.Graphics;

final class TableItem extends ContainerItem
{

  protected int[] columnWidths;
  protected LabelTable decorator;

  public TableItem(FormHost host, int width, int height,
      int[] widths, LabelTable labelDecorator)
  {
    super(host, width, height);
    columnWidths = widths;
    decorator = labelDecorator;
    if (decorator != null)
    {
      decorator.setOwner(this);
    }
  }

  public final int getWidth2()
  {
    if (vertical == 0)
    {
      return super.getWidth2()
          - (decorator != null ? decorator.getContentHeight()
              : 0);
    }
    return super.getWidth2();
  }

  public final void paint(Graphics graphics, boolean selected)
  {
    try
    {
      int rowHeight = font.getHeight();
      int contentHeight = getHeight2();
      int contentWidth = getWidth2();
      // The item count caps the row lines, so a short list gets fewer lines than the space allows.
      int visibleRows = Math.min(contentWidth / rowHeight,
          items.size());
      int columnCount = columnWidths.length;
      int labelOffset = 0;
      if (decorator != null)
      {
        labelOffset = decorator.getContentHeight();
        int oldTranslateX = graphics.getTranslateX();
        int oldTranslateY = graphics.getTranslateY();
        graphics.translate(insetLeft, insetTop);
        decorator.paint(graphics, false);
        // Undoes the inset shift exactly, then moves down by the header height so the items and
        // grid draw below the header.
        graphics.translate(oldTranslateX
            - graphics.getTranslateX(), oldTranslateY
            - graphics.getTranslateY());
        graphics.translate(0, labelOffset);
      }
      super.paint(graphics, selected);
      // Align the grid with the first fully visible row
      int firstRow = scrollOffset / rowHeight;
      if (rowHeight * firstRow < scrollOffset)
      {
        firstRow++;
      }
      int gridY = firstRow * rowHeight
          - scrollOffset;
      graphics.setColor(12632256);
      graphics.setStrokeStyle(0);
      int oldTranslateX = graphics.getTranslateX();
      int oldTranslateY = graphics.getTranslateY();
      graphics.translate(insetLeft, gridY + insetTop);
      for (int row = 0; row <= visibleRows; row++)
      {
        graphics.drawLine(0, row * rowHeight, contentHeight,
            row * rowHeight);
      }
      int gridX = 0;
      int column = 0;
      for (; column < columnCount - 1; column++)
      {
        int topY = 0;
        if (decorator != null)
        {
          // A negative top carries the dividers up through the header area.
          topY = (-labelOffset) - gridY;
        }
        // Column widths are given in percent
        gridX += contentHeight * columnWidths[column]
            / 100;
        graphics.drawLine(gridX, topY, gridX, visibleRows
            * rowHeight);
      }
      // Back to the origin of the call, above the label offset.
      graphics.translate(oldTranslateX - graphics.getTranslateX(), oldTranslateY
          - labelOffset - graphics.getTranslateY());
    }
    catch (Throwable error)
    {
      // Any failure is logged and the rest of the paint is skipped, so a partly drawn grid can
      // remain.
      AppUtils.logError(error, "TableItem::paint");
    }
  }

  public final void resize(int newWidth, int newHeight)
  {
    super.resize(newWidth, newHeight);
    // The scrollbar gets the reduced extent plus both insets, and scrollbarSize is then read back
    // from its width.
    scrollbar.resize(width, getWidth2() + insetTop
        + insetBottom);
    scrollbarSize = scrollbar.getWidth();
  }
}
