/*
 * A form offering two choice lists built from KeyValue vectors, each entry showing a key and a
 * price, with the first entry preselected. The plan list is added to the form only when billing
 * differs from one fixed value; for that value, account entries also omit the price. The command
 * passed in is forwarded to the listener, which can then read the chosen keys through
 * getAccountName and getPlanName. Command 255 and back both return via showPending.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

final class ServiceSelectScreen extends TextEditCanvas
{
	private int      commandId;
	private CommandListener2  listener;
	private ChoiceField accountChoice;
	private ChoiceField planChoice;

	public ServiceSelectScreen(Display display, CommandListener2 listener, int command, String google, String billing, Vector accountOptions, Vector planOptions)
	{
		super(display);

		this.listener = listener;
		setTitle(Strings.get(57));
		commandId    = command;
		addSoftKeyCommand(commandId, 146, 3);
		addSoftKeyCommand(255, 1, 1);

		// billing field
		String currentBilling = "";
		planChoice   = new ChoiceField(this, Strings.get(58) + " " + billing);
		for (int i = 0; i < planOptions.size(); i++)
		{
			KeyValue item1 = (KeyValue) planOptions.elementAt(i);
			// getPlanName extracts the key as the text between Strings.get(59) plus a space and
			// the following space.
			String itemStr = Strings.get(59) + " " + item1.key + "  " + Strings.get(60) + " $" + item1.value;
			planChoice.addItem(itemStr, ImageCache.getImage(32));
			if (i == 0)
				currentBilling = itemStr;
		}
		// If planOptions is empty, currentBilling stays empty and that empty string is set as the
		// value.
		planChoice.setValue(currentBilling);

		// account field
		String currentId = "";
		accountChoice = new ChoiceField(this, Strings.get(61) + " " + google);
		for (int i = 0; i < accountOptions.size(); i++)
		{
			KeyValue item = (KeyValue) accountOptions.elementAt(i);
			String itemStr;
			if (!billing.equals("service@voip.example")) {
				itemStr = Strings.get(59) + " " + item.key + " " + Strings.get(60) + " $" + item.value;
			} else {
				itemStr = Strings.get(59) + " " + item.key + " ";
			}
			accountChoice.addItem(itemStr, ImageCache.getImage(32));
			if (i == 0)
				currentId = itemStr;
		}
		accountChoice.setValue(currentId);
		
		// The plan list is still built for the fixed billing value, but it is not added to the
		// form.
		if (!billing.equals("service@voip.example")) {
			addBodyItem(planChoice);
		}
		addBodyItem(accountChoice);
		setBodyIndex(0);
	}

	public final void onCommand(int command)
	{
		if (command == 255)
		{
			showPending();
		}
		else if (command == commandId)
		{
			listener.onCommand(command);
		}
		else super.onCommand(command);
	}

	public final String getAccountName()
	{
		String accountName = AppUtils.substringBetween(accountChoice.getText(), Strings.get(59) + " ", " ");
		// One particular account key is turned into an empty name.
		if (accountName.equals("GTALK2VOIP")) {
			accountName = "";
		}
		return accountName;
	}
	public final String getPlanName()
	{
		String planName = AppUtils.substringBetween(planChoice.getText(), Strings.get(59) + " ", " ");
		if (planName.equals("GTALK2VOIP")) {
			planName = "";
		}
		return planName;
	}
	public final void onBackPressed() {
		showPending();
	}
}
