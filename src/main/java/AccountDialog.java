/*
 * Shows a login form for one of four protocol names, prefilled from the matching Settings username
 * and password fields, and writes edits back to Settings. The constructor picks the stored pair by
 * comparing protocol with "MSN", "ICQ", "YAHOO" or "AIM". Any other name leaves both fields empty,
 * and saveCredentials then changes nothing but still calls Settings.save. The save path and the
 * clear path both end with saveCredentials and then listener.onCommand(requestCode), so the caller
 * is told the dialog finished but not which path ran.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

final class AccountDialog extends TextEditCanvas {
  private TextBlock titleBox;
  private InputTextField passwordField;
  private InputTextField nameField;
  private CommandListener2 listener;
  private int requestCode;
  private String protocol = "";

  public AccountDialog(Display d, CommandListener2 cmd, int requestCode, String protocol,
      String lastMessage) {
    super(d);
    setBlinkEnabled(true);
    listener = cmd;
    this.requestCode = requestCode;
    this.protocol = protocol;
    String title = protocol + " " + Strings.getString(137);
    String u = "";
    String p = "";
    String uHint = Strings.getString(128);
    String pHint = Strings.getString(114);

    if (protocol.equals("MSN")) {
      u = Settings.msnUsername;
      p = Settings.msnPassword;
    } else if (protocol.equals("ICQ")) {
      u = Settings.icqUsername;
      p = Settings.icqPassword;
      uHint = Strings.getString(138);
    } else if (protocol.equals("YAHOO")) {
      u = Settings.yahooUsername;
      p = Settings.yahooPassword;
    } else if (protocol.equals("AIM")) {
      u = Settings.aimUsername;
      p = Settings.aimPassword;
    }
    setTitle(title);

    // The lastMessage text is shown in red above the two input fields.
    titleBox = new TextBlock(this, lastMessage, getSmallFont(), 1);
    titleBox.setTextColor(0xff0000);
    addBodyItem(titleBox);

    addSoftKeyCommand(255, 43, 1);
    addSoftKeyCommand(252, 4, 2);
    optionsMenu.addItemById(254, 2);

    optionsMenu.addItemById(253, 136);

    nameField = new InputTextField(this, uHint, u);
    passwordField = new InputTextField(this, pHint, p, TextField.PASSWORD, 100);

    addBodyItem(nameField);
    addBodyItem(passwordField);

    // Focus starts on item 0, the red message block, rather than on the name field.
    setBodyIndex(0);
  }

  public final void onCommand(int command) {
    // Command 254 saves only when both fields are non-empty. The name is checked before the
    // password, and the first empty one gets a red hint while the dialog stays open.
    if (command == 254) {
      if (nameField.getString().length() == 0) {
        nameField.setHint(Strings.getString(118));
        nameField.setHintStyle(0xff0000);
        return;
      }
      if (passwordField.getString().length() == 0) {
        passwordField.setHint(Strings.getString(122));
        passwordField.setHintStyle(0xff0000);
        return;
      }

      saveCredentials();
      listener.onCommand(requestCode);
      return;
    } else if (command == 252) {
      showPending();
      return;
    } else if (command == 255) {
      openMenu(true, 0);
      return;
    } else if (command == 253) {
      nameField.setString("");
      passwordField.setString("");
      saveCredentials();
      listener.onCommand(requestCode);
      return;
    }

    // Codes not handled here go to TextEditCanvas.
    super.onCommand(command);
  }

  private void saveCredentials() {
    String u = nameField.getString();
    String p = passwordField.getString();

    if (protocol.equals("MSN")) {
      if (u.length() > 0) {
        Settings.msnUsername.length();
      }
      Settings.msnUsername = u;
      Settings.msnPassword = p;
    } else if (protocol.equals("ICQ")) {
      Settings.icqUsername = u;
      Settings.icqPassword = p;
    } else if (protocol.equals("YAHOO")) {
      if (u.length() > 0) {
        Settings.yahooUsername.length();
      }
      Settings.yahooUsername = u;
      Settings.yahooPassword = p;
    } else if (protocol.equals("AIM")) {
      Settings.aimUsername = u;
      Settings.aimPassword = p;
    }

    Settings.save();
  }
}
