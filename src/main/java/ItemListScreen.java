/*
 * A list screen that keeps a Vector of ListItem models parallel to its body controls, so index i
 * in items describes body control i. insertItem builds a CheckBoxItem for checkable models and a
 * plain ListItem2 otherwise, and inserts the control and the model at the same index.
 * removeBodyItem and clearBody keep the two lists in step. Selecting an entry either notifies the
 * listener with listenerId or, for entries titled "..." or ">...", opens a shared text dialog.
 * Dialog commands 223 and 221 insert a new item at the current position, and 222 closes the
 * dialog.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class ItemListScreen extends TextEditCanvas
{
	/**
	 * Static, so one dialog is shared by all instances. It is set when a dialog opens and cleared
	 * on each of 221, 222 and 223.
	 */
	protected static CommandTextBox      dialog;
	protected CommandListener2  listener;
	protected int  listenerId;
	protected Vector     items = new Vector();

	public ItemListScreen(Display display) {
		this(display, null, 0);
	}

	public ItemListScreen(Display display, CommandListener2 listener, int listenerId)
	{
		super(display);
		setListener(listener, listenerId);

		addSoftKeyCommand(225, 5, 1);
		addSoftKeyCommand(224, 1, 2);

	}

	public final void setListener(CommandListener2 listener, int listenerId) {
		this.listener = listener;
		this.listenerId = listenerId;

		// Tags every existing control with listenerId under keys 1, 4 and 5. When listenerId is 0,
		// nothing is tagged and any earlier values stay.
		for (int i = getBodyItemCount() - 1; i >= 0; i--)
		{
			final ListItem2 item = (ListItem2)getBodyItem(i);
			if (listenerId != 0)
				item.setValue(1, listenerId);
			if (listenerId != 0)
				item.setValue(4, listenerId);
			if (listenerId != 0)
				item.setValue(5, listenerId);
		}

	}


	public final void setNextDisplayable(Displayable display) {
		// fix for long titles
		if (getTitleFont().stringWidth(header.getText()) > getWidth())
			header.setAlignment(0);
		super.setNextDisplayable(display);
	}

	public void onCommand(int command)
	{
		if (command == 224) {
			showPending();
		} else if (command == 225 || command == listenerId) {

			// default SELECT command: fires listener
			int index = getBodyIndex();
			if (index >= 0)
			{
				String title = getSelectedTitle();
				String text  = getSelectedText();
				// The model's text field marks special entries. Their label, with " ..." removed,
				// becomes the dialog prompt; for example, "Add item ..." becomes "Add item".
				if (title.equals("...")) {
					String labelText = AppUtils.replaceAll(text, " ...", "");
					dialog  = new CommandTextBox(this, getDisplay(), labelText, "");
					dialog.addMenuCommandById(223, 6, 4);
					dialog.addMenuCommandById(222, 4, 2);
					dialog.show(this);
				} else
				if (title.equals(">...")) {
					String labelText = AppUtils.replaceAll(text, " ...", "");
					dialog  = new CommandTextBox(this, getDisplay(), labelText, "");
					dialog.addMenuCommandById(221, 6, 4);
					dialog.addMenuCommandById(222, 4, 2);
					dialog.show(this);
				} else
				if (listener != null && listenerId != 0)
					listener.onCommand(listenerId);
			}
			return;
		}
		else if (command == 222) {
				dialog = null;
				getDisplay().setCurrent(this);
		}
		else if (command == 223) {
			// The new item goes in at the selected position, pushing the entry down; this screen
			// returns and the listener is notified.
			insertItem(getBodyIndex(), new ListItem(dialog.getString(), ImageCache.getImage(32)));
			dialog  = null;
			getDisplay().setCurrent(this);
			if (listener != null && listenerId != 0)
					listener.onCommand(listenerId);
			return;
		} else if (command == 221) {
			// Inserts only when no existing item has this title, so duplicates are skipped. The
			// entered string becomes both label and text. Unlike 223, the listener is not
			// notified.
			int pos = indexOfTitle(dialog.getString());
			if (pos == -1)
				insertItem(getBodyIndex(), new ListItem(dialog.getString(), dialog.getString(), true));
			dialog  = null;
			getDisplay().setCurrent(this);
		} else super.onCommand(command);
	}

	public final void addItem(ListItem item) {
		// Appends by inserting at the current body count.
		insertItem(body.getItemCount2(), item);
	}

	public final void insertItem(int index, ListItem item)
	{
		SelectableItem  control = null;

		// determine control
		if (item.checkable) {
			CheckBoxItem checkBox = new CheckBoxItem(this, item.label, item.checked);
			control = checkBox;
		} else
		{
			// in this case we use label for control text too
			ListItem2 li = new ListItem2(this, new TextLayout(item.label, this.font, 0, 0), item.image, true);
			if (listenerId != 0)
				li.setValue(1, listenerId);
			if (listenerId != 0)
				li.setValue(4, listenerId);
			if (listenerId != 0)
				li.setValue(5, listenerId);
			control = li;
		}

		// The control and the model go in at the same index, which keeps the parallel lists
		// aligned.
		insertBodyItem(index, control);
		items.insertElementAt(item, index);
	}

	public final void removeBodyItem(int index)
	{
		// The bounds check guards only the model list. The body removal is still passed on for any
		// index.
		if (index >= 0 && index < items.size())
			items.removeElementAt(index);
		super.removeBodyItem(index);
	}

	public final void  clearBody()
	{
		items.removeAllElements();
		super.clearBody();
	}

	public final Vector getItems()
	{
		// Copies each checkbox's current state back into its model before returning the live
		// Vector, so callers see up-to-date checked flags.
		for (int i = body.getItemCount2()-1; i >= 0; i--)
		{
			final ListItem item;
			SelectableItem it = body.getItem(i);
			if (it instanceof CheckBoxItem)
			{
				CheckBoxItem checkBox = (CheckBoxItem)it;
				item = (ListItem)items.elementAt(i);
				item.checked = checkBox.isChecked();
			}
		}
		return items;
	}

	public final String getSelectedText()
	{
		int pos = getBodyIndex();
		if (pos >= 0 && pos < items.size()) {
			ListItem item = (ListItem)items.elementAt(pos);
			// Returns the model's label. getSelectedTitle returns its text instead, so the two
			// getters read different fields.
			return item == null ? "" : item.label;
		}
		return "";
	}

	public final String getSelectedTitle()
	{
		int pos = getBodyIndex();
		if (pos >= 0 && pos < items.size()) {
			final ListItem li = (ListItem)items.elementAt(pos);
			return li == null ? "" : li.text;
		}
		return "";
	}

	/**
	 * Linear search by label that returns the first match, or -1 if there is none.
	 */
	public final int indexOfText(String text) {
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem)items.elementAt(i);
			if (item != null && item.label.equals(text))
				return i;
		}
		return -1;
	}

	/**
	 * Linear search by text (the title) that returns the first match, or -1 if there is none.
	 */
	public final int indexOfTitle(String title) {
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem)items.elementAt(i);
			if (item != null && item.text.equals(title))
				return i;
		}
		return -1;
	}

}
