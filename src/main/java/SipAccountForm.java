/*
 * Edits SIP account settings in local copies taken from a Row, with a provider choice that decides
 * which fields appear. A static provider list is read from a resource by the first form built and
 * then shared by every instance. Command 252 opens a provider picker, and 251 takes the picker's
 * selection and triggers 253, which saves the fields and rebuilds the body. Command 254 validates
 * the copies, writes them back to the Row and passes returnScreen to the listener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Edits a copy of the Row's SIP settings. The Row changes only on command 254, and only after the
 * login and domain checks pass.
 */
final class SipAccountForm extends TextEditCanvas
{

  public SipAccountForm(Display display, Row item, CommandListener2 listener,
      int returnTab)
  {
    super(display);
    setBlinkEnabled(true);
    setTitle(Strings.get(391));
    account = item;
    navigator = listener;
    returnScreen = returnTab;
    addSoftKeyCommand(255, 1, 2);
    addSoftKeyCommand(254, 6, 1);
    // The list is static, so it is filled only when still null; later forms reuse it, including
    // the entry appended at the end.
    if (sipProviders == null)
    {
      sipProviders = new Vector();
      try
      {
        // Each line of the resource: name;host;domain
        ResourceLineReader.open("/sip.txt");
        String line = null;
        do
        {
          if (!((line = ResourceLineReader.readLine()) != null))
          {
            break;
          }
          Vector elements = AppUtils.splitString(line, ";");
          // Lines with fewer than three fields are skipped, and fields past the third are ignored.
          if (elements.size() >= 3)
          {
            SipProvider provider = new SipProvider();
            provider.name = (String)elements.elementAt(0);
            provider.host = (String)elements.elementAt(1);
            provider.domain = (String)elements.elementAt(2);
            sipProviders.addElement(provider);
          }
        }
        while (true);
        ResourceLineReader.close();
      }
      catch (Throwable error)
      {
        AppUtils.logError(error, "SipProvidersEditForm::init");
      }
      // This entry is appended even when reading throws, after whatever entries were already read,
      // so the list is never empty and its last entry has an empty host and domain.
      SipProvider baseProvider = new SipProvider();
      baseProvider.name = Strings.get(415);
      baseProvider.host = "";
      baseProvider.domain = "";
      sipProviders.addElement(baseProvider);
    }
    login = account.login;
    password = account.password;
    domain = account.domain;
    port = account.port;
    transport = account.transport;
    enabled = account.enabled;
    outbound = account.outbound;
    // The name comes from the first entry whose domain equals the account's domain, falling back
    // to Strings.get(415); an empty domain matches the appended entry unless an earlier line also
    // has an empty domain.
    providerName = Strings.get(415);
    int index = 0;
    while (index < sipProviders.size())
    {
      SipProvider listedProvider = (SipProvider)sipProviders
          .elementAt(index);
      if (domain.equals(listedProvider.domain))
      {
        providerName = listedProvider.name;
        break;
      }
      index++;
    }
    buildForm();
  }
  private static Vector sipProviders;
  private Row account;
  private String login;
  private String password;
  private String domain;
  private int port;
  private String transport;
  private boolean enabled;
  private boolean outbound;
  private String providerName;
  private InputTextField loginField;
  private InputTextField domainField;
  private InputTextField passwordField;
  private InputTextField portField;
  private InputTextField transportField;
  private CheckBoxItem enabledToggle;
  private CheckBoxItem outboundToggle;
  private TextBlock summaryLabel;
  private ContactListForm providerPicker;
  private CommandListener2 navigator;
  private int returnScreen;
  private ChoiceField providerChoice;

  public final void setNextDisplayable(Displayable target)
  {
    super.setNextDisplayable(target);
    // domain is the edited copy, so this check follows state saved by saveFields, not the Row.
    if (domain.length() == 0) providerChoice.onKey(8);
  }

  private void saveFields()
  {
    login = loginField.getString();
    password = passwordField.getString();
    // Domain, port and transport are read even when their fields are not in the body; for a known
    // provider they hold the defaults written by buildForm.
    domain = domainField.getString();
    try
    {
      // A port that does not parse keeps the previous value, so typing "abc" over 5060 leaves
      // 5060.
      port = Integer.parseInt(portField.getString());
    }
    catch (Throwable error)
    {
    }
    transport = transportField.getString();
    enabled = enabledToggle.isChecked();
    outbound = outboundToggle.isChecked();
    providerName = providerChoice.getText();
  }

  private void buildForm()
  {
    providerChoice = new ChoiceField(this,
        Strings.get(408));
    // 253 and 252 are the ids onCommand handles to rebuild the form and to open the provider
    // picker.
    providerChoice.setValue(12, 253);
    providerChoice.setValue(providerName);
    providerChoice.setValue(1, 252);
    addBodyItem(providerChoice);
    loginField = new InputTextField(this,
        Strings.get(128), login);
    addBodyItem(loginField);
    passwordField = new InputTextField(this,
        Strings.get(114), password, 65536,
        500);
    addBodyItem(passwordField);
    domainField = new InputTextField(this,
        Strings.get(392), domain);
    portField = new InputTextField(this,
        Strings.get(393), "" + port);
    transportField = new InputTextField(this,
        Strings.get(394), transport);
    outboundToggle = new CheckBoxItem(this,
        Strings.get(396), outbound);
    // A known provider fills in its domain and default connection settings
    int index = 0;
    while (index < sipProviders.size())
    {
      SipProvider listedProvider = (SipProvider)sipProviders
          .elementAt(index);
      // Entries with an empty domain, including the appended one, never match, so choosing it
      // keeps the typed domain, port and transport.
      if (listedProvider.domain.length() > 0)
      {
        if (providerChoice.getText().equals(
            listedProvider.name))
        {
          // These overwrite whatever was typed; with the fields hidden, saveFields later reads
          // these defaults.
          domainField.setString(listedProvider.domain);
          portField.setString("5060");
          transportField.setString("+");
          outboundToggle.setChecked(true);
          break;
        }
      }
      index++;
    }
    // Only the Strings.get(415) entry shows the domain, port, transport and outbound fields,
    // giving nine body items against five for a known provider.
    if (providerChoice.getText().equals(
        Strings.get(415)))
    {
      addBodyItem(domainField);
      addBodyItem(portField);
      addBodyItem(transportField);
    }
    enabledToggle = new CheckBoxItem(this,
        Strings.get(395), enabled);
    addBodyItem(enabledToggle);
    if (providerChoice.getText().equals(
        Strings.get(415)))
    {
      addBodyItem(outboundToggle);
    }
    summaryLabel = new TextBlock(this, Strings.get(108)
        + ": " + account.label
        + (account.detail.length() > 0 ? " (" + account.detail
            + ")" : ""));
    addBodyItem(summaryLabel);
    setBodyIndex(0);
  }

  public final void onCommand(int commandId)
  {
    if (commandId == 255)
    {
      showPending();
      return;
    }
    if (commandId == 254)
    {
      saveFields();
      // Clearing both hints first removes a warning from an earlier attempt once that field is
      // filled.
      loginField.setHint("");
      domainField.setHint("");
      if (login.length() == 0)
      {
        // Red hint. Login is checked before domain, so only one warning shows at a time.
        loginField.setHintStyle(16711680);
        loginField.setHint(Strings.get(118));
        return;
      }
      if (domain.length() == 0)
      {
        domainField.setHintStyle(16711680);
        domainField.setHint(Strings.get(397));
        return;
      }
      // The Row is written only here, after both checks pass; the earlier returns leave it
      // unchanged.
      account.login = login;
      account.password = password;
      account.domain = domain;
      account.port = port;
      account.transport = transport;
      account.enabled = enabled;
      account.outbound = outbound;
      navigator.onCommand(returnScreen);
      return;
    }
    if (commandId == 253)
    {
      saveFields();
      // Body length changes with the provider, so focus is restored only if it is still in range:
      // index 7 with nine items is out of range among five, and focus stays at 0 from buildForm.
      int savedIndex = getBodyIndex();
      clearBody();
      buildForm();
      if (savedIndex >= 0
          && savedIndex < getBodyItemCount())
      {
        setBodyIndex(savedIndex);
      }
      return;
    }
    if (commandId == 252)
    {
      // Stays -1 when the choice text matches no entry, and the picker receives it as is.
      int currentIndex = -1;
      int index = 0;
      do
      {
        if (!(index < sipProviders.size()))
        {
          break;
        }
        SipProvider listedProvider = (SipProvider)sipProviders
            .elementAt(index);
        if (providerChoice.getText().equals(
            listedProvider.name))
        {
          currentIndex = index;
          break;
        }
        index++;
      }
      while (true);
      // The picker is given 251 for a selection and 250 for cancel, both sent back to this form.
      providerPicker = new ContactListForm(getDisplay(),
          sipProviders, currentIndex, this, 251, 250);
      providerPicker.setNextDisplayable((Displayable)this);
      return;
    }
    if (commandId == 251)
    {
      int selectedIndex = providerPicker.getBodyIndex();
      // A negative index does nothing, so the choice stays unchanged and this form does not
      // resume.
      if (selectedIndex >= 0)
      {
        SipProvider selectedProvider = (SipProvider)sipProviders
            .elementAt(selectedIndex);
        providerChoice.setValue(selectedProvider.name);
        resumeDisplay();
        // Rebuilding after setting the choice applies the chosen provider's defaults and field
        // visibility.
        onCommand(253);
      }
      return;
    }
    if (commandId == 250)
    {
      resumeDisplay();
      return;
    }
    super.onCommand(commandId);
  }

  public final Row getAccount()
  {
    // The same Row passed in, changed in place only by a successful command 254.
    return account;
  }
}
