/*
 * Shows a titled box holding the current choice's text and a drop-down arrow, with a small hint
 * line below, and lets the user pick from a list of ListItem entries. A tap that starts and ends
 * on the box, or key code 8 or -13, fires action 1 when getValue(1) is nonzero. Otherwise it
 * builds an ItemListScreen from the items and sets that screen to return to the owner's
 * displayable. The popup calls back onCommand with 215, which copies the chosen item's label into
 * text, switches the display back and fires action 12. indexOfValue matches ListItem.label, while
 * indexOfLabel and getSelectedLabel use ListItem.text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button like component that lets the user choose an option from a popup menu.
 */
class ChoiceField extends SelectableItem implements CommandListener2 {
  private Font font;
  private Font boldFont;
  private TextBlock titleBox;
  protected String text;
  private TextBlock hintBox;
  protected Vector items = new Vector();
  /**
   * -1 means no item is chosen; getSelectedLabel then returns an empty string.
   */
  protected int selectedIndex = -1;

  private int borderColor;
  private int focusBorderColor = 0x2255BB;
  private int textColor;
  private int bgColor;
  private int focusBgColor = 0xD6D9E5;

  private Image arrowImage;
  private int padding;
  /**
   * The field is static, so every ChoiceField shares one slot, and onCommand reads whichever popup
   * was built last.
   */
  protected static ItemListScreen popup;

  public ChoiceField(FormHost owner, String title) {
    super(owner);
    font = owner.getFont();
    boldFont = owner.getTitleFont();
    borderColor = owner.getBorderColor();
    textColor = owner.getTextColor();
    bgColor = owner.getBackgroundColor();
    titleBox = new TextBlock(owner, title, boldFont);
    text = "";
    arrowImage = ImageCache.getImage(29);
    hintBox = new TextBlock(owner, "", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    resize(width, height);
  }

  public final void setFont(Font font) {
    this.font = font;
    this.boldFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    this.titleBox.setFont(this.boldFont);
    resize(width, height);
  }

  public final String getText() {
    return text;
  }

  public final String getSelectedLabel() {
    return selectedIndex >= 0 && selectedIndex < items.size() ? ((ListItem) items
        .elementAt(selectedIndex)).text : "";
  }

  public final void setValue(String val) {
    this.text = val;
    // text takes val as given even when no item's label matches; in that case selectedIndex
    // becomes -1.
    selectedIndex = indexOfValue(val);
  }

  public final void setSelectedLabel(String label) {
    selectedIndex = indexOfLabel(label);
    if (selectedIndex >= 0) {
      // When no item's text matches, selectedIndex is -1 and text keeps its previous value.
      text = ((ListItem) items.elementAt(selectedIndex)).label;
    }
  }

  public final void paint(Graphics g, boolean isCurrent) {
    if (isCurrent) {
      g.setColor(focusBgColor);
      g.fillRect(0, 0, width, getContentHeight());
    }

    titleBox.paint(g, false);
    int y = titleBox.getContentHeight();
    // The box line is as tall as the taller of the font and the arrow. For example, a 14 px font
    // with a 12 px arrow gives 14, so the frame spans 18 px and the arrow cell is 14 px wide at
    // the right.
    int fontH = Math.max(font.getHeight(), arrowImage.getHeight());

    // Fill the text background
    g.setColor(bgColor);
    g.fillRect(2, y + 2, width - 4, fontH);

    // Draw border
    g.setStrokeStyle(Graphics.SOLID);

    if (isCurrent) {
      g.setColor(focusBorderColor);
      // Outer and inner frame
      g.drawRect(0, y, width - 1, fontH + 4 - 1);
      g.drawRect(1, y + 1, width - 2 - 1, fontH + 2 - 1);
      // Two pixel wide separator left of the arrow
      g.drawLine(width - 2 - fontH, y + 1, width - 2 - fontH, y + 1 + fontH + 2 - 1);
      g.drawLine(width - 2 - fontH + 1, y + 1, width - 2 - fontH + 1, y + 1 + fontH + 2 - 1);
    } else {
      // Inner frame and separator left of the arrow
      g.setColor(borderColor);
      g.drawRect(1, y + 1, width - 2 - 1, fontH + 2 - 1);
      g.drawLine(width - 2 - fontH, y + 1, width - 2 - fontH, y + 1 + fontH + 2 - 1);
    }

    g.drawImage(arrowImage, width - 2 - fontH / 2, y + 2 + fontH / 2, Graphics.VCENTER
        | Graphics.HCENTER);

    // Draw text
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    // Narrows the clip to the text area, from x 3 up to the separator, so long text is cut off
    // before the arrow cell. The old clip is restored right after drawing.
    g.setClip(Math.max(clipX, 3), Math.max(clipY, y + 2), Math.min(cw, width - 4 - 2 - fontH), Math
        .min(Math.max(ch - y - 2, 0), fontH));

    g.setColor(textColor);
    g.setFont(font);

    int actualHeight = font.getHeight();
    int baselineY = font.getBaselinePosition();

    if (Talk.isNokia6230) {
      // On that device the baseline is taken as three quarters of the font height instead of the
      // font's own value.
      baselineY = actualHeight * 3 / 4;
    }

    g.drawString(text, 3, y + 2 + AppUtils.calculateShortfall(actualHeight, baselineY),
        Graphics.TOP | Graphics.LEFT);

    g.setClip(clipX, clipY, cw, ch);

    int tx = g.getTranslateX();
    int ty = g.getTranslateY();

    // The hint sits below the title, the box line and the 4 px of frame, the same sum that
    // getContentHeight uses.
    g.translate(0, titleBox.getContentHeight() + fontH + 4);
    hintBox.paint(g, false);
    // translate is relative, so this moves back by exactly the net shift and restores the caller's
    // origin.
    g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
  }

  public final int getContentHeight() {
    return titleBox.getContentHeight() + Math.max(font.getHeight(), arrowImage.getHeight()) + 4 + padding
        + hintBox.getContentHeight();
  }

  public final void resize(int newWidth, int newHeight) {
    this.width = newWidth;
    this.height = newHeight;
    // A quarter of the font height, for example 4 px for a 16 px font, which getContentHeight
    // counts as extra height.
    padding = font.getHeight() / 4;
    titleBox.resize(newWidth, newHeight);
    if (hintBox != null) {
      hintBox.resize(newWidth, newHeight);
    }
  }

  public final void onPress(int x, int y) {
    if (x >= 0 && x < width && y >= 0 && y < getContentHeight()) {
      // Only presses below the title count. The coordinates are stored in selectedRow and
      // selectedCol so that onRelease can tell the press began on the box.
      if (y >= titleBox.getContentHeight()) {
        selectedRow = x;
        selectedCol = y;
        fireAction(9);
        return;
      }
    }
    selectedRow = -1;
    selectedCol = -1;
  }

  public final void onRelease(int x, int y) {
    if (x >= 0 && x < width && y >= 0 && y < getContentHeight()) {
      if (y >= titleBox.getContentHeight()) {
        // selectedCol holds the press y, which is non-negative only when onPress accepted the
        // press. A release without a matching press therefore only clears the state.
        if (selectedCol >= 0) {
          fireAction(11);
          if (getValue(1) != 0) {
            fireAction(1);
          } else {
            popup = buildPopup();
            popup.setNextDisplayable(getOwner().getDisplayable());
          }
        }
        selectedRow = -1;
        selectedCol = -1;
        return;
      }
    }
    selectedRow = -1;
    selectedCol = -1;
  }

  public final void onKey(int code) {
    if (code == 8 || code == -13) {
      if (getValue(1) != 0) {
        fireAction(1);
      } else {
        popup = buildPopup();
        popup.setNextDisplayable(getOwner().getDisplayable());
      }
    }
  }

  private ItemListScreen buildPopup() {
    ItemListScreen p = new ItemListScreen(getOwner().getDisplay());
    // A multi-choice popup commits its checked items with 255 (MultiChoiceList.onCommand) on an
    // OK soft key in place of Select.
    p.setListener(this, this instanceof MultiChoiceList ? 255 : 215);
    if (this instanceof MultiChoiceList) {
      p.addSoftKeyCommand(255, 2, 1);
    }

    p.setTitle(titleBox.getText());

    // Inserting at 0 while walking backwards leaves the popup in the same order as items. The same
    // ListItem objects are handed over.
    for (int i = items.size() - 1; i >= 0; i--) {
      p.insertItem(0, (ListItem) items.elementAt(i));
    }
    p.setBodyIndex(selectedIndex);
    return p;
  }

  public void onCommand(int command) {
    if (command == 215) {
      selectedIndex = popup.getBodyIndex();
      popup = null;
      // If the popup has no selection, the display is not switched back and no action fires,
      // although the static popup is still dropped.
      if (selectedIndex >= 0) {
        text = ((ListItem) items.elementAt(selectedIndex)).label;
        getOwner().getDisplay().setCurrent(getOwner().getDisplayable());
        fireAction(12);
      }
    }
  }

  public final void insertItem(int index, String text, String val) {
    items.insertElementAt(new ListItem(text, val), index);
  }

  public final void addItem(String text, Image image) {
    items.addElement(new ListItem(text, image));
  }

  public final void addItem(String text, String val, Image image) {
    items.addElement(new ListItem(text, val, image));
  }

  public final void setHint(String hint) {
    hintBox.setText(hint);
  }

  public final void setHintColor(int color) {
    hintBox.setTextColor(color);
  }

  public final int indexOfValue(String val) {
    for (int i = 0; i < items.size(); i++) {
      ListItem item = (ListItem) items.elementAt(i);
      // Null entries are skipped, and the first match wins.
      if (item != null) {
        if (item.label.equals(val)) {
          return i;
        }
      }
    }
    return -1;
  }

  public final int indexOfLabel(String label) {
    for (int i = 0; i < items.size(); i++) {
      ListItem item = (ListItem) items.elementAt(i);
      if (item != null) {
        if (item.text.equals(label)) {
          return i;
        }
      }
    }
    return -1;
  }
}
