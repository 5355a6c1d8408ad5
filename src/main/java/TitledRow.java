/*
 * Draws a ListItem2 row for a description laid out with the owner's font. It adds a grey bottom
 * separator and, when the row is highlighted and focused, a dotted accent frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitledRow extends ListItem2 {
  private int accentColor = 0x2255BB;
  private boolean showSeparator = true;
  private boolean highlighted = false;

  public TitledRow(FormHost owner, String title, String desc, Image image) {
    super(owner, new TextLayout(desc, owner.getFont(), 255), image, true, null);
    textAlign = 1;
    if (desc.length() == 0) {
      imageCenter = 1;
    }
    resize(width, height);
  }

  public final void paint(Graphics g, boolean isFocused) {
    super.paint(g, isFocused);

    if (showSeparator) {
      g.setStrokeStyle(Graphics.SOLID);
      g.setColor(0xC0C0C0);
      g.drawLine(0, getContentHeight() - 1, width - 1, getContentHeight() - 1);
    }

    // The frame covers height2 rather than the full content height, and it is skipped when height2
    // is 0.
    if (highlighted && isFocused && height2 > 0) {
      g.setColor(accentColor);
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawRect(0, 0, width - 1, height2 - 1);
    }
  }

  public final void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public final void setSeparatorVisible(boolean visible) {
    this.showSeparator = visible;
  }

  public final void setWrapped(boolean wrap) {
    // The wrap flag is stored in the inherited transparent field.
    this.transparent = wrap;
  }
}
