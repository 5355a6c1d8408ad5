import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The account screen: account type, user name and password, saved to Settings. From the settings
 * menu it returns to the menu; otherwise a saved account starts the session.
 */
final class AlertForm extends TextEditCanvas {
  // account types; XmppEngine.open picks the server by them
  public static final String GOOGLE = "Google Talk";
  public static final String OPERATOR = "IM service";
  public static final String REGISTER = "Register new IM service account";
  public static final String GIZMO = "Gizmo Project";
  public static final String JABBER = "Jabber";

  private ChoiceField typeChoice;
  private InputTextField nameField;
  private InputTextField passwordField;
  private boolean fromSettings;

  public AlertForm(Display d, String lastMessage, boolean fromSettings) {
    super(d);
    setBlinkEnabled(true);
    this.fromSettings = fromSettings;
    setTitle(Strings.get(344));

    // lastMessage is shown in red above the fields.
    TextBlock messageBox = new TextBlock(this, lastMessage, getSmallFont(), 1);
    messageBox.setTextColor(0xff0000);
    addBodyItem(messageBox);

    addSoftKeyCommand(255, 6, 1);
    addSoftKeyCommand(254, 4, 2);

    typeChoice = new ChoiceField(this, Strings.get(416));
    typeChoice.addItem(JABBER, ImageCache.getImage(32));
    typeChoice.addItem(GOOGLE, ImageCache.getImage(32));
    typeChoice.addItem(OPERATOR, ImageCache.getImage(32));
    typeChoice.addItem(REGISTER, ImageCache.getImage(32));
    typeChoice.addItem(GIZMO, ImageCache.getImage(32));
    typeChoice.setValue(Settings.account.length() == 0 ? JABBER : Settings.account);
    addBodyItem(typeChoice);

    nameField = new InputTextField(this, Strings.get(128), Settings.username);
    passwordField = new InputTextField(this, Strings.get(114), Settings.password, TextField.PASSWORD, 100);
    addBodyItem(nameField);
    addBodyItem(passwordField);

    setBodyIndex(1);
  }

  public final void onCommand(int command) {
    if (command == 255) {
      // An empty name stops the save and turns the field's hint red.
      if (nameField.getString().trim().length() == 0) {
        nameField.setHint(Strings.get(118));
        nameField.setHintStyle(0xff0000);
        refresh();
        return;
      }
      if (!Settings.account.equals(typeChoice.getText()) || !Settings.username.equals(nameField.getString().trim())) {
        // a token belongs to the account it was issued for
        Settings.cookie = "";
      }
      Settings.account = typeChoice.getText();
      Settings.username = nameField.getString().trim();
      Settings.password = passwordField.getString();
      Settings.save();
      if (fromSettings) {
        showPending();
      } else {
        Talk.showMainForm();
      }
    } else if (command == 254) {
      // without a screen to return to, cancel leaves the program
      if (nextDisplayable != null) {
        showPending();
      } else {
        Talk.instance.notifyDestroyed();
      }
    } else {
      super.onCommand(command);
    }
  }

  public final void onBackPressed() {
  }
}
