/*
 * A settings form that loads connection options from Settings into choice fields, a checkbox and
 * two text fields, and writes them back on command 255. The constructor seeds each control from
 * the current Settings values. onCommand 255 copies them back, saves, and returns via showPending,
 * while 254 returns without saving. Host and port fields are created for every type but are only
 * added to the form for types other than three AlertForm constants. For those types the fields are
 * emptied, so saving stores an empty host and port.
 */
import javax.microedition.lcdui.Display;

final class ConnectionSettingsScreen extends TextEditCanvas
{
	private ChoiceField  		protocolChoice;
	private ChoiceField	 		reconnectChoice;
	private InputTextField  	hostField;
	private InputTextField  	portField;
	private ChoiceField	 	 	pingTypeChoice;
	private ChoiceField	 	 	pingTimeoutChoice;
	private CheckBoxItem	 	compressionBox;

	public ConnectionSettingsScreen(Display display, String type)
	{
		super(display);
		setBlinkEnabled(true);

		setTitle(Strings.get(110));
		addSoftKeyCommand(255, 6, 1);
		addSoftKeyCommand(254, 4, 2);

		// connection type field
		protocolChoice = new ChoiceField(this, Strings.get(129));
		protocolChoice.addItem("TCP socket", ImageCache.getImage(32));
		protocolChoice.addItem("SSL socket", ImageCache.getImage(32));
		protocolChoice.addItem("HTTP binding", ImageCache.getImage(32));
		// An empty stored type falls back to the first listed option.
		protocolChoice.setValue(Settings.connectionType.length() == 0 ? "TCP socket" : Settings.connectionType);
		addBodyItem(protocolChoice);

		// host address field
		hostField = new InputTextField(this, Strings.get(130), Settings.host);
		portField = new InputTextField(this, Strings.get(131), Settings.port, 5, 5);
		if (type.equals(AlertForm.GOOGLE) || type.equals(AlertForm.OPERATOR) || type.equals(AlertForm.REGISTER)) {
			hostField.setString("");
			portField.setString("");
		} else {
			addBodyItem(hostField);
			addBodyItem(portField);
		}
		
		reconnectChoice = new ChoiceField(this, Strings.get(132));
		reconnectChoice.addItem(Strings.get(133), ImageCache.getImage(32));
		reconnectChoice.addItem(Strings.get(134), ImageCache.getImage(32));
		reconnectChoice.addItem(Strings.get(135), ImageCache.getImage(32));
		// The middle label is used if the stored keyword matches none of the three known keys.
		String reconnectLabel = Strings.get(134);
		if (Settings.autoReconnect.equals("never")) {
			reconnectLabel = Strings.get(133);
		} else if (Settings.autoReconnect.equals("default")) {
			reconnectLabel = Strings.get(134);
		} else if (Settings.autoReconnect.equals("always")) {
			reconnectLabel = Strings.get(135);
		}
		reconnectChoice.setValue(reconnectLabel);
		addBodyItem(reconnectChoice);

		
		// compression
		compressionBox = new CheckBoxItem(this, Strings.get(385), Settings.compression);
		addBodyItem(compressionBox);

		// heartbeat type
		pingTypeChoice = new ChoiceField(this, Strings.get(379));
		// The first argument is a numeric string matched against Settings.pingType through
		// setSelectedLabel, and is parsed back as an int on save.
		pingTypeChoice.addItem("2", "1 byte", ImageCache.getImage(32));
		pingTypeChoice.addItem("1", "<iq/>", ImageCache.getImage(32));
		pingTypeChoice.setSelectedLabel(Settings.pingType + "");
		addBodyItem(pingTypeChoice);
		
		// heartbeat interval
		pingTimeoutChoice = new ChoiceField(this, Strings.get(380));
		// Values are milliseconds matching the shown text, e.g. 300000 ms = 300 s = 5 min.
		pingTimeoutChoice.addItem("20000", "20 sec.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("40000", "40 sec.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("60000", "60 sec.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("100000", "100 sec.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("200000", "200 sec.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("300000", "5 min.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("600000", "10 min.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("1200000", "20 min.", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("3600000", "1 hour", ImageCache.getImage(32));
		pingTimeoutChoice.addItem("7200000", "2 hour", ImageCache.getImage(32));
		pingTimeoutChoice.setSelectedLabel(Settings.pingTimeout + "");
		addBodyItem(pingTimeoutChoice);
		
	}

	public final void onCommand(int command)
	{
		if (command == 255)
		{
			//get connection type
			Settings.connectionType = protocolChoice.getText();

			// get host address
			Settings.host = hostField.getString().trim();
			
			// get port
			Settings.port = portField.getString().trim();

			// The displayed label is mapped back to its stored keyword by comparing it with the
			// same Strings entries used to build the list. A label matching none of them leaves
			// autoReconnect unchanged.
			String value = reconnectChoice.getText();
			if (value.equals(Strings.get(133))) {
				Settings.autoReconnect  = "never";
			} else if (value.equals(Strings.get(134))) {
				Settings.autoReconnect  = "default";
			} else if (value.equals(Strings.get(135))) {
				Settings.autoReconnect  = "always";
			}
			
			// A value that fails to parse is ignored and the previous setting is kept.
			try {
				Settings.pingType = Integer.parseInt(pingTypeChoice.getSelectedLabel());
			} catch (Throwable fe) {}
			
			try {
				Settings.pingTimeout = Integer.parseInt(pingTimeoutChoice.getSelectedLabel());
			} catch (Throwable fe) {}  		

			// The save below runs only after every field has been copied into Settings.
			Settings.compression = compressionBox.isChecked();

			// store settings
			Settings.save();

			showPending();
		}
		else if (command == 254)
		{
			// Cancel discards the edits, because Settings was never touched.
			showPending();
		}
		else super.onCommand(command);
	}
}
