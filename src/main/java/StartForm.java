/*
 * Builds a start screen holding a single text block in page mode, with two soft keys and three
 * options-menu entries. onCommand maps each command id to showing the splash, opening the menu,
 * opening an alert or the error log, or ending the application.
 */
import javax.microedition.lcdui.Display;

final class StartForm extends TextEditCanvas
{
	public StartForm(Display display)
	{
		super(display);
		body.pageMode = true;
		setBodySpacing(1);
		setOverrideTitle(Strings.get(65));
		addSoftKeyCommand(255, 64, 3);
		addSoftKeyCommand(254, 43, 1);
		optionsMenu.addItemById(252, 8);
		optionsMenu.addItemById(253, 44);
		optionsMenu.addItemById(251, 45);
		addBodyItem(new TextBlock(this, Strings.get(66), 1, false));
		setBodyIndex(0);
	}

	public final void onCommand(int commandId)
	{
		if(commandId == 255)
		{
			Talk.showSplash();
			return;
		}
		if(commandId == 254)
		{
			openMenu(true, 0);
			return;
		}
		if(commandId == 253)
		{
			new AlertForm(getDisplay(), "", false).setNextDisplayable(this);
			return;
		}
		if(commandId == 252)
		{
			Talk.errorLog.setNextDisplayable(this);
			return;
		}
		if(commandId == 251)
		{
			try
			{
				Talk.instance.notifyDestroyed();
			}
			catch (Throwable ex)
			{
			}
			return;
		}
		super.onCommand(commandId);
	}

	/**
	 * Empty, so a back press here does nothing.
	 */
	public final void onBackPressed()
	{
	}
}
