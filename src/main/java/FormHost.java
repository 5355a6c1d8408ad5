/*
 * Callbacks that form items use to reach the form hosting them. They cover command dispatch, size,
 * display and displayable, fonts, colours, pointer support, resize and selection notices, the edit
 * menu and cursor visibility.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

interface FormHost {
    void onCommand(int actionId);

    int getWidth2();

    int getHeight2();

    Displayable getDisplayable();

    Display getDisplay();

    void refresh();

    Font getFont();

    Font getTitleFont();

    int getSelectionColor();

    int getBackgroundColor();

    int getSelectedTextColor();

    int getTextColor();

    int getBorderColor();

    int getHighlightColor();

    int getTextHighlightColor();

    boolean hasPointerEvents();

    void itemResized(SelectableItem item, int delta);

    void selectionChanged(FormHost source);

    void openEditMenu();

    boolean isCursorVisible();
}
