/*
 * A plain list row. text acts as the row's key, which DiscoForm and LanguageListForm fill with
 * identifiers and read back as the selected title. label is the display string, with an optional
 * image and check state. The constructors without a label copy text into label.
 */
import javax.microedition.lcdui.Image;

final class ListItem {
    public String text;
    public String label;
    public Image image;
    public boolean checked;
    public boolean checkable;

    public ListItem(String text) {
        this.text = text;
        this.label = text;
    }

    public ListItem(String text, Image image) {
        this.text = text;
        this.label = text;
        this.image = image;
    }

    public ListItem(String text, String label) {
        this.text = text;
        this.label = label;
    }

    /**
     * This is the only constructor that sets checkable, so the other rows never show a check
     * state.
     */
    public ListItem(String text, String label, boolean checked) {
        this.text = text;
        this.label = label;
        this.checkable = true;
        this.checked = checked;
    }

    public ListItem(String text, String label, Image image) {
        this.text = text;
        this.label = label;
        this.image = image;
    }
}
