/*
 * Fills an image grid with the Smiles icon set. Each cell is the icon size plus 6 pixels, and the
 * selected cell gives back its Smiles text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class InsertPrompt extends ImageGridScreen {
    public InsertPrompt(Display display, String title, CommandListener2 callback, int commandCodeOnSelect) {
        super(display, title, callback, commandCodeOnSelect);
    }

    public final int getCellSize() {
        return Smiles.getIconSize() + 6;
    }

    public final int getItemCount() {
        return Smiles.getIconCount();
    }

    public final Image getItemImage(int index) {
        return Smiles.getIcon(index);
    }

    public final String getSelectedText() {
        int index = getSelectedIndex();
        // A negative index means nothing is selected, which yields an empty string.
        return (index >= 0)? Smiles.getText(index): "";
    }
}
