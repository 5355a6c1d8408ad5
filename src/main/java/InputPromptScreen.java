/*
 * Shows a prompt screen with an image and a single input field, and focus starts on the field at
 * body index 1. Only the accept command reaches the supplied listener, which can then read getName
 * and getInput; other commands go to the base canvas, and back presses are ignored.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class InputPromptScreen extends TextEditCanvas
{
	private InputTextField inputField;

	private String name;
	
	private CommandListener2 listener;
	private int acceptCommand;
	
	public InputPromptScreen(Display display, String name, Image image, CommandListener2 listener, int acceptCmd)
	{
		super(display);
		
		this.name = name;
		this.listener = listener;
		this.acceptCommand = acceptCmd;
		
		// set title
		setTitle(Strings.getString(62));

		// soft keys
		addSoftKeyCommand(acceptCmd, 2, 1);
		
		// image view
		addBodyItem(new ImageView(this, image));

		// add input field
		inputField = new InputTextField(this, "", "");
		inputField.setHint(Strings.getString(63));
		addBodyItem(inputField);
		
		// select text field
		setBodyIndex(1);
	}

	public final void onCommand(int commandId)
	{
		if (commandId == acceptCommand)
			listener.onCommand(commandId);
		else
			super.onCommand(commandId);
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final String getInput()
	{
		return inputField.getString();
	}
	
	public final void onBackPressed()
	{
		// do nothing
	}
}
