/*
 * Lets the user add an account by picking an account type, entering a phone number or user ID, a
 * status message and, optionally, a group. The type list fires command 251, which swaps the single
 * input field under the list and sets the hint text and the confirm soft key. The phone field
 * fires 252, which refreshes a country hint as the number is typed. Commands 254 and 255 validate
 * the entry for the selected type and pass resultCommand to the callback only when it passes. The
 * caller then reads the result through the getters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

final class AccountEditScreen extends TextEditCanvas {
    private CommandListener2 callback;
    private ChoiceField typeList;
    private InputTextField phoneField;
    /**
     * Shared by every type except "Phone number" and retitled for each one. Command 251 keeps it
     * and phoneField out of the body at the same time, so only one of them fills slot 1.
     */
    private InputTextField accountField;
    private InputTextField statusField;
    private ChoiceField groupList;
    private TextBlock hintLabel;
    /**
     * Command code passed to the callback once validation succeeds. The screen itself never acts
     * on this code.
     */
    private int resultCommand;

    public AccountEditScreen(Display display, CommandListener2 callback, int resultCommand, Vector groups) {
        super(display);
        setBlinkEnabled(true);
        this.callback = callback;
        this.resultCommand = resultCommand;
        setTitle(Strings.get(11));
        addSoftKeyCommand(253, 4, 2);

        typeList = new ChoiceField(this, Strings.get(12));
        typeList.addItem("Phone number", ImageCache.getImage(32));
        typeList.addItem("Google Talk/Jabber", ImageCache.getImage(32));
        // The AIM and ICQ entries appear only when the matching username setting is non-empty, so
        // list positions vary. All the code therefore compares types by label, not by index.
        if(Settings.aimUsername.length() > 0)
            typeList.addItem("AOL Instant Messenger", ImageCache.getImage(32));
        if(Settings.icqUsername.length() > 0)
            typeList.addItem("ICQ", ImageCache.getImage(32));
        typeList.addItem("MSN/Live Messenger", ImageCache.getImage(32));
        typeList.addItem("Yahoo! Messenger", ImageCache.getImage(32));
        typeList.addItem("Gizmo Project", ImageCache.getImage(32));
        typeList.addItem("SIP phone", ImageCache.getImage(32));
        // Makes the type list fire command 251 on event 12, which rebuilds the input field for the
        // newly chosen type.
        typeList.setValue(12, 251);
        typeList.setSelectedLabel("Phone number");
        addBodyItem(typeList);

        // Created but not added here. Command 251 inserts it at body slot 1 whenever a non-phone
        // type is chosen.
        accountField = new InputTextField(this, "", "");
        phoneField = new InputTextField(this, Strings.get(13), "", 3, 100);
        // Event 12 on the phone field fires 252, which rewrites the country hint under the number.
        phoneField.setValue(12, 252);
        addBodyItem(phoneField);

        statusField = new InputTextField(this, Strings.get(14), "", 0, 200);
        addBodyItem(statusField);

        groupList = new ChoiceField(this, Strings.get(249));
        groupList.setSelectedLabel("");
        // Without a group vector the list is built but never shown, and getGroup then reads only
        // its initial empty selection.
        if(groups != null) {
            for(int i = 0; i < groups.size(); i++) {
                String name = (String)groups.elementAt(i);
                // Empty group names are skipped so they cannot collide with the blank initial
                // selection.
                if(name.length() < 1)
                    continue;
                groupList.addItem(name, ImageCache.getImage(32));
            }
            // Two fixed entries always follow the named groups: an explicit no-group choice and a
            // "..." entry.
            groupList.addItem("NOGROUP", Strings.get(250), ImageCache.getImage(32));
            groupList.addItem("...", Strings.get(248), ImageCache.getImage(32));
            addBodyItem(groupList);
        }

        hintLabel = new TextBlock(this, "", getSmallFont());
        addBodyItem(hintLabel);

        // Relies on phoneField sitting at body slot 1 at this point. Command 251 removes that slot
        // and inserts the field for the default "Phone number" type, along with its hint text and
        // soft key.
        onCommand(251);
        // Runs after the 251 call because that call moves focus to slot 1, and the screen should
        // open on the type list.
        setBodyIndex(0);
    }

    public final void onCommand(int code) {
        // Every branch either calls the callback or paints a red hint on the field and stays on
        // this screen. Nothing is submitted partly.
        if(code == 255 || code == 254) {
            if(getAccountType().equals("Phone number")) {
                if(phoneField.getString().length() == 0) {
                    phoneField.setHint(Strings.get(15));
                    phoneField.setHintStyle(0xFF0000);
                } else {
                    String number = AppUtils.extractDigits(phoneField.getString());
                    // A number is accepted only if the area-code table recognises a prefix in its
                    // digits. An empty prefix means the number is rejected.
                    String countryCode = AreaCodeTable.findPrefix(number);
                    if(countryCode.length() > 0)
                        callback.onCommand(resultCommand);
                    else {
                        phoneField.setHint(Strings.get(16));
                        phoneField.setHintStyle(0xFF0000);
                    }
                }
            } else if(getAccountType().equals("AOL Instant Messenger")) {
                if(accountField.getString().length() > 0)
                    callback.onCommand(resultCommand);
                else {
                    accountField.setHintStyle(0xFF0000);
                    accountField.setHint(Strings.get(17));
                }
            } else if(getAccountType().equals("ICQ")) {
                if(accountField.getString().length() > 0)
                    callback.onCommand(resultCommand);
                else {
                    accountField.setHintStyle(0xFF0000);
                    accountField.setHint(Strings.get(18));
                }
            } else if(getAccountType().equals("MSN/Live Messenger")) {
                if(accountField.getString().length() > 0) {
                    // An MSN ID must also be in e-mail form. An empty ID and a malformed ID get
                    // different messages.
                    if(AppUtils.isValidEmail(accountField.getString()))
                        callback.onCommand(resultCommand);
                    else {
                        accountField.setHintStyle(0xFF0000);
                        accountField.setHint(Strings.get(19));
                    }
                } else {
                    accountField.setHintStyle(0xFF0000);
                    accountField.setHint(Strings.get(20));
                }
            } else if(getAccountType().equals("Yahoo! Messenger")) {
                if(accountField.getString().length() > 0)
                    callback.onCommand(resultCommand);
                else {
                    accountField.setHintStyle(0xFF0000);
                    accountField.setHint(Strings.get(21));
                }
            } else if(getAccountType().equals("Gizmo Project")) {
                if(accountField.getString().length() > 0)
                    callback.onCommand(resultCommand);
                else {
                    accountField.setHintStyle(0xFF0000);
                    accountField.setHint(Strings.get(22));
                }
            } else if(AppUtils.isValidEmail(accountField.getString())) {
                callback.onCommand(resultCommand);
            } else if(AppUtils.isValidEmail(accountField.getString() + "@gmail.com") && getAccountType().equals("Google Talk/Jabber")) {
                accountField.setString(accountField.getString() + "@gmail.com");
                callback.onCommand(resultCommand);
            } else {
                accountField.setHintStyle(0xFF0000);
                // Chooses the error text by type and by whether the field is empty. Each of the
                // four combinations has its own message.
                if(getAccountType().equals("Google Talk/Jabber") && accountField.getString().length() == 0)
                    accountField.setHint(Strings.get(23));
                else if(getAccountType().equals("SIP phone") && accountField.getString().length() == 0)
                    accountField.setHint(Strings.get(24));
                else if(getAccountType().equals("Google Talk/Jabber") && accountField.getString().length() > 0)
                    accountField.setHint(Strings.get(25));
                else if(getAccountType().equals("SIP phone") && accountField.getString().length() > 0)
                    accountField.setHint(Strings.get(26));
            }
        } else if(code == 253) {
            showPending();
        } else if(code == 252) {
            phoneField.setHint("");
            if(phoneField.getString().length() > 0) {
                // Works on digits only. If findPrefix returns "44", the hint becomes
                // Strings.get(27) + " (+44) " + the country name, drawn in black. No prefix gives
                // the red "unknown" hint instead.
                String prefix, number = AppUtils.extractDigits(phoneField.getString());
                if((prefix = AreaCodeTable.findPrefix(number)).length() > 0) {
                    String country = AreaCodeTable.getCountryName(prefix);
                    phoneField.setHint(Strings.get(27) + " (+" + prefix + ") " + country);
                    phoneField.setHintStyle(0x000000);
                } else {
                    phoneField.setHint(Strings.get(16));
                    phoneField.setHintStyle(0xFF0000);
                }
            }
        } else if(code == 251) {
            // swap the input field below the type list for the selected account type
            removeBodyItem(1);
            // Clears both hints so an error left from the previous type does not carry over to the
            // new field.
            accountField.setHint("");
            phoneField.setHint("");
            if(getAccountType().equals("Phone number")) {
                insertBodyItem(1, phoneField);
                hintLabel.setText(Strings.get(28));
                // The phone field keeps its text across type changes, so its country hint is
                // recomputed on return.
                if(phoneField.getString().length() > 0)
                    onCommand(252);
                // Most types use confirm command 254 at soft-key position 6. Google Talk instead
                // uses 255 at position 10, and onCommand validates both codes the same way.
                addSoftKeyCommand(254, 6, 1);
            } else if(getAccountType().equals("Google Talk/Jabber")) {
                accountField.setTitle(Strings.get(29));
                insertBodyItem(1, accountField);
                hintLabel.setText(Strings.get(30));
                addSoftKeyCommand(255, 10, 1);
            } else if(getAccountType().equals("AOL Instant Messenger")) {
                accountField.setTitle(Strings.get(31));
                insertBodyItem(1, accountField);
                hintLabel.setText(Strings.get(32));
                addSoftKeyCommand(254, 6, 1);
            } else if(getAccountType().equals("ICQ")) {
                accountField.setTitle(Strings.get(33));
                insertBodyItem(1, accountField);
                hintLabel.setText(Strings.get(34));
                addSoftKeyCommand(254, 6, 1);
            } else if(getAccountType().equals("MSN/Live Messenger")) {
                accountField.setTitle(Strings.get(35));
                insertBodyItem(1, accountField);
                hintLabel.setText(Strings.get(36));
                addSoftKeyCommand(254, 6, 1);
            } else if(getAccountType().equals("Yahoo! Messenger")) {
                accountField.setTitle(Strings.get(37));
                insertBodyItem(1, accountField);
                hintLabel.setText(Strings.get(38));
                addSoftKeyCommand(254, 6, 1);
            } else if(getAccountType().equals("Gizmo Project")) {
                accountField.setTitle(Strings.get(39));
                insertBodyItem(1, accountField);
                hintLabel.setText(Strings.get(40));
                addSoftKeyCommand(254, 6, 1);
            } else if(getAccountType().equals("SIP phone")) {
                accountField.setTitle(Strings.get(41));
                insertBodyItem(1, accountField);
                hintLabel.setText(Strings.get(42));
                addSoftKeyCommand(254, 6, 1);
            }
            // Moves focus to the field that was just inserted so the user can type straight away.
            setBodyIndex(1);
        } else {
            super.onCommand(code);
        }
    }

    public final String getAccountType() {
        // Returns the label text, which is the string that every branch in onCommand compares
        // against.
        return typeList.getText();
    }

    public final String getUserId() {
        return accountField.getString();
    }

    public final String getPhoneNumber() {
        // Strips non-digits, so the caller gets only the digits of whatever was typed.
        return AppUtils.extractDigits(phoneField.getString());
    }

    public final String getStatusMessage() {
        return statusField.getString();
    }

    public final String getGroup() {
        // Trimmed, so padding around a group label does not reach the caller.
        return groupList.getText().trim();
    }
}
