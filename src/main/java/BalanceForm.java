/*
 * Shows a read-only balance screen in which four text blocks from Strings alternate with the
 * balance in USD, a fixed service host and the caller's message. Focus starts on the first block.
 * Command 255 calls showPending, the back id goes to the listener, and the base class gets any
 * other id.
 */
import javax.microedition.lcdui.Display;

final class BalanceForm extends TextEditCanvas
{

  public BalanceForm(Display display, CommandListener2 listener,
      int command1, String balance, String message)
  {
    super(display);
    // Sets a static flag on AccountEditForm, so the change outlives this form.
    AccountEditForm.balanceMode = true;
    navigator = listener;
    backCommandId = command1;
    setTitle("Balance");
    addSoftKeyCommand(255, 1, 2);
    addSoftKeyCommand(backCommandId, 166, 1);
    addBodyItem(new TextBlock(this, Strings.get(51), 1, false));
    addBodyItem(new TextBlock(this, balance + " USD\n ", 1, false));
    addBodyItem(new TextBlock(this, Strings.get(52), 1, false));
    addBodyItem(new TextBlock(this, "pay.service.example", 1, false));
    addBodyItem(new TextBlock(this, Strings.get(53), 1, false));
    addBodyItem(new TextBlock(this, message + "\n ", 1, false));
    addBodyItem(new TextBlock(this, Strings.get(54), 1, false));
    setBodyIndex(0);
  }

  private CommandListener2 navigator;
  private int backCommandId;

  public final void onCommand(int commandId)
  {
    if (commandId == 255)
    {
      showPending();
      return;
    }
    if (commandId == backCommandId)
    {
      // With no listener, the back command is swallowed and never reaches the base class.
      if (navigator != null)
      {
        navigator.onCommand(commandId);
      }
      return;
    }
    super.onCommand(commandId);
  }
}
