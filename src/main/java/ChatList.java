import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chat message list with an optional search input strip below the list area. It also has a status
 * overlay, an image preview above a hint or error line, that covers the list while the line is
 * non-empty.
 */
final class ChatList extends PopupList {

    private TextBlock statusLabel;
    private long lastSentTime;
    private int height3;
    private ChatListener listener;
    private ImageView imagePreview;
    private boolean searchMode;
    private InputTextField inputField;
    private int inputHeight;
    private boolean wordWrap;

    public ChatList(FormHost par1Host, int par2, int par3, boolean par4) {
        super(par1Host, par2, par3);
        lastSentTime = 0L;
        wordWrap = true;
        // Full height, including the search strip; resize and setSearchMode shrink the list from
        // this value.
        height3 = par3;
        wordWrap = par4;
        setFont(Talk.getFont(Settings.chatFontSize));
        imagePreview = new ImageView(this, null);
        statusLabel = new TextBlock(this, "", Font.getFont(0, 0, 8), 1);
        statusLabel.setTextColor(0x999999);
        setBackgroundColor(0xffffff);
        setSelectionColor(0xd6d9e5);
    }

    public final void setImage(Image par1Image) {
        imagePreview.setImage(par1Image);
    }

    public final void setHint(String par1String) {
        statusLabel.setText(par1String);
        statusLabel.setTextColor(0x999999);
    }

    /**
     * Empty text also resets the colour to the hint grey, so a later hint is not shown in red.
     */
    public final void setErrorText(String par1String) {
        statusLabel.setText(par1String);
        if (par1String.length() > 0) {
            statusLabel.setTextColor(0xff0000);
        } else {
            statusLabel.setTextColor(0x999999);
        }
    }

    public final void paint(Graphics par1Graphics, boolean par2) {
        super.paint(par1Graphics, par2);
        if (searchMode) {
            par1Graphics.setColor(getBackgroundColor());
            par1Graphics.fillRect(0, height, width, inputHeight);
            par1Graphics.setColor(borderColor);
            par1Graphics.setStrokeStyle(0);
            par1Graphics.drawLine(0, height, width - 1, height);
            int i = par1Graphics.getTranslateX();
            int j = par1Graphics.getTranslateY();
            // The strip starts at the list's bottom edge. The extra pixel skips the divider line,
            // which inputHeight includes. For example, a field with content height 20 gives
            // inputHeight 21, and it is drawn at height + 1 + (21 - 20) / 2 = height + 1.
            int k = height;
            k++;
            par1Graphics.translate(insetLeft, k + ((inputHeight - inputField.getContentHeight()) / 2));
            inputField.paint(par1Graphics, true);
            // Translation is restored relative to the saved origin, so later painting is not
            // shifted.
            par1Graphics.translate(i - par1Graphics.getTranslateX(), j - par1Graphics.getTranslateY());
        }
        if (statusLabel.getText().length() > 0) {
            par1Graphics.setColor(0xffffff);
            par1Graphics.fillRect(0, 0, width, height);
            int l = par1Graphics.getTranslateX();
            int i1 = par1Graphics.getTranslateY();
            int j1;
            j1 = imagePreview.getContentHeight() + statusLabel.getContentHeight();
            // Centres the preview and label vertically, or top-aligns them if they are taller than
            // the list. For example, height 100 and a content height of 40 give an offset of 30.
            par1Graphics.translate(0, j1 > height ? 0 : (height - j1) / 2);
            imagePreview.paint(par1Graphics, false);
            par1Graphics.translate(0, imagePreview.getContentHeight());
            statusLabel.paint(par1Graphics, false);
            par1Graphics.translate(l - par1Graphics.getTranslateX(), i1 - par1Graphics.getTranslateY());
        }
    }

    public final void resize(int par1, int par2) {
        height3 = par2;
        if (inputField != null) {
            // getHeight2() still holds the old width; the field takes the new list's item width.
            inputField.resize(par1 - insetLeft - insetRight - scrollbar.getWidth(), getWidth2());
            inputHeight = inputField.getContentHeight() + 1;
        }
        // In search mode the list gives up inputHeight pixels at the bottom for the input strip.
        super.resize(par1, par2 - (searchMode ? inputHeight : 0));
        scrollbar.resize(par1, par2 - (searchMode ? inputHeight : 0));
        // These fields are assigned only after the superclass constructor returns, so they are
        // checked in case resize runs first.
        if (statusLabel != null) {
            statusLabel.resize(par1, par2);
        }
        if (imagePreview != null) {
            imagePreview.resize(par1, par2);
        }
    }

    /**
     * The first run is the sender header; the body is split into style runs and, with smiles on,
     * into image tokens. When par3 is true the new item is selected; otherwise only the scrollbar
     * moves. Any failure is logged and the message is dropped.
     */
    public final void addMessage(String par1String, String par2String, boolean par3, int par4, Font par5Font, int par6, Font par7Font) {
        try {
            Vector vector;
            vector = new Vector();
            vector.addElement(new StyledText(par1String, par5Font, par4, par4));
            Vector vector1 = TextLayout.parseStyles(new StyledText(par2String, par7Font, par6, par6));
            for (int i = 0; i < vector1.size(); i++) {
                if (Settings.useSmiles) {
                    Vector vector2 = TextLayout.splitImageTokens((StyledText) vector1.elementAt(i));
                    for (int k = 0; k < vector2.size(); k++) {
                        vector.addElement(vector2.elementAt(k));
                    }

                } else {
                    vector.addElement(vector1.elementAt(i));
                }
            }

            int j = appendItem(new ListItem2(this, new TextLayout(vector), null, true, null, wordWrap));
            if (par3) {
                selectItem(j);
            } else {
                updateScrollbar();
            }
            imagePreview.setImage(null);
            statusLabel.setText("");
            lastSentTime = System.currentTimeMillis();
            return;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, "ChatList::addMessage");
        }
    }

    public final void addSentMessage(long l) {
        // Follows the new line only when the selection is already on the last item. An empty list
        // also counts, since -1 >= -1.
        addMessage("", (new StringBuffer()).append("Sent at ").append(AppUtils.formatTime(l)).append(", ").append(AppUtils.formatDate(l)).toString(), getSelectedIndex2() >= items.size() - 1, 0x999999, font, 0x999999, font);
    }

    public final void addItem(SelectableItem par1Item) {
        try {
            int i = appendItem(par1Item);
            selectItem(i);
            imagePreview.setImage(null);
            statusLabel.setText("");
            lastSentTime = System.currentTimeMillis();
            return;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, "ChatList::addCanvasItem");
        }
    }

    /**
     * Returns null when nothing is selected or the selected item is not a PopupMessageItem.
     */
    public final GroupInfo getSelectedAction() {
        int i = getSelectedIndex2();
        if (i >= 0) {
            SelectableItem canvasitem1 = (SelectableItem) items.elementAt(i);
            if (canvasitem1 instanceof PopupMessageItem) {
                PopupMessageItem jabberitem = (PopupMessageItem) canvasitem1;
                GroupInfo contact = jabberitem.getContact();
                return contact;
            }
        }
        return null;
    }

    private boolean isButtonSelected() {
        int i = getSelectedIndex2();
        if (i >= 0) {
            SelectableItem canvasitem1 = (SelectableItem) items.elementAt(i);
            if (canvasitem1 instanceof ButtonItem) {
                return true;
            }
        }
        return false;
    }

    public final long getTime() {
        return lastSentTime;
    }

    public final void setTime(long par1) {
        lastSentTime = par1;
    }

    public final void setWordWrap(boolean par1) {
        try {
            // Items are updated only on a real change, and the list is laid out once after all of
            // them.
            if (wordWrap != par1) {
                wordWrap = par1;
                for (int i = items.size() - 1; i >= 0; i--) {
                    SelectableItem canvasitem1 = (SelectableItem) items.elementAt(i);
                    if (canvasitem1 instanceof ListItem2) {
                        ListItem2 line = (ListItem2) canvasitem1;
                        line.setTrimmed(par1);
                    }
                }

                super.resizeContent(width, height);
            }
            return;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, "ChatList::setWordWrap");
        }
    }

    // Up, down and fire on a selectable item move the list; other keys go to the input field.
    public final void onKey(int par1) {
        // Key 8 goes to the list only when a contact or button is selected; otherwise it reaches
        // the input field. onIdle and onKeyEvent use the same test, so all events for a key go to
        // one target.
        if (par1 == 1 || par1 == 6
        || par1 == 8 && (getSelectedAction() != null || isButtonSelected())) {
            if (Settings.pageScroll) {
                // With page scrolling, the key event turns page mode on and this handler turns it
                // off.
                pageMode = false;
            }
            super.onKey(par1);
        } else {
            inputField.onKey(par1);
        }
    }

    public final void onIdle(int par1) {
        if (par1 == 1 || par1 == 6
        || par1 == 8 && (getSelectedAction() != null || isButtonSelected())) {
            super.onIdle(par1);
        } else {
            inputField.onIdle(par1);
        }
    }

    public final void onKeyEvent(int par1) {
        if (par1 == 1 || par1 == 6
        || par1 == 8 && (getSelectedAction() != null || isButtonSelected())) {
            if (Settings.pageScroll) {
                pageMode = true;
            }
            super.onKeyEvent(par1);
        } else {
            inputField.onKeyEvent(par1);
        }
    }

    /**
     * Only a real change of mode resizes the list. Leaving search mode also clears the typed text.
     */
    public final void setSearchMode(boolean par1) {
        boolean flag = searchMode;
        if (inputField == null) {
            createInputField();
        }
        searchMode = par1;
        if (!flag && par1) {
            resize(width, height3);
            inputField.fireAction(15);
            refresh();
        } else if (flag && !par1) {
            resize(width, height3);
            inputField.setString("");
            inputField.fireAction(16);
            refresh();
        }
    }

    public final void pointerProcess2(int i, int j, int k) {
        // Points below the list area are shifted into the input field's coordinates; 9, 10 and 11
        // are passed on as press, drag and release. Only the other points reach the list.
        if (searchMode && k > height) {
            k -= height;
            if (i == 9) {
                inputField.onPress(j, k);
            } else if (i == 10) {
                inputField.onDrag(j, k);
            } else if (i == 11) {
                inputField.onRelease(j, k);
            }
        } else {
            super.pointerProcess2(i, j, k);
        }
    }

    public final InputTextField getInputField() {
        if (inputField == null) {
            createInputField();
        }
        return inputField;
    }

    private void createInputField() {
        inputField = new InputTextField(getOwner(), "", "");
        inputField.setFocusBorderWidth(0);
        inputField.setHighlightColor(getBorderColor());
        // The extra pixel is for the divider line drawn above the field.
        inputHeight = inputField.getContentHeight() + 1;
    }

    public final void addLinkItem(String par1String, int par2, GroupInfo par3External) {
        super.addPopupMessage(par1String, par2, par3External, false);
    }

    public final void setListener(ChatListener par1Listener) {
        listener = par1Listener;
    }

    public final ChatListener getListener() {
        return listener;
    }
}
