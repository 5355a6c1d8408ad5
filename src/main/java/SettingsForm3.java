/*
 * Edits a set of display and input options. The constructor copies them from Settings into working
 * fields, buildItems turns those fields into checkboxes and choice lists, and readItems copies the
 * widgets back into the fields. Items whose values decide which other items exist carry command
 * 253; on it, onCommand reads, clears and rebuilds the body, so dependent items appear or vanish
 * and the other choices are kept. Command 255 writes every working field to Settings, saves,
 * updates the main form and moves on; command 254 calls showPending.
 */
import javax.microedition.lcdui.Display;

final class SettingsForm3 extends TextEditCanvas {
    /**
     * Widgets for the current body. buildItems sets each one to a new item or to null, and
     * readItems skips the null ones.
     */
    private ChoiceField talkModeChoice;
    private ChoiceField primaryChoice;
    private ChoiceField secondaryChoice;
    private ChoiceField tertiaryChoice;
    private CheckBoxItem keypadNavigationItem;
    private CheckBoxItem cursorBlinkingItem;
    private CheckBoxItem keyTraverseItem;
    private CheckBoxItem inlineT9Item;
    private CheckBoxItem fullScreenItem;
    private CheckBoxItem swapButtonsItem;
    private CheckBoxItem showTabsItem;
    private CheckBoxItem hideEditBoxItem;
    private CheckBoxItem additionalImagesItem;
    /**
     * Working copies of the settings. They are loaded once in the constructor, updated from the
     * widgets by readItems, and written to Settings only on command 255, so a rebuild keeps them
     * without saving.
     */
    private boolean fullScreenValue;
    private boolean swapButtonsValue;
    /**
     * readItems only ever stores 1, 2 or 3 here; any other value can come only from
     * Settings.input.
     */
    private int mode;
    private boolean keypadNavigationValue;
    private boolean cursorBlinkingValue;
    private boolean inlineT9Value;
    /**
     * Key codes for the three key choices, stored as the codes listed in readItems.
     */
    private int primaryValue;
    private int secondaryValue;
    private int tertiaryValue;
    private boolean keyTraverseValue;
    private boolean hideEditBoxValue;
    private boolean showTabsValue;
    private boolean additionalImagesValue;

    public SettingsForm3(Display display) {
        super(display);
        setTitle(Strings.get(377));
        // In onCommand, 255 leads to saving and 254 to showPending.
        addSoftKeyCommand(255, 6, 1);
        addSoftKeyCommand(254, 4, 2);
        // The fields must be loaded before buildItems, which reads them to set each widget's
        // initial state.
        this.fullScreenValue = Settings.fullScreen;
        this.swapButtonsValue = Settings.swapButtons;
        this.mode = Settings.input;
        this.keypadNavigationValue = Settings.keypadNavigation;
        this.cursorBlinkingValue = Settings.cursorBlinking;
        this.inlineT9Value = Settings.inlineT9Input;
        this.primaryValue = Settings.switchCaseKey;
        this.secondaryValue = Settings.menuEditKey;
        this.tertiaryValue = Settings.spaceKey;
        this.keyTraverseValue = Settings.keyTraverse;
        this.hideEditBoxValue = Settings.hideEditBox;
        this.showTabsValue = Settings.showTabs;
        this.additionalImagesValue = Settings.additionalImages;
        buildItems();
        // Focus starts on the first body item, the full-screen checkbox.
        setBodyIndex(0);
    }

    /**
     * Copies the state of each widget that currently exists into its working field. A null widget
     * leaves its field as it was, so an option hidden by buildItems keeps its loaded or last read
     * value and is still saved with that value.
     */
    private void readItems() {
        if (this.fullScreenItem != null) {
            this.fullScreenValue = this.fullScreenItem.isChecked();
        }
        if (this.swapButtonsItem != null) {
            this.swapButtonsValue = this.swapButtonsItem.isChecked();
        }
        if (this.showTabsItem != null) {
            this.showTabsValue = this.showTabsItem.isChecked();
        }
        if (this.additionalImagesItem != null) {
            this.additionalImagesValue = this.additionalImagesItem.isChecked();
        }
        if (this.talkModeChoice != null) {
            SettingsForm3 form;
            int value;
            // Choices are matched by their displayed text: 351 gives mode 1, 352 gives 3 and 353
            // gives 2, the inverse of the switch in buildItems. Text equal to none of them leaves
            // mode unchanged.
            if (this.talkModeChoice.getText().equals(Strings.get(351))) {
                form = this;
                value = 1;
                form.mode = value;
            } else if (this.talkModeChoice.getText().equals(Strings.get(352))) {
                form = this;
                value = 3;
                form.mode = value;
            } else if (this.talkModeChoice.getText().equals(Strings.get(353))) {
                form = this;
                value = 2;
                form.mode = value;
            }
        }
        if (this.cursorBlinkingItem != null) {
            this.cursorBlinkingValue = this.cursorBlinkingItem.isChecked();
        }
        if (this.hideEditBoxItem != null) {
            this.hideEditBoxValue = this.hideEditBoxItem.isChecked();
        }
        // key codes: 35 '#', 42 '*', 48 '0'
        if (this.primaryChoice != null) {
            SettingsForm3 form;
            int value;
            // All five entries are offered for the primary and secondary keys; the last two map to
            // -100035 and -100042. Text that matches no entry keeps the old value.
            if (this.primaryChoice.getText().equals(Strings.get(361))) {
                form = this;
                value = 35;
                form.primaryValue = value;
            } else if (this.primaryChoice.getText().equals(Strings.get(362))) {
                form = this;
                value = 42;
                form.primaryValue = value;
            } else if (this.primaryChoice.getText().equals(Strings.get(363))) {
                form = this;
                value = 48;
                form.primaryValue = value;
            } else if (this.primaryChoice.getText().equals(Strings.get(364))) {
                form = this;
                value = -100035;
                form.primaryValue = value;
            } else if (this.primaryChoice.getText().equals(Strings.get(365))) {
                form = this;
                value = -100042;
                form.primaryValue = value;
            }
        }
        if (this.secondaryChoice != null) {
            SettingsForm3 form;
            int value;
            if (this.secondaryChoice.getText().equals(Strings.get(361))) {
                form = this;
                value = 35;
                form.secondaryValue = value;
            } else if (this.secondaryChoice.getText().equals(Strings.get(362))) {
                form = this;
                value = 42;
                form.secondaryValue = value;
            } else if (this.secondaryChoice.getText().equals(Strings.get(363))) {
                form = this;
                value = 48;
                form.secondaryValue = value;
            } else if (this.secondaryChoice.getText().equals(Strings.get(364))) {
                form = this;
                value = -100035;
                form.secondaryValue = value;
            } else if (this.secondaryChoice.getText().equals(Strings.get(365))) {
                form = this;
                value = -100042;
                form.secondaryValue = value;
            }
        }
        // The tertiary choice has only the first three entries, so here tertiaryValue is set only
        // to 35, 42 or 48.
        if (this.tertiaryChoice != null) {
            SettingsForm3 form;
            int value;
            if (this.tertiaryChoice.getText().equals(Strings.get(361))) {
                form = this;
                value = 35;
                form.tertiaryValue = value;
            } else if (this.tertiaryChoice.getText().equals(Strings.get(362))) {
                form = this;
                value = 42;
                form.tertiaryValue = value;
            } else if (this.tertiaryChoice.getText().equals(Strings.get(363))) {
                form = this;
                value = 48;
                form.tertiaryValue = value;
            }
        }
        if (this.inlineT9Item != null) {
            this.inlineT9Value = this.inlineT9Item.isChecked();
        }
        if (this.keyTraverseItem != null) {
            this.keyTraverseValue = this.keyTraverseItem.isChecked();
        }
        if (this.keypadNavigationItem != null) {
            this.keypadNavigationValue = this.keypadNavigationItem.isChecked();
        }
    }

    /**
     * Adds the body items in a fixed order from the working fields. It runs in the constructor and
     * again after clearBody on every command 253. Each run assigns every widget field either a new
     * item or null, so readItems never reads an item left over from an earlier build.
     */
    private void buildItems() {
        // A checked inlineT9Item forces fullScreenValue off, so fullScreenItem is shown unchecked
        // and swapButtonsItem is built next to it.
        if (this.inlineT9Value) {
            this.fullScreenValue = false;
        }
        this.fullScreenItem = new CheckBoxItem(this, Strings.get(349), this.fullScreenValue);
        // Command 253 is the one onCommand answers by rebuilding. fullScreenItem, talkModeChoice
        // and inlineT9Item carry it because their values decide which other items exist.
        this.fullScreenItem.setValue(12, 253);
        addBodyItem(this.fullScreenItem);
        // Swap buttons is offered only while full screen is off; while it is hidden,
        // swapButtonsValue keeps its value.
        if (this.fullScreenValue) {
            this.swapButtonsItem = null;
        } else {
            this.swapButtonsItem = new CheckBoxItem(this, Strings.get(355), this.swapButtonsValue);
            addBodyItem(this.swapButtonsItem);
        }
        this.showTabsItem = new CheckBoxItem(this, Strings.get(181), this.showTabsValue);
        addBodyItem(this.showTabsItem);
        this.additionalImagesItem = new CheckBoxItem(this, Strings.get(414), this.additionalImagesValue);
        addBodyItem(this.additionalImagesItem);
        // The talk-mode list has three entries, all with the same image.
        this.talkModeChoice = new ChoiceField(this, Strings.get(350));
        this.talkModeChoice.addItem(Strings.get(351), ImageCache.getImage(32));
        this.talkModeChoice.addItem(Strings.get(352), ImageCache.getImage(32));
        this.talkModeChoice.addItem(Strings.get(353), ImageCache.getImage(32));
        ChoiceField choice;
        int index;
        // Selects the entry for the current mode; a mode other than 1, 2 or 3 matches no case, and
        // setValue is not called.
        switch (this.mode) {
            case 1:
                choice = this.talkModeChoice;
                index = 351;
                choice.setValue(Strings.get(index));
                break;
            case 2:
                choice = this.talkModeChoice;
                index = 353;
                choice.setValue(Strings.get(index));
                break;
            case 3:
                choice = this.talkModeChoice;
                index = 352;
                choice.setValue(Strings.get(index));
                break;
            default:
                break;
        }
        this.talkModeChoice.setValue(12, 253);
        addBodyItem(this.talkModeChoice);
        // cursorBlinkingItem exists only outside mode 1, the key choices only in mode 3, and
        // keyTraverseItem only while inlineT9Value is set. Each hidden item is set to null so
        // readItems skips it.
        if (this.mode != 1) {
            this.cursorBlinkingItem = new CheckBoxItem(this, Strings.get(368), this.cursorBlinkingValue);
            addBodyItem(this.cursorBlinkingItem);
        } else {
            this.cursorBlinkingItem = null;
        }
        this.hideEditBoxItem = new CheckBoxItem(this, Strings.get(381), this.hideEditBoxValue);
        addBodyItem(this.hideEditBoxItem);
        // For example, going from mode 3 to mode 2 drops the three key choices, and going to mode
        // 1 also drops cursorBlinkingItem, four items in all.
        if (this.mode == 3) {
            this.primaryChoice = new ChoiceField(this, Strings.get(358));
            this.primaryChoice.addItem(Strings.get(361), ImageCache.getImage(32));
            this.primaryChoice.addItem(Strings.get(362), ImageCache.getImage(32));
            this.primaryChoice.addItem(Strings.get(363), ImageCache.getImage(32));
            this.primaryChoice.addItem(Strings.get(364), ImageCache.getImage(32));
            this.primaryChoice.addItem(Strings.get(365), ImageCache.getImage(32));
            ChoiceField choice1;
            int index1;
            // Maps the stored key code back to its entry, the inverse of readItems; a code not in
            // the list leaves the choice without a setValue call.
            switch (this.primaryValue) {
                case -100042:
                    choice1 = this.primaryChoice;
                    index1 = 365;
                    choice1.setValue(Strings.get(index1));
                    break;
                case -100035:
                    choice1 = this.primaryChoice;
                    index1 = 364;
                    choice1.setValue(Strings.get(index1));
                    break;
                case 35:
                    choice1 = this.primaryChoice;
                    index1 = 361;
                    choice1.setValue(Strings.get(index1));
                    break;
                case 42:
                    choice1 = this.primaryChoice;
                    index1 = 362;
                    choice1.setValue(Strings.get(index1));
                    break;
                case 48:
                    choice1 = this.primaryChoice;
                    index1 = 363;
                    choice1.setValue(Strings.get(index1));
                    break;
                default:
                    break;
            }
            addBodyItem(this.primaryChoice);
            this.secondaryChoice = new ChoiceField(this, Strings.get(359));
            this.secondaryChoice.addItem(Strings.get(361), ImageCache.getImage(32));
            this.secondaryChoice.addItem(Strings.get(362), ImageCache.getImage(32));
            this.secondaryChoice.addItem(Strings.get(363), ImageCache.getImage(32));
            this.secondaryChoice.addItem(Strings.get(364), ImageCache.getImage(32));
            this.secondaryChoice.addItem(Strings.get(365), ImageCache.getImage(32));
            ChoiceField choice2;
            int index2;
            switch (this.secondaryValue) {
                case -100042:
                    choice2 = this.secondaryChoice;
                    index2 = 365;
                    choice2.setValue(Strings.get(index2));
                    break;
                case -100035:
                    choice2 = this.secondaryChoice;
                    index2 = 364;
                    choice2.setValue(Strings.get(index2));
                    break;
                case 35:
                    choice2 = this.secondaryChoice;
                    index2 = 361;
                    choice2.setValue(Strings.get(index2));
                    break;
                case 42:
                    choice2 = this.secondaryChoice;
                    index2 = 362;
                    choice2.setValue(Strings.get(index2));
                    break;
                case 48:
                    choice2 = this.secondaryChoice;
                    index2 = 363;
                    choice2.setValue(Strings.get(index2));
                    break;
                default:
                    break;
            }
            addBodyItem(this.secondaryChoice);
            this.tertiaryChoice = new ChoiceField(this, Strings.get(360));
            this.tertiaryChoice.addItem(Strings.get(361), ImageCache.getImage(32));
            this.tertiaryChoice.addItem(Strings.get(362), ImageCache.getImage(32));
            this.tertiaryChoice.addItem(Strings.get(363), ImageCache.getImage(32));
            ChoiceField choice3;
            int index3;
            // Only 35, 42 and 48 have entries here, so a negative code in tertiaryValue leaves
            // setValue uncalled.
            switch (this.tertiaryValue) {
                case 35:
                    choice3 = this.tertiaryChoice;
                    index3 = 361;
                    choice3.setValue(Strings.get(index3));
                    break;
                case 42:
                    choice3 = this.tertiaryChoice;
                    index3 = 362;
                    choice3.setValue(Strings.get(index3));
                    break;
                case 48:
                    choice3 = this.tertiaryChoice;
                    index3 = 363;
                    choice3.setValue(Strings.get(index3));
                    break;
                default:
                    break;
            }
            addBodyItem(this.tertiaryChoice);
        } else {
            this.primaryChoice = null;
            this.secondaryChoice = null;
            this.tertiaryChoice = null;
        }
        this.inlineT9Item = new CheckBoxItem(this, Strings.get(376), this.inlineT9Value);
        // Toggling this item rebuilds the body, so keyTraverseItem appears or disappears. When the
        // item becomes checked, full screen is forced off.
        this.inlineT9Item.setValue(12, 253);
        addBodyItem(this.inlineT9Item);
        if (this.inlineT9Value) {
            this.keyTraverseItem = new CheckBoxItem(this, Strings.get(378), this.keyTraverseValue);
            addBodyItem(this.keyTraverseItem);
        } else {
            this.keyTraverseItem = null;
        }
        this.keypadNavigationItem = new CheckBoxItem(this, Strings.get(366), this.keypadNavigationValue);
        addBodyItem(this.keypadNavigationItem);
    }

    /**
     * Handles this form's three commands and passes any other id to the superclass.
     */
    public final void onCommand(int commandId) {
        if (commandId == 255) {
            // Reads the widgets first, so the values written below include the latest edits rather
            // than those loaded in the constructor.
            readItems();
            Settings.fullScreen = this.fullScreenValue;
            Settings.swapButtons = this.swapButtonsValue;
            Settings.showTabs = this.showTabsValue;
            Settings.additionalImages = this.additionalImagesValue;
            Settings.input = this.mode;
            Settings.keypadNavigation = this.keypadNavigationValue;
            Settings.cursorBlinking = this.cursorBlinkingValue;
            Settings.hideEditBox = this.hideEditBoxValue;
            Settings.inlineT9Input = this.inlineT9Value;
            Settings.switchCaseKey = this.primaryValue;
            Settings.menuEditKey = this.secondaryValue;
            Settings.spaceKey = this.tertiaryValue;
            Settings.keyTraverse = this.keyTraverseValue;
            // Saved only after every field is assigned; the calls that follow pass the new
            // Settings values to the main form and the error log.
            Settings.save();
            Talk.mainForm.setupMainTabs();
            Talk.mainForm.setTabsVisible(Settings.showTabs);
            Talk.mainForm.setPendingFullScreen(Settings.fullScreen);
            Talk.errorLog.setPendingFullScreen(Settings.fullScreen);
            Talk.mainForm.updateChatViews();
            new SettingsMenuScreen(getDisplay()).setNextDisplayable(Talk.mainForm.getDisplayable());
            return;
        }
        // This branch writes no working field to Settings.
        if (commandId == 254) {
            showPending();
            return;
        }
        if (commandId == 253) {
            // rebuild the items so that dependent options appear or disappear
            readItems();
            // The focus index is taken before clearBody and reapplied after buildItems.
            int bodyIndex = getBodyIndex();
            clearBody();
            buildItems();
            // The saved index is reapplied only if the rebuilt body still has that many items. For
            // example, an index of 10 is skipped when the new body holds only 8 items (0 to 7).
            if (bodyIndex >= 0 && bodyIndex < body.getItemCount2()) {
                setBodyIndex(bodyIndex);
            }
            return;
        }
        super.onCommand(commandId);
    }
}
