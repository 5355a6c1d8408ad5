/*
 * Implements a text input item for a form, with a caret, that is edited through phone-keypad
 * multi-tap, directly typed characters, or a separate full-screen text box. Keys enter through
 * onKeyEvent and onKey. Digit keys go to typeMultiTapKey, which holds a pending key and character
 * index until another key or an 800 ms timer commits it through commitPendingChar and insertChar.
 * The input mode selects the characters each digit key cycles through, and a switch key steps
 * through the mode list built by buildModeCycle. paint draws the title, the bordered box, text
 * scrolled to keep the caret visible and a temporary mode badge; resize re-lays out the text and
 * reports height changes to the owner.
 */
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two pieces of state are shared by most methods: pendingKeyIndex/pendingCharIndex describe a
 * multi-tap character shown but not yet in text, and caretPosition is the insertion index into
 * text. Every change to text fires action 12.
 */
final class InputTextField extends SelectableItem implements IndexListener, TextEditable, CommandListener2 {

    /**
     * One label per digit key 0 to 9; a multi-tap press on key k cycles through the characters of
     * keyLabels[k], and pendingCharIndex selects one.
     */
    private String[] keyLabels = {"", "", "", "", "", "", "", "", "", ""};
    private Timer multiTapTimer = null;
    /**
     * -1 means nothing is pending; otherwise it is the digit key whose character is previewed at
     * the caret but not yet inserted.
     */
    private int pendingKeyIndex = -1;
    private int pendingCharIndex = -1;
    /**
     * Insertion index into text, valid from 0 to text.length(); setString places it at the end.
     */
    private int caretPosition = -1;
    private int caretColor = 0;
    /**
     * Current mode as labelled by getModeLabel: 1 SYS, 2 "ab 1", 3 "Ab 1", 4 "AB 1", 5 "123".
     */
    private int inputMode;
    private boolean modeHintShown;
    private Timer modeHintTimer;
    /**
     * Pixel position tracked by paint so single-line text can be shifted left to keep the caret
     * inside the box.
     */
    private int scrollOffset;
    /**
     * These three flags record whether the previous key was -50, * or #; a second press of the
     * same key in a row is what lets these keys switch mode or open the menu.
     */
    private boolean softLeftHeld;
    private boolean starHeld;
    private boolean hashHeld;
    private Image icon;
    private int modeCycleLength = 0;
    /**
     * Only the first modeCycleLength entries are valid; buildModeCycle writes at most five.
     */
    private int[] modeCycle = new int[10];
    private TextBlock hintText;
    protected TextBlock titleText;
    private int highlightColor = 0x2255BB;
    private int backgroundColor = 0xD6D9E5;
    private int borderWidth = 1;
    private int focusBorderWidth = 2;
    private int borderColor;
    private int textColor;
    private int fillColor;
    protected Font font;
    private Font baseFont;
    private String text;
    private int maxLength;
    private int flags;
    /**
     * A single static picker shared by all fields; onCommand reads the edited text back from it.
     */
    private static CommandTextBox charPicker;
    protected int extraSpacing;
    /**
     * Number of text lines in the box; 1 gives the scrolling single-line view, any other value
     * draws the wrapped textLayout.
     */
    protected int wrapMode = 1;
    private TextLayout textLayout;
    private String keymapName = "standart";

    public InputTextField(FormHost formHost, String title, String initialText) {
        this(formHost, title, initialText, 0, 500, 1);
    }

    public InputTextField(FormHost formHost, String title, String initialText, int inputFlags, int maxChars) {
        this(formHost, title, initialText, inputFlags, maxChars, 1);
    }

    /**
     * Fonts, colours and hintText must exist before setString, because setString calls resize,
     * which measures the title and hint blocks. setFlags comes first so the key labels match the
     * flags before any key arrives.
     */
    public InputTextField(FormHost formHost, String title, String initialText, int inputFlags, int maxChars, int lines) {
        super(formHost);
        this.maxLength = maxChars;
        this.font = formHost.getFont();
        this.baseFont = formHost.getTitleFont();
        this.borderColor = formHost.getBorderColor();
        this.textColor = formHost.getTextColor();
        this.fillColor = formHost.getBackgroundColor();
        this.titleText = new TextBlock(formHost, title, this.baseFont);
        this.wrapMode = lines;
        this.hintText = new TextBlock(formHost, "", Font.getFont(0, 0, 8));
        setFlags(inputFlags);
        setString(initialText);
    }

    public final int getFlags() {
        return this.flags;
    }

    public final void setFlags(int newFlags) {
        buildModeCycle(newFlags, Settings.input);
    }

    /**
     * The field starts in the first mode of the cycle. Numeric flags give [5, 1]; text flags with
     * editMode 2 or 3 give [2, 3, 4, 5, 1]; any other case gives just [1].
     */
    private void buildModeCycle(int inputFlags, int editMode) {
        this.flags = inputFlags;
        this.modeCycleLength = 0;
        if (isNumeric(inputFlags)) {
            this.modeCycle[this.modeCycleLength++] = 5;
        } else if (editMode == 3 || editMode == 2) {
            this.modeCycle[this.modeCycleLength++] = 2;
            this.modeCycle[this.modeCycleLength++] = 3;
            this.modeCycle[this.modeCycleLength++] = 4;
            this.modeCycle[this.modeCycleLength++] = 5;
        }
        this.modeCycle[this.modeCycleLength++] = 1;
        updateKeyLabels(this.modeCycle[0]);
    }

    /**
     * The low 16 bits hold one constraint value, not bits: numeric (2), phone number (3) and
     * decimal (5) take digits, e-mail address (1), URL (4) and any (0) take text.
     */
    private static boolean isNumeric(int inputFlags) {
        // Bits above the low 16 are modifiers; paint treats bit 65536 as a request to mask the
        // text.
        int constraint = inputFlags & 0xFFFF;
        return constraint == 2 || constraint == 3 || constraint == 5;
    }

    /**
     * Labels are rebuilt for the current mode so the new keymap takes effect at once.
     */
    public final void setKeymapName(String name) {
        this.keymapName = name;
        updateKeyLabels(this.inputMode);
    }

    /**
     * Sets inputMode first, even for a mode that matches no branch. Each branch fills keys 0 to 8
     * and leaves one last store (target[slot] = value) to the shared assignment at the end. For
     * modes 2 to 4 that store prefixes a space to key 0 only when spaceKey is 48; otherwise the
     * method returns early. Mode 1 reaches the return at the start of the final branch and leaves
     * the previous labels untouched.
     */
    public final void updateKeyLabels(int mode) {
        String[] target;
        int slot;
        String value;
        this.inputMode = mode;
        // True only on platform code 0, when the platform name contains the checked model string
        // and the keymap is "ru".
        boolean nokiaRU =
                Talk.platformCode == 0 && Talk.platformName.indexOf("NokiaE61") != -1 && this.keymapName.equals("ru");
        // With full-keyboard input (Settings.input 2) on that platform, these three branches
        // replace keys 0 to 8 with fixed short labels and clear key 9.
        if (Settings.input == 2 && nokiaRU && mode == 2) {
            this.keyLabels[0] = "\u0436\u044E.";
            this.keyLabels[1] = "\u0431\u044D,";
            this.keyLabels[2] = "\u0445/";
            this.keyLabels[3] = "\u0445?";
            this.keyLabels[4] = "\u044E>";
            this.keyLabels[5] = "\u0431<";
            this.keyLabels[6] = "\u0436;";
            this.keyLabels[7] = "\u044D:";
            this.keyLabels[8] = "";
            target = this.keyLabels;
            slot = 9;
            value = "";
        } else if (Settings.input == 2 && nokiaRU && mode == 4) {
            this.keyLabels[0] = "\u0416\u042E.";
            this.keyLabels[1] = "\u0411\u042D,";
            this.keyLabels[2] = "\u0425/";
            this.keyLabels[3] = "\u0425?";
            this.keyLabels[4] = "\u042E>";
            this.keyLabels[5] = "\u0411<";
            this.keyLabels[6] = "\u0416;";
            this.keyLabels[7] = "\u042D:";
            this.keyLabels[8] = "";
            target = this.keyLabels;
            slot = 9;
            value = "";
        } else if (Settings.input == 2 && nokiaRU && mode == 3) {
            this.keyLabels[0] = "\u0436\u044E.";
            this.keyLabels[1] = "\u0431\u044D,";
            this.keyLabels[2] = "\u0445/";
            this.keyLabels[3] = "\u0425?";
            this.keyLabels[4] = "\u042E>";
            this.keyLabels[5] = "\u0411<";
            this.keyLabels[6] = "\u0416;";
            this.keyLabels[7] = "\u042D:";
            this.keyLabels[8] = "";
            target = this.keyLabels;
            slot = 9;
            value = "";
        } else if (mode == 5) {
            this.keyLabels[0] = "0";
            this.keyLabels[1] = "1";
            this.keyLabels[2] = "2";
            this.keyLabels[3] = "3";
            this.keyLabels[4] = "4";
            this.keyLabels[5] = "5";
            this.keyLabels[6] = "6";
            this.keyLabels[7] = "7";
            this.keyLabels[8] = "8";
            target = this.keyLabels;
            slot = 9;
            value = "9";
        } else if (mode == 2) {
            this.keyLabels[0] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 0);
            this.keyLabels[1] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 1);
            this.keyLabels[2] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 2);
            this.keyLabels[3] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 3);
            this.keyLabels[4] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 4);
            this.keyLabels[5] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 5);
            this.keyLabels[6] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 6);
            this.keyLabels[7] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 7);
            this.keyLabels[8] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 8);
            this.keyLabels[9] = Keymaps.getKeyChars(this.keymapName, "LOWER_CASE", 9);
            // Key code 48 is the '0' key; when it doubles as the space key, key 0's cycle starts
            // with a space.
            if (Settings.spaceKey != 48) return;
            target = this.keyLabels;
            slot = 0;
            value = new StringBuffer().append(" ").append(this.keyLabels[0]).toString();
        } else {
            if (mode != 3 && mode != 4) return;
            this.keyLabels[0] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 0);
            this.keyLabels[1] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 1);
            this.keyLabels[2] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 2);
            this.keyLabels[3] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 3);
            this.keyLabels[4] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 4);
            this.keyLabels[5] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 5);
            this.keyLabels[6] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 6);
            this.keyLabels[7] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 7);
            this.keyLabels[8] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 8);
            this.keyLabels[9] = Keymaps.getKeyChars(this.keymapName, "UPPER_CASE", 9);
            if (Settings.spaceKey != 48) return;
            target = this.keyLabels;
            slot = 0;
            value = new StringBuffer().append(" ").append(this.keyLabels[0]).toString();
        }
        target[slot] = value;
    }

    /**
     * Any running hint timer is cancelled so each mode change restarts a full 2000 ms countdown.
     * Task 102 then reaches onTimer, which clears modeHintShown. Errors from cancel are ignored.
     */
    private void showModeHint() {
        this.modeHintShown = true;
        if (this.modeHintTimer != null) {
            try {
                this.modeHintTimer.cancel();
            } catch (Throwable t) {
            }
            this.modeHintTimer = null;
        }
        this.modeHintTimer = new Timer();
        this.modeHintTimer.schedule(new DelayedTask(this, 102), 2000L);
    }

    private static String getModeLabel(int mode) {
        switch (mode) {
            case 1:
                return "SYS";
            case 2:
                return "ab 1";
            case 3:
                return "Ab 1";
            case 4:
                return "AB 1";
            case 5:
                return "123";
            default:
                return "";
        }
    }

    public final int getInputMode() {
        return this.inputMode;
    }

    public final void setFont(Font newFont) {
        this.font = newFont;
        // The title font keeps the face and size but uses style 1 (bold in MIDP); resize re-lays
        // out the text with the new metrics.
        this.baseFont = Font.getFont(newFont.getFace(), 1, newFont.getSize());
        this.titleText.setFont(this.baseFont);
        resize(this.width, this.height);
    }

    /**
     * A pending multi-tap character is committed first so the returned text matches what the
     * screen shows.
     */
    public final String getString() {
        if (this.pendingKeyIndex != -1) {
            commitPendingChar();
        }
        return this.text;
    }

    /**
     * The caret moves to the end of the new text, and resize rebuilds the wrapped layout for it.
     */
    public final void setString(String value) {
        this.text = value;
        this.caretPosition = this.text.length();
        fireAction(12);
        resize(this.width, this.height);
    }

    public final void setTitle(String value) {
        this.titleText.setText(value);
    }

    public final String getTitle() {
        return this.titleText.getText();
    }

    /**
     * Draw order matters: background and title, box fill, border, clip to the inner box for text
     * and caret, restore the clip, mode badge, then the hint below the box.
     */
    public final void paint(Graphics g, boolean focused) {
        if (focused) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.width, getContentHeight());
        }
        this.titleText.paint(g, false);
        int titleH = this.titleText.getContentHeight();
        // Inner box height is the larger of wrapMode text lines or the icon plus 2; for example, a
        // 16 px font with one line and a 20 px icon gives 22.
        int innerH = Math.max(this.font.getHeight() * this.wrapMode, this.icon != null ? this.icon.getHeight() + 2 : 0);
        g.setColor(this.fillColor);
        g.fillRect(getMaxBorderWidth(), getMaxBorderWidth() + titleH, this.width - getMaxBorderWidth() * 2, innerH);
        g.setStrokeStyle(0);
        g.setColor(focused ? this.highlightColor : this.borderColor);
        int b = focused ? this.focusBorderWidth : this.borderWidth;
        // Draws one rectangle per pixel of border, each inset by i, so a 2 px focus border is two
        // nested 1 px outlines.
        int i = b - 1;
        while (i >= 0) {
            g.drawRect(i, titleH + i, (this.width - (i * 2)) - 1,
                    ((getMaxBorderWidth() - i) * 2) + innerH - 1);
            i--;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Intersects the current clip with the inner box so scrolled text and the caret cannot
        // draw over the border; the saved clip is restored afterwards.
        g.setClip(Math.max(clipX, getMaxBorderWidth() + 1), Math.max(clipY, getMaxBorderWidth() + titleH),
                Math.min(clipW, (this.width - (getMaxBorderWidth() * 2)) - 2),
                Math.min(Math.max((clipH - titleH) - (getMaxBorderWidth() * 2), 0), innerH));
        int lineH = this.font.getHeight();
        int baseline = this.font.getBaselinePosition();
        int textY = getMaxBorderWidth() + titleH + AppUtils.calculateShortfall(lineH, baseline);
        int textX = getMaxBorderWidth() + 1;
        if (this.icon != null) {
            g.drawImage(this.icon, textX, getMaxBorderWidth() + titleH + 1, 20);
            textX += this.icon.getWidth() + 1;
        }
        g.setColor(this.textColor);
        g.setFont(this.font);
        if (this.wrapMode == 1) {
            String displayText;
            String maskedText;
            // Bit 65536 shows one '*' per character instead of the text.
            if ((this.flags & 65536) != 0 && this.text.length() > 0) {
                StringBuffer mask = new StringBuffer();
                for (int mi = 0; mi < this.text.length(); mi++) {
                    mask.append("*");
                }
                maskedText = mask.toString();
            } else {
                maskedText = this.text;
            }
            int previewOffset = 0;
            char previewChar;
            // The pending multi-tap character is inserted into the displayed copy only.
            // previewOffset 1 makes the scroll logic follow the caret past the preview.
            if (this.pendingKeyIndex != -1 && (previewChar = getKeyChar(this.pendingKeyIndex, this.pendingCharIndex)) != 0 && this.caretPosition >= 0 && this.caretPosition <= maskedText.length()) {
                displayText = new StringBuffer(maskedText).insert(this.caretPosition, previewChar).toString();
                previewOffset = 1;
            } else {
                displayText = maskedText;
            }
            int visibleW = ((this.width - (getMaxBorderWidth() + 1) * 2) - 1) - (this.icon != null ? this.icon.getWidth() + 1 : 0);
            // Caret index within displayText, falling back to 0 if it is out of range.
            int caret = this.caretPosition >= 0 && this.caretPosition + previewOffset <= displayText.length()
                    ? this.caretPosition + previewOffset : 0;
            int caretPixelX = this.font.stringWidth(displayText.substring(0, caret));
            // scrollOffset rises to the caret's pixel x when the caret moves right. If the caret
            // falls more than visibleW to the left of it, it is pulled back so the caret sits at
            // the left edge. Example: visibleW 100 and caret at 250 px give scrollOffset 250, and
            // the text shifts left by 150, putting the caret at the right edge.
            if (caretPixelX > this.scrollOffset) {
                this.scrollOffset = caretPixelX;
            }
            if (this.scrollOffset - caretPixelX > visibleW) {
                this.scrollOffset -= (this.scrollOffset - caretPixelX) - visibleW;
            }
            if (this.scrollOffset > visibleW) {
                textX -= this.scrollOffset - visibleW;
            }
            g.drawString(displayText, textX, textY, 20);
            // No caret in SYS mode, when unfocused, during a multi-tap preview, or in the off
            // phase when cursor blinking is enabled.
            if (this.inputMode != 1 && focused && (!Settings.cursorBlinking || this.getOwner().isCursorVisible())
                    && this.pendingKeyIndex == -1 && this.caretPosition >= 0
                    && this.caretPosition <= displayText.length()) {
                // There is no preview here because pendingKeyIndex is -1, so caretPosition indexes
                // displayText directly.
                int caretX = textX + this.font.substringWidth(displayText, 0, this.caretPosition);
                g.setColor(this.caretColor);
                g.drawLine(caretX, titleH + getMaxBorderWidth() + 1, caretX,
                        (titleH + getMaxBorderWidth() + lineH) - 2);
            }
            g.setClip(clipX, clipY, clipW, clipH);
            if (focused && this.modeHintShown) {
                String modeLabel = getModeLabel(this.inputMode);
                // The badge is at least as wide as "WWWWW" so it keeps a steady size across
                // labels. It is right-aligned inside the border, and anchor 17 centres the label
                // horizontally at the top.
                int modeW = Math.max(this.font.stringWidth("WWWWW"), this.font.stringWidth(modeLabel));
                int modeX = (this.width - (getMaxBorderWidth() + 1)) - modeW;
                g.setColor(this.highlightColor);
                g.fillRect(modeX, textY, modeW + 1, lineH);
                g.setColor(0xFFFFFF);
                g.drawString(modeLabel, modeX + (modeW / 2), textY, 17);
            }
        } else {
            // Multi-line view: each wrapped line is drawn run by run, with no masking, caret or
            // scrolling; lines past innerH are cut off by the clip.
            for (int li = 0; li < this.textLayout.lines.length; li++) {
                TextRun[] segments = this.textLayout.lines[li];
                int segX = textX;
                for (int si = 0; si < segments.length; si++) {
                    TextRun seg = segments[si];
                    g.drawChars(this.textLayout.text, seg.start, seg.length, segX, textY, 20);
                    segX += this.font.charsWidth(this.textLayout.text, seg.start, seg.length);
                }
                textY += lineH;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        int savedTx = g.getTranslateX();
        int savedTy = g.getTranslateY();
        // Moves the origin below the box to paint the hint, then undoes the move by the difference
        // back to the saved translation.
        g.translate(0, innerH + titleH + (getMaxBorderWidth() * 2));
        this.hintText.paint(g, false);
        g.translate(savedTx - g.getTranslateX(), savedTy - g.getTranslateY());
    }

    /**
     * Uses the larger border width on both sides, so the height stays the same whether or not the
     * field is focused.
     */
    public final int getContentHeight() {
        return this.titleText.getContentHeight() + Math.max(this.font.getHeight() * this.wrapMode,
                this.icon != null ? this.icon.getHeight() + 2 : 0) + (getMaxBorderWidth() * 2)
                + this.extraSpacing + this.hintText.getContentHeight();
    }

    /**
     * The height is measured before any change so the owner can be told the exact delta.
     * extraSpacing is a quarter of the font height (16 px gives 4).
     */
    public final void resize(int newWidth, int newHeight) {
        int prevHeight = getContentHeight();
        this.width = newWidth;
        this.height = newHeight;
        this.extraSpacing = this.font.getHeight() / 4;
        this.titleText.resize(newWidth, newHeight);
        this.textLayout =
                new TextLayout(this.text, this.font, this.textColor, this.textColor);
        // Wrap width is the inner width inside the border, minus the icon and its 1 px gap.
        this.textLayout.wrapLines(
                (this.width - (getMaxBorderWidth() + 1) * 2) - (this.icon != null ? this.icon.getWidth() + 1 : 0),
                true);
        if (this.hintText != null) {
            this.hintText.resize(newWidth, newHeight);
        }
        int delta = getContentHeight() - prevHeight;
        // The owner is notified only when the height actually changed.
        if (delta != 0) {
            getOwner().itemResized(this, getContentHeight() - prevHeight);
        }
    }

    /**
     * Stores the press point in selectedRow/selectedCol; a press outside the item or on the title
     * stores -1, so a later release is ignored.
     */
    public final void onPress(int x, int y) {
        if (x < 0 || x >= this.width || y < 0 || y >= getContentHeight() || y < this.titleText.getContentHeight()) {
            this.selectedRow = -1;
            this.selectedCol = -1;
            return;
        }
        this.selectedRow = x;
        this.selectedCol = y;
        fireAction(9);
    }

    public final void onDrag(int x, int y) {
        if (x < 0 || x >= this.width || y < 0 || y >= getContentHeight() || y < this.titleText.getContentHeight()) {
            return;
        }
        fireAction(10);
    }

    /**
     * Acts only when the press began inside the box and the release is also inside. It fires 11,
     * then either action 1 when getValue(1) is non-zero or opens the picker. The press state is
     * cleared in every case.
     */
    public final void onRelease(int x, int y) {
        if (x >= 0 && x < this.width && y >= 0 && y < getContentHeight() && y >= this.titleText.getContentHeight()
                && this.selectedCol >= 0) {
            fireAction(11);
            if (getValue(1) != 0) {
                fireAction(1);
            } else {
                openCharPicker();
            }
        }
        this.selectedRow = -1;
        this.selectedCol = -1;
    }

    /**
     * When getValue(13) is non-zero, action 13 is fired instead of opening the box. Otherwise a
     * picker is built with the current title, text, flags and length limit, plus commands 255 and
     * 254, which come back through onCommand.
     */
    private void openCharPicker() {
        if (getValue(13) != 0) {
            fireAction(13);
            return;
        }
        charPicker =
                new CommandTextBox(this, getOwner().getDisplay(), this.titleText.getText(), this.text, this.flags,
                        this.maxLength);
        charPicker.addMenuCommandById(255, 2, 4);
        charPicker.addMenuCommandById(254, 4, 3);
        charPicker.show(getOwner().getDisplayable());
    }

    /**
     * Marks star or hash as already held before calling onKey, so onKey sees a second press in a
     * row and runs that key's mode or menu action. A -50 is replayed only if the soft key was
     * already held. The flag is then reset so the next real press starts fresh.
     */
    public final void onIdle(int keyCode) {
        this.starHeld = keyCode == 42;
        this.hashHeld = keyCode == 35;
        if (this.softLeftHeld && keyCode == -50) {
            onKey(-50);
            this.softLeftHeld = false;
        } else if (keyCode == 35) {
            onKey(35);
            this.hashHeld = false;
        } else if (keyCode == 42) {
            onKey(42);
            this.starHeld = false;
        }
    }

    /**
     * * and # are remapped to -100042 and -100035 when configured as the switch or menu key, so
     * onKey matches them without the double-press rule. With input mode 3, only digits are
     * handled, and only while a key is pending: the digit's position in the pending key's label is
     * committed. For example, pending label "abc2" and key '2' select index 3.
     */
    public final void onKeyEvent(int keyCode) {
        int action;
        if (keyCode == 35 && (Settings.switchCaseKey == -100035 || Settings.menuEditKey == -100035)) {
            action = -100035;
        } else if (keyCode == 42 && (Settings.switchCaseKey == -100042 || Settings.menuEditKey == -100042)) {
            action = -100042;
        } else if (Settings.input != 3) {
            action = keyCode;
        } else if (keyCode < 48 || keyCode > 57 || this.pendingKeyIndex < 0) {
            return;
        } else {
            int digitIdx = this.keyLabels[this.pendingKeyIndex].indexOf((char) keyCode);
            if (digitIdx >= 0) {
                this.pendingCharIndex = digitIdx;
                commitPendingChar();
                return;
            }
            return;
        }
        onKey(action);
    }

    /**
     * The double-press results are computed from the old held flags before those flags are updated
     * for this key.
     */
    public final void onKey(int keyCode) {
        int modeCycleNextSysLight = this.softLeftHeld && keyCode == -50 ? 1 : 0;
        this.softLeftHeld = keyCode == -50;
        int modeCycleNextStar = this.starHeld && keyCode == 42 ? 1 : 0;
        int modeCycleNextSharp = this.hashHeld && keyCode == 35 ? 1 : 0;
        this.starHeld = keyCode == 42;
        this.hashHeld = keyCode == 35;
        // While getValue(1) is non-zero, every key only fires action 1.
        if (getValue(1) != 0) {
            fireAction(1);
            return;
        }
        // Any key stops the multi-tap countdown; branches that end the pending character commit it
        // themselves.
        if (this.multiTapTimer != null) {
            try {
                this.multiTapTimer.cancel();
            } catch (Throwable t) {
            }
            this.multiTapTimer = null;
        }
        // Backspace commits any pending character first, then deletes the character before the
        // caret.
        if (this.inputMode != 1 && keyCode == -8) {
            if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
            if (this.caretPosition >= 1 && this.caretPosition <= this.text.length() && this.text.length() > 0) {
                StringBuffer sb = new StringBuffer(this.text);
                sb.deleteCharAt(this.caretPosition - 1);
                this.text = sb.toString();
                this.caretPosition--;
                fireAction(12);
            }
            // Ramener le défilement sur le curseur s'il est sorti à gauche de la zone visible
            int visibleW =
                    ((this.width - (getMaxBorderWidth() + 1) * 2) - 1) - (this.icon != null ? this.icon.getWidth() + 1 : 0);
            int caretPos =
                    this.caretPosition >= 0 && this.caretPosition <= this.text.length() ? this.caretPosition : 0;
            int caretPixelX = this.font.stringWidth(this.text.substring(0, caretPos));
            if (caretPixelX <= this.scrollOffset - visibleW) {
                this.scrollOffset = caretPixelX;
            }
            return;
        }
        // Key -13 fires action 5 when getValue(5) is set, except with input mode 1.
        if (keyCode == -13 && Settings.input != 1) {
            if (getValue(5) != 0) {
                fireAction(5);
            }
        } else if (keyCode == 2 && Settings.input != 1) {
            if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
            this.caretPosition--;
            if (this.caretPosition < 0) {
                this.caretPosition = 0;
            }
        } else if (keyCode == 5 && Settings.input != 1) {
            if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
            this.caretPosition++;
            if (this.caretPosition > this.text.length()) {
                this.caretPosition = this.text.length();
            }
        } else if (Settings.input != 2 && keyCode == Settings.switchCaseKey && (keyCode != 42 || modeCycleNextStar != 0) && (keyCode != 35 || modeCycleNextSharp != 0)) {
            if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
            int i = 0;
            while (i < this.modeCycleLength) {
                if (this.inputMode == this.modeCycle[i]) {
                    int nextIdx = i + 1;
                    if (nextIdx >= this.modeCycleLength) {
                        nextIdx = 0;
                    }
                    updateKeyLabels(this.modeCycle[nextIdx]);
                    showModeHint();
                    break;
                }
                i++;
            }
        } else if ((keyCode == Settings.menuEditKey || modeCycleNextSysLight != 0) && (keyCode != 42 || modeCycleNextStar != 0) && (keyCode != 35 || modeCycleNextSharp != 0)) {
            if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
            this.getOwner().openEditMenu();
        } else if (Settings.input == 3 && keyCode == Settings.spaceKey && keyCode != 48 && (keyCode != 42 || modeCycleNextStar != 0) && (keyCode != 35 || modeCycleNextSharp != 0)) {
            if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
            insertChar(' ');
        } else if (keyCode != 8 && (this.inputMode != 1 || keyCode < 48 || keyCode > 57)) {
            // Full-keyboard input inserts printable codes directly; numeric fields accept only '0'
            // to '9'.
            if (Settings.input == 2 && keyCode >= 32) {
                if (isNumeric(this.flags)) {
                    if (keyCode < 48 || keyCode > 57) {
                        return;
                    }
                    insertTypedChar(keyCode);
                    return;
                }
                insertTypedChar(keyCode);
            } else if (this.inputMode == 1 && keyCode >= 48 && keyCode <= 57) {
                if (this.pendingKeyIndex != -1) {
                    commitPendingChar();
                }
                openCharPicker();
            } else if (Settings.input == 3 && this.inputMode == 5 && keyCode >= 48 && keyCode <= 57) {
                insertTypedChar(keyCode);
            } else if (keyCode >= 48 && keyCode <= 57) {
                // Other digit keys start or continue multi-tap on key index 0 to 9.
                typeMultiTapKey(keyCode - 48);
            } else if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
        } else {
            // Reached for key 8, or for a digit in SYS mode: both open the picker.
            if (this.pendingKeyIndex != -1) {
                commitPendingChar();
            }
            openCharPicker();
        }
    }

    /**
     * Command 255 copies the picker's text into the field and shows the form again; 254 shows the
     * form without copying.
     */
    public final void onCommand(int commandId) {
        if (commandId == 255) {
            setString(charPicker.getString());
            getOwner().getDisplay().setCurrent(getOwner().getDisplayable());
            fireAction(12);
            return;
        }
        if (commandId == 254) {
            getOwner().getDisplay().setCurrent(getOwner().getDisplayable());
        }
    }

    public final void setHint(String value) {
        this.hintText.setText(value);
    }

    public final void setHintStyle(int style) {
        this.hintText.setStyle(style);
    }

    /**
     * Nothing happens without both indexes. If the label yields no character (0), the pending
     * state is left as it was.
     */
    private void commitPendingChar() {
        if (this.pendingKeyIndex == -1 || this.pendingCharIndex == -1) {
            return;
        }
        char committed = getKeyChar(this.pendingKeyIndex, this.pendingCharIndex);
        if (committed != 0) {
            insertChar(committed);
        }
    }

    /**
     * pendingKeyIndex is cleared before the checks, so even a rejected insert ends multi-tap. The
     * insert is ignored when the caret is out of range or the text is at maxLength. Mode 3 falls
     * back to mode 2 after one character, except with full-keyboard input.
     */
    private void insertChar(char c) {
        this.pendingKeyIndex = -1;
        if (this.caretPosition < 0 || this.caretPosition > this.text.length()) {
            return;
        }
        if (this.text.length() >= this.maxLength) {
            return;
        }
        StringBuffer sb = new StringBuffer(this.text);
        sb.insert(this.caretPosition, c);
        this.text = sb.toString();
        this.caretPosition++;
        if (Settings.input != 2 && this.inputMode == 3) {
            updateKeyLabels(2);
        }
        fireAction(12);
        this.getOwner().refresh();
    }

    /**
     * Id 101 is the multi-tap timeout and 102 the mode-badge timeout.
     */
    public final void onTimer(int id) {
        if (id == 101) {
            commitPendingChar();
            return;
        }
        if (id == 102) {
            this.modeHintShown = false;
            if (this.modeHintTimer != null) {
                this.modeHintTimer.cancel();
            }
            this.modeHintTimer = null;
        }
    }

    public final int getCaretPosition() {
        return this.caretPosition;
    }

    /**
     * 0 is the "no character" result for an unknown key or an index past the label's end.
     */
    private char getKeyChar(int keyIndex, int charIndex) {
        if (keyIndex < 0 || keyIndex >= this.keyLabels.length) {
            return 0;
        }
        String label = this.keyLabels[keyIndex];
        if (charIndex < 0 || charIndex >= label.length()) {
            return 0;
        }
        return label.charAt(charIndex);
    }

    /**
     * Two platform-specific remaps; the keymap test makes them exclusive. With keymap "standart",
     * language "ru" and code 128 or above, a code found in ruChars is replaced by the enChars
     * character at the same index. Both tables are 62 characters long.
     */
    private void insertTypedChar(int keyCode) {
        char mappedChar = (char) keyCode;
        if (Talk.platformCode == 0 && Talk.platformName.indexOf("NokiaE61") != -1 && this.keymapName.equals("standart") &&
                Settings.language.equals("ru") && keyCode >= 128) {
            String ruChars = "\u0439\u0446\u0443\u043A\u0435\u043D\u0433\u0448\u0449\u0437\u0444\u044B\u0432\u0430\u043F\u0440\u043E\u043B\u0434\u044F\u0447\u0441\u043C\u0438\u0442\u044C\u0436\u044D\u0431\u044E\u0445\u0419\u0426\u0423\u041A\u0415\u041D\u0413\u0428\u0429\u0417\u0424\u042B\u0412\u0410\u041F\u0420\u041E\u041B\u0414\u042F\u0427\u0421\u041C\u0418\u0422\u042C\u0416\u042D\u0411\u042E\u0425";
            String enChars = "qwertyuiopasdfghjklzxcvbnm.,,./QWERTYUIOPASDFGHJKLZXCVBNM;:<>?";
            int foundIdx = ruChars.indexOf((char) keyCode);
            if (foundIdx != -1) {
                keyCode = enChars.charAt(foundIdx);
                mappedChar = (char) keyCode;
            }
        }
        // With keymap "ru", eight punctuation keys are sent to multi-tap keys 0 to 7, whose labels
        // updateKeyLabels sets. Other printable characters are mapped by index from qwertyMap to
        // cyrillicMap; indexOf takes the first match, so a character listed twice maps by its
        // first position.
        if (Talk.platformCode == 0 && Talk.platformName.indexOf("NokiaE61") != -1 && this.keymapName.equals("ru") && keyCode >= 32 && keyCode < 128) {
            if (mappedChar == '.') { typeMultiTapKey(0); return; }
            if (mappedChar == ',') { typeMultiTapKey(1); return; }
            if (mappedChar == '/') { typeMultiTapKey(2); return; }
            if (mappedChar == '?') { typeMultiTapKey(3); return; }
            if (mappedChar == '>') { typeMultiTapKey(4); return; }
            if (mappedChar == '<') { typeMultiTapKey(5); return; }
            if (mappedChar == ';') { typeMultiTapKey(6); return; }
            if (mappedChar == ':') { typeMultiTapKey(7); return; }
            String qwertyMap = "qwertyuiopasdfghjklzxcvbnm.,,./QWERTYUIOPASDFGHJKLZXCVBNM;:<>?";
            String cyrillicMap = "\u0439\u0446\u0443\u043A\u0435\u043D\u0433\u0448\u0449\u0437\u0444\u044B\u0432\u0430\u043F\u0440\u043E\u043B\u0434\u044F\u0447\u0441\u043C\u0438\u0442\u044C\u0436\u044D\u0431\u044E\u0445\u0419\u0426\u0423\u041A\u0415\u041D\u0413\u0428\u0429\u0417\u0424\u042B\u0412\u0410\u041F\u0420\u041E\u041B\u0414\u042F\u0427\u0421\u041C\u0418\u0422\u042C\u0416\u042D\u0411\u042E\u0425";
            int ci = qwertyMap.indexOf(mappedChar);
            if (ci != -1) {
                mappedChar = cyrillicMap.charAt(ci);
            }
        }
        if (this.pendingKeyIndex != -1) {
            commitPendingChar();
        }
        insertChar(mappedChar);
    }

    /**
     * Nothing happens when the text is full. A different key while one is pending commits the old
     * one and starts the new key at index 0. The same key advances the index and wraps at the
     * label's end: label "abc" gives 0, 1, 2, 0. An empty label leaves index 0, which yields no
     * character.
     */
    private void typeMultiTapKey(int keyNum) {
        if (this.text.length() >= this.maxLength) {
            return;
        }
        if (keyNum != this.pendingKeyIndex && this.pendingKeyIndex != -1) {
            commitPendingChar();
            if (this.text.length() >= this.maxLength) {
                return;
            }
            this.pendingKeyIndex = keyNum;
            this.pendingCharIndex = 0;
        } else {
            int i;
            if (this.pendingKeyIndex == -1) {
                this.pendingKeyIndex = keyNum;
                i = 0;
            } else {
                i = this.pendingCharIndex + 1;
            }
            this.pendingCharIndex = i;
            if (this.pendingKeyIndex >= 0 && this.pendingKeyIndex < this.keyLabels.length
                    && this.pendingCharIndex >= this.keyLabels[this.pendingKeyIndex].length()) {
                this.pendingCharIndex = 0;
            }
        }
        // Any key cancels this timer in onKey. If no key follows within 800 ms, task 101 reaches
        // onTimer and commits the pending character.
        this.multiTapTimer = new Timer();
        this.multiTapTimer.schedule(new DelayedTask(this, 101), 800L);
    }

    /**
     * Layout always reserves the larger width so the content does not shift when focus changes the
     * border.
     */
    private int getMaxBorderWidth() {
        return Math.max(this.focusBorderWidth, this.borderWidth);
    }

    public final void setHighlightColor(int value) {
        this.highlightColor = value;
    }

    /**
     * The border width is part of the height, so the item is re-laid out.
     */
    public final void setFocusBorderWidth(int value) {
        this.focusBorderWidth = value;
        resize(this.width, this.height);
    }

    /**
     * A position outside 0..length is ignored; the caret lands just after the inserted text.
     */
    public final void insert(String text, int position) {
        if (position < 0 || position > this.text.length()) {
            return;
        }
        StringBuffer sb = new StringBuffer(this.text);
        sb.insert(position, text);
        this.text = sb.toString();
        this.caretPosition = position + text.length();
        fireAction(12);
    }
}
