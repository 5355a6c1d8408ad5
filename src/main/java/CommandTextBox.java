/*
 * A text box that reports its menu commands to a CommandListener2 as integer ids. It registers
 * itself as its own command listener and keeps a Hashtable from each Command it created to the id
 * it was given. When a command fires, the id is looked up and passed on. Commands that never went
 * through addMenuCommand are not in the table and are ignored.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class CommandTextBox extends TextBox implements CommandListener, TextEditable {
    public CommandTextBox(CommandListener2 listener, Display display, String title, String text) {
        // Defaults to unrestricted input (TextField.ANY) and a capacity of 500 characters.
        this(listener, display, title, text, TextField.ANY, 500);
    }
    
    public CommandTextBox(CommandListener2 listener, Display display, String title, String text, int constraints, int maxSize) {
        super(title, text, maxSize, constraints);
        this.listener = listener;
        this.display = display;
        setCommandListener(this);
    }

    public final void show(Displayable previous) {
        display.setCurrent(this);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // The Command object itself is the key, so only the instances created in addMenuCommand
        // match.
        if (commands.containsKey(command)) {
            listener.onCommand(((Integer)commands.get(command)).intValue());
        }
    }
    
    public final void addMenuCommandById(int id, int textId, int type) {
        addMenuCommand(id, Strings.getString(textId), type);
    }
    
    public final void addMenuCommand(int id, String text, int type) {
        // Every command gets priority 0, so the platform orders them by its own rules.
        Command command = new Command(text, type, 0);
        commands.put(command, new Integer(id));
        super.addCommand(command);
    }

    private CommandListener2 listener;
    private Display display;
    private Hashtable commands = new Hashtable();
}
