/*
 * Draws a bar with a left and a right soft key label and an optional centred icon, and turns taps,
 * drags and the key codes -6 and -7 into action 2 (left) and action 3 (right). setCommand stores a
 * label number in value slot 2 or 3, along with the Command whose getLabel text is drawn. A key is
 * shown and hit-tested only while its slot is nonzero. pressedSoftkey (0 none, 1 left, 2 right)
 * drives the pressed look, while downSoftkey remembers which key the touch started on.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SoftKeyBar extends SelectableItem {
  private int bgColor;
  private int textColor;
  private int highlightColor;
  private int highlightTextColor;
  private Image icon;
  private Font font;
  private int pressedSoftkey = 0;
  private int downSoftkey = 0;
  private Command leftCommand;
  private Command rightCommand;

  public SoftKeyBar(FormHost owner) {
    this(owner, owner.getTitleFont());
  }

  private SoftKeyBar(FormHost owner, Font font) {
    super(owner);
    this.font = font;
    bgColor = owner.getSelectionColor();
    textColor = owner.getSelectedTextColor();
    highlightColor = owner.getBackgroundColor();
    highlightTextColor = owner.getTextColor();
  }

  public final void paint(Graphics g, boolean isCurrent) {
    g.setColor(bgColor);
    g.fillRect(0, 0, width, getContentHeight());
    g.setFont(font);
    g.setStrokeStyle(Graphics.SOLID);

    int actualHeight = font.getHeight();
    int baselineY = font.getBaselinePosition();
    // Text is centred vertically. For example, a 12 px font in the 16 px minimum bar adds (16 -
    // 12) / 2 = 2 to the offset from calculateShortfall.
    int y = AppUtils.calculateShortfall(actualHeight, baselineY);

    if (actualHeight < getContentHeight()) {
      y += (getContentHeight() - actualHeight) / 2;
    }

    int visible;
    if ((visible = getValue(2)) != 0) {
      int textWidth = font.stringWidth(leftCommand.getLabel());
      g.setColor(pressedSoftkey == 1 ? highlightColor : bgColor);
      // Each key's area is its label width plus 2 px on either side. When pressed, the area takes
      // the owner's background and text colours and gains a darkened top and left edge.
      g.fillRect(0, 0, 2 + textWidth + 2, getContentHeight());

      if (pressedSoftkey == 1) {
        g.setColor(AppUtils.adjustBrightness(bgColor, -96));
        g.drawLine(0, 0, 0, getContentHeight());
        g.drawLine(0, 0, 2 + textWidth + 2 - 1, 0);
      }

      g.setColor(pressedSoftkey == 1 ? highlightTextColor : textColor);
      g.drawString(leftCommand.getLabel(), 2, y, Graphics.TOP | Graphics.LEFT);
    }

    if ((visible = getValue(3)) != 0) {
      int textWidth = font.stringWidth(rightCommand.getLabel());
      g.setColor(pressedSoftkey == 2 ? highlightColor : bgColor);
      g.fillRect(width - 2 - textWidth - 2, 0, 2 + textWidth + 2, getContentHeight());

      if (pressedSoftkey == 2) {
        g.setColor(AppUtils.adjustBrightness(bgColor, -96));
        g.drawLine(width - 2 - textWidth - 2, 0, width - 2 - textWidth - 2, getContentHeight());
        g.drawLine(width - 2 - textWidth - 2, 0, width - 1 - 1, 0);
      }

      g.setColor(pressedSoftkey == 2 ? highlightTextColor : textColor);
      g.drawString(rightCommand.getLabel(), width - 2 - textWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    if (icon != null) {
      g.drawImage(icon, width / 2, getContentHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  public final int getContentHeight() {
    // The bar is never shorter than 16 px, even with a small font and no icon.
    return Math.max(Math.max(font.getHeight(), icon != null ? icon.getHeight() : 0), 16);
  }

  public final void resize(int newWidth, int newHeight) {
    this.width = newWidth;
    this.height = newHeight;
  }

  public final void setIcon(Image icon) {
    this.icon = icon;
  }

  private int softkeyAt(int x) {
    int visible;
    if ((visible = getValue(2)) != 0) {
      int textWidth = font.stringWidth(leftCommand.getLabel());
      // The left key is tested first, so where the two areas overlap on a narrow bar the left key
      // wins. For example, a 30 px label makes x 0 to 33 the left key.
      if (x >= 0 && x < 2 + textWidth + 2) {
        return 1;
      }
    }
    if ((visible = getValue(3)) != 0) {
      int textWidth = font.stringWidth(rightCommand.getLabel());
      if (x >= width - 2 - textWidth - 2 && x < width) {
        return 2;
      }
    }
    return 0;
  }

  public final void onPress(int x, int y) {
    if (x >= 0 && x < width && y >= 0 && y < getContentHeight()) {
      pressedSoftkey = softkeyAt(x);
      downSoftkey = pressedSoftkey;
      fireAction(9);
    } else {
      pressedSoftkey = 0;
      downSoftkey = 0;
    }
  }

  public final void onRelease(int x, int y) {
    if (x >= 0 && x < width && y >= 0 && y < getContentHeight()) {
      fireAction(11);
      // The key under the release point is looked up again, so lifting outside the pressed key
      // sends nothing. Action 11 fires on any release inside the bar.
      if (pressedSoftkey > 0) {
        pressedSoftkey = softkeyAt(x);
        if (pressedSoftkey == 1) {
          fireAction(2);
        } else if (pressedSoftkey == 2) {
          fireAction(3);
        }
      }
    }
    pressedSoftkey = 0;
    downSoftkey = 0;
  }

  public final void onDrag(int x, int y) {
    if (x >= 0 && x < width && y >= 0 && y < getContentHeight()) {
      int newSoftkey = softkeyAt(x);
      // Dragging keeps the highlight only while the finger is over the key it went down on, and
      // moving back onto that key restores the highlight.
      pressedSoftkey = (downSoftkey == newSoftkey && newSoftkey > 0) ? newSoftkey : 0;
      fireAction(10);
    } else {
      pressedSoftkey = 0;
    }
  }

  public final void onKey(int keyCode) {
    if (keyCode == -6) {
      fireAction(2);
    } else if (keyCode == -7) {
      fireAction(3);
    }
  }

  public final void setFont(Font font) {
    this.font = font;
    resize(width, height);
  }

  public final Command getCommand(int key) {
    return key == 2 ? leftCommand : key == 3 ? rightCommand : null;
  }

  public final void setCommand(int key, int label, Command command) {
    // Keys other than 2 and 3 are ignored.
    if (key == 2) {
      setValue(key, label);
      leftCommand = command;
    } else if (key == 3) {
      setValue(key, label);
      rightCommand = command;
    }
  }
}
