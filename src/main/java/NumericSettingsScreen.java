/*
 * Edits three values for one numbered entry: a level picked from five status icons, a text of up
 * to 500 characters, and a short number. Command 255 passes the entry's index to the callback,
 * which reads the values through the getters. Command 254 leaves without calling it.
 */
import javax.microedition.lcdui.Display;

final class NumericSettingsScreen extends TextEditCanvas {
    private CommandListener2 callback;
    /**
     * Passed to the callback as the command code, so the caller can tell which entry was edited.
     */
    private int index;
    private ChoiceField levelList;
    private InputTextField textField;
    private InputTextField numberField;

    public NumericSettingsScreen(Display display, CommandListener2 callback,
            int index, int level, String text, int number)
    {
        super(display);
        setBlinkEnabled(true);

        this.callback = callback;
        this.index = index;

        setTitle(Strings.get(256));
        addSoftKeyCommand(255, 2, 1);
        addSoftKeyCommand(254, 1, 2);

        levelList = new ChoiceField(this, Strings.get(108));
        // The item keys are the digits "1" to "5", which getLevel parses back, while the shown
        // labels come from Strings. The display order is not numeric.
        levelList.addItem("1", Strings.get(251), ContactItem2.getStatusIcon(1));
        levelList.addItem("4", Strings.get(252), ContactItem2.getStatusIcon(4));
        levelList.addItem("3", Strings.get(254), ContactItem2.getStatusIcon(3));
        levelList.addItem("5", Strings.get(255), ContactItem2.getStatusIcon(5));
        levelList.addItem("2", Strings.get(253), ContactItem2.getStatusIcon(2));
        // Preselects the entry whose key equals the incoming level.
        levelList.setSelectedLabel("" + level);
        addBodyItem(levelList);

        textField = new InputTextField(this, Strings.get(257), text, 0, 500, 1);
        addBodyItem(textField);

        numberField = new InputTextField(this, Strings.get(258), "" + number, 2, 4);
        addBodyItem(numberField);

        setBodyIndex(0);
    }

    public final void onCommand(int code) {
        if(code == 255) {
            callback.onCommand(index);
        } else if(code == 254) {
            showPending();
        } else {
            super.onCommand(code);
        }
    }

    public final int getLevel() {
        int value = -1;
        try {
            // A label that does not parse gives -1.
            value = Integer.parseInt(levelList.getSelectedLabel());
        } catch(Throwable t) {
        }
        return value;
    }

    public final String getText() {
        return textField.getString();
    }

    public final int getNumber() {
        int value = 0;
        try {
            // Unparsable or empty text counts as 0.
            value = Integer.parseInt(numberField.getString());
        } catch(Throwable t) {
        }
        // The result is clamped to the byte range. For example, "300" gives 127 and "-500" gives
        // -128.
        if(value < Byte.MIN_VALUE)
            value = Byte.MIN_VALUE;
        if(value > Byte.MAX_VALUE)
            value = Byte.MAX_VALUE;
        return value;
    }
}
