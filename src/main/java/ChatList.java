/*
 * Shows chat messages in a scrolling PopupList: each message becomes a ListItem2 built from styled
 * text runs, and the time of the last added item is kept. When the status label holds text, a
 * white overlay with an image preview above the label covers the list area, and adding any message
 * or item clears both. In search mode the list gives up inputHeight pixels at the bottom to an
 * InputTextField, which is painted there and receives the pointer events that fall below the list.
 * Key codes 1 and 6, and 8 when a contact or button item is selected, go to the list; all other
 * keys go to that field. The field is created lazily by setSearchMode or getInputField.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ChatList extends PopupList {

    /**
     * Overlay text: grey for hints, red for non-empty errors; while it is non-empty, paint hides
     * the list behind it.
     */
    private TextBlock statusLabel;
    /**
     * Milliseconds of the last addMessage or addItem, or whatever setTime last stored.
     */
    private long lastSentTime;
    /**
     * Height granted by the owner, including the input strip; while searching, the list itself
     * gets fullHeight minus inputHeight.
     */
    private int fullHeight;
    private ChatListener listener;
    private ImageView imagePreview;
    private boolean searchMode;
    private InputTextField inputField;
    /**
     * The input field's content height plus one pixel for the separator line that paint draws at y
     * = height.
     */
    private int inputHeight;
    /**
     * Passed to every new ListItem2 and, when it changes, to setTrimmed on the existing ones.
     */
    private boolean wordWrap;

    public ChatList(FormHost owner, int width, int height, boolean wrap) {
        super(owner, width, height);
        lastSentTime = 0L;
        wordWrap = true;
        fullHeight = height;
        wordWrap = wrap;
        setFont(Talk.getFont(Settings.chatFontSize));
        imagePreview = new ImageView(this, null);
        // Font.getFont(0, 0, 8) is the MIDP small plain system font, so the status text is smaller
        // than the chat font.
        statusLabel = new TextBlock(this, "", Font.getFont(0, 0, 8), 1);
        statusLabel.setTextColor(0x999999);
        setBackgroundColor(0xffffff);
        setSelectionColor(0xd6d9e5);
    }

    public final void setImage(Image image) {
        imagePreview.setImage(image);
    }

    public final void setHint(String text) {
        statusLabel.setText(text);
        statusLabel.setTextColor(0x999999);
    }

    public final void setErrorText(String text) {
        statusLabel.setText(text);
        // An empty text restores the grey hint colour, so clearing an error does not leave the
        // next hint red.
        if (text.length() > 0) {
            statusLabel.setTextColor(0xff0000);
        } else {
            statusLabel.setTextColor(0x999999);
        }
    }

    public final void paint(Graphics g, boolean focused) {
        super.paint(g, focused);
        // The strip starts at y = height, just below the list's own area, and the field is centred
        // in it: with inputHeight 21 and field height 18 it is drawn at height + 1 + 1.
        if (searchMode) {
            g.setColor(getBackgroundColor());
            g.fillRect(0, height, width, inputHeight);
            g.setColor(borderColor);
            g.setStrokeStyle(0);
            g.drawLine(0, height, width - 1, height);
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            g.translate(insetLeft, height + 1 + ((inputHeight - inputField.getContentHeight()) / 2));
            inputField.paint(g, true);
            // Translating by the difference returns the origin to tx, ty, because MIDP Graphics
            // only offers relative translation.
            g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
        }
        if (statusLabel.getText().length() > 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            int overlayHeight;
            overlayHeight = imagePreview.getContentHeight() + statusLabel.getContentHeight();
            // The image and label are centred as one block: with height 200, image 40 and label
            // 20, the block starts at 70; a block taller than the list starts at 0.
            g.translate(0, overlayHeight > height ? 0 : (height - overlayHeight) / 2);
            imagePreview.paint(g, false);
            g.translate(0, imagePreview.getContentHeight());
            statusLabel.paint(g, false);
            g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
        }
    }

    public final void resize(int newWidth, int newHeight) {
        // The full height is kept before the input strip is subtracted, so setSearchMode can later
        // call resize(width, fullHeight) to move between the two layouts.
        fullHeight = newHeight;
        if (inputField != null) {
            // getHeight2() still holds the old width; the field takes the new list's item width.
            inputField.resize(newWidth - insetLeft - insetRight - scrollbar.getWidth(), getWidth2());
            // inputHeight is recomputed because the field's content height can change with its new
            // width.
            inputHeight = inputField.getContentHeight() + 1;
        }
        // In search mode the list and scrollbar lose the strip: newHeight 300 with inputHeight 25
        // leaves 275, and paint then draws the field from y = 275.
        super.resize(newWidth, newHeight - (searchMode ? inputHeight : 0));
        scrollbar.resize(newWidth, newHeight - (searchMode ? inputHeight : 0));
        if (statusLabel != null) {
            statusLabel.resize(newWidth, newHeight);
        }
        if (imagePreview != null) {
            imagePreview.resize(newWidth, newHeight);
        }
    }

    /**
     * The first run is the sender header; the body is split into style runs and, with smiles on,
     * into image tokens. When select is true the new item is selected; otherwise only the scrollbar
     * moves. Any failure is logged and the message is dropped.
     */
    public final void addMessage(String header, String message, boolean select, int headerColor, Font headerFont, int messageColor, Font messageFont) {
        try {
            Vector runs;
            runs = new Vector();
            runs.addElement(new StyledText(header, headerFont, headerColor, headerColor));
            // parseStyles splits the body into style runs; with smiles on, each run is further
            // split into image tokens, and the flattened tokens keep their order after the header
            // run.
            Vector styled = TextLayout.parseStyles(new StyledText(message, messageFont, messageColor, messageColor));
            for (int i = 0; i < styled.size(); i++) {
                if (Settings.useSmiles) {
                    Vector tokens = TextLayout.splitImageTokens((StyledText) styled.elementAt(i));
                    for (int k = 0; k < tokens.size(); k++) {
                        runs.addElement(tokens.elementAt(k));
                    }

                } else {
                    runs.addElement(styled.elementAt(i));
                }
            }

            int index = appendItem(new ListItem2(this, new TextLayout(runs), null, true, null, wordWrap));
            if (select) {
                selectItem(index);
            } else {
                updateScrollbar();
            }
            // Clearing preview and status ends the overlay, so the new message is visible.
            imagePreview.setImage(null);
            statusLabel.setText("");
            lastSentTime = System.currentTimeMillis();
            return;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, "ChatList::addMessage");
        }
    }

    public final void addSentMessage(long time) {
        // The grey note is selected only when the selection is already at or past the last item,
        // so a reader scrolled up keeps their place and only the scrollbar updates.
        addMessage("", (new StringBuffer()).append("Sent at ").append(AppUtils.formatTime(time)).append(", ").append(AppUtils.formatDate(time)).toString(), getSelectedIndex2() >= items.size() - 1, 0x999999, font, 0x999999, font);
    }

    public final void addItem(SelectableItem item) {
        try {
            // Unlike addMessage, an added item is always selected.
            int i = appendItem(item);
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
    public final GroupInfo getSelectedContact() {
        int i = getSelectedIndex2();
        if (i >= 0) {
            SelectableItem item = (SelectableItem) items.elementAt(i);
            if (item instanceof PopupMessageItem) {
                PopupMessageItem popupItem = (PopupMessageItem) item;
                return popupItem.getContact();
            }
        }
        return null;
    }

    private boolean isButtonSelected() {
        int i = getSelectedIndex2();
        if (i >= 0) {
            SelectableItem item = (SelectableItem) items.elementAt(i);
            if (item instanceof ButtonItem) {
                return true;
            }
        }
        return false;
    }

    public final long getTime() {
        return lastSentTime;
    }

    public final void setTime(long time) {
        lastSentTime = time;
    }

    public final void setWordWrap(boolean wrap) {
        try {
            // Nothing happens when the flag is unchanged; otherwise only ListItem2 entries are
            // retrimmed and resizeContent at the current size lets their new heights take effect.
            if (wordWrap != wrap) {
                wordWrap = wrap;
                for (int i = items.size() - 1; i >= 0; i--) {
                    SelectableItem item = (SelectableItem) items.elementAt(i);
                    if (item instanceof ListItem2) {
                        ListItem2 line = (ListItem2) item;
                        line.setTrimmed(wrap);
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
    public final void onKey(int keyCode) {
        if (keyCode == 1 || keyCode == 6
        || keyCode == 8 && (getSelectedContact() != null || isButtonSelected())) {
            // With page scrolling on, the key press clears pageMode here and onKeyEvent sets it,
            // so the two calls for one key see different modes.
            if (Settings.pageScroll) {
                pageMode = false;
            }
            super.onKey(keyCode);
        } else {
            inputField.onKey(keyCode);
        }
    }

    public final void onIdle(int keyCode) {
        // Uses the same test as onKey, so an idle call for a key reaches the same receiver as its
        // press while the selection is unchanged.
        if (keyCode == 1 || keyCode == 6
        || keyCode == 8 && (getSelectedContact() != null || isButtonSelected())) {
            super.onIdle(keyCode);
        } else {
            inputField.onIdle(keyCode);
        }
    }

    public final void onKeyEvent(int keyCode) {
        if (keyCode == 1 || keyCode == 6
        || keyCode == 8 && (getSelectedContact() != null || isButtonSelected())) {
            if (Settings.pageScroll) {
                pageMode = true;
            }
            super.onKeyEvent(keyCode);
        } else {
            inputField.onKeyEvent(keyCode);
        }
    }

    public final void setSearchMode(boolean search) {
        boolean wasInSearch = searchMode;
        // The field must exist before either branch below resizes or fires actions on it.
        if (inputField == null) {
            createInputField();
        }
        searchMode = search;
        // Only a real change acts: entering resizes so the list shrinks by inputHeight and fires
        // action 15; leaving restores the full height, empties the field and fires action 16.
        // Repeating the current mode does nothing.
        if (!wasInSearch && search) {
            resize(width, fullHeight);
            inputField.fireAction(15);
            refresh();
        } else if (wasInSearch && !search) {
            resize(width, fullHeight);
            inputField.setString("");
            inputField.fireAction(16);
            refresh();
        }
    }

    public final void pointerProcess2(int event, int x, int y) {
        // Points below the list area are shifted into the input field's coordinates; 9, 10 and 11
        // are passed on as press, drag and release. Only the other points reach the list.
        if (searchMode && y > height) {
            y -= height;
            if (event == 9) {
                inputField.onPress(x, y);
            } else if (event == 10) {
                inputField.onDrag(x, y);
            } else if (event == 11) {
                inputField.onRelease(x, y);
            }
        } else {
            super.pointerProcess2(event, x, y);
        }
    }

    public final InputTextField getInputField() {
        if (inputField == null) {
            createInputField();
        }
        return inputField;
    }

    private void createInputField() {
        // The field is created with empty strings and no focus border, and its highlight matches
        // this list's border colour.
        inputField = new InputTextField(getOwner(), "", "");
        inputField.setFocusBorderWidth(0);
        inputField.setHighlightColor(getBorderColor());
        inputHeight = inputField.getContentHeight() + 1;
    }

    public final void addLinkItem(String text, int color, GroupInfo contact) {
        super.addPopupMessage(text, color, contact, false);
    }

    public final void setListener(ChatListener listener) {
        this.listener = listener;
    }

    public final ChatListener getListener() {
        return listener;
    }
}
