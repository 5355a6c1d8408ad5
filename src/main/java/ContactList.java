import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * ContactList: contact selector.
 * Supports fast lookup/search mode.
 */
final class ContactList extends PopupList
{
	// item create flags
	private int itemFlags;
	
	// search mode enabled
	private boolean searchMode;
	
	// search field + background
	private InputTextField searchField;
	private int searchBarHeight;
	
	// hint label
	private TextBlock hintLabel;
	
	// list height including the search bar
	private int listHeight;


	/**
	 * Constructor
	 */
	public ContactList(FormHost ownerForm, int width, int height, int itemFlags)
	{
		// construct base-class
		super(ownerForm, width, height);

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		
		// set-props
		transparent = true;
		// listHeight always holds the full height including the search bar. The base list only
		// gets height minus the bar.
		listHeight = height;
		setFont(Talk.getFont(Settings.rosterFontSize));
		this.itemFlags = itemFlags;
		setBackgroundColor(0xFFFFFF);
		setTextColor(0);
		setSelectionColor(0xD6D9E5);
		setSelectedTextColor(0);
		cyclic = true;

		// contact icon view, not kept
		new ImageView(this, null);

		// hint label
		hintLabel = new TextBlock(this, "", Talk.getFont(Font.SIZE_SMALL), 1);
		hintLabel.setTextColor(0x999999);
	}
	
	public final void paint(Graphics g, boolean focused)
	{
		try
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);

			if (Settings.showBackground && ImageCache.getImage(55) != null)
			{
				g.drawImage(ImageCache.getImage(55), width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			
			super.paint(g, focused);

			if (searchMode)
			{
				// background
				g.setColor(getBackgroundColor());
				// The search bar is painted below the list area, from height to height +
				// searchBarHeight.
				g.fillRect(0, height, width, searchBarHeight);

				// borders
				g.setColor(borderColor);
				g.setStrokeStyle(0);
				g.drawLine(0, height, width - 1, height);
				
				// paint search field
				int currentTx = g.getTranslateX();
				int currentTy = g.getTranslateY();
				
				// The field is centred vertically in the bar, below the 1-pixel border line.
				g.translate(insetLeft, height + 1 + (searchBarHeight - searchField.getContentHeight()) / 2);
				searchField.paint(g, true);
				
				// restore tx/ty
				g.translate(currentTx - g.getTranslateX(), currentTy - g.getTranslateY());
			}
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "ContactList::paint");
		}
	}
	
	public final void onKey(int keyCode)
	{
		// In search mode keys go to the field, except these codes, which still drive the list. The
		// same set appears in onIdle and onKeyEvent and must stay in sync.
		if (searchMode && keyCode != 1 && keyCode != 6 && keyCode != 8 && keyCode != -13 && keyCode != -6 && keyCode != -7)
		{
			// pass-key to text-field
			searchField.onKey(keyCode);
			return;
		}
		super.onKey(keyCode);
	}

	public final void onIdle(int keyCode)
	{
		if (searchMode && keyCode != 1 && keyCode != 6 && keyCode != 8 && keyCode != -13 && keyCode != -6 && keyCode != -7)
		{
			// pass-key to text-field
			searchField.onIdle(keyCode);
			return;
		}
		super.onIdle(keyCode);
	}

	public final void onKeyEvent(int keyCode)
	{
		if (searchMode && keyCode != 1 && keyCode != 6 && keyCode != 8 && keyCode != -13 && keyCode != -6 && keyCode != -7)
		{
			// pass-key to text-field
			searchField.onKeyEvent(keyCode);
			return;
		}
		super.onKeyEvent(keyCode);
	}
	
	public final int findContact(String name)
	{
		try
		{
			int index;
			int count = items.size();
			
			for (index=0; index < count; index++)
			{
				GroupInfo c = getContact(index);
				
				// Substring match against the lowercased name, so name must already be lowercase.
				// Returns the first match.
				if (c != null && c.name.toLowerCase().indexOf(name) != -1)
					return index;
			}
			return -1;
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "ContactList::findContact");
			return -1;
		}
	}

	public final int getContactIndex(String name)
	{
		try
		{
			int count = items.size();
	
			for (int i=0; i < count; i++)
			{
				GroupInfo contact = getContact(i);
	
				// Exact, case-sensitive match on the JID. Rows that are not contacts are
				// skipped.
				if (contact != null && name.equals(contact.jid))
					return(i);
			}
			return -1;
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "ContactList::getContactIndex");
			return -1;
		}
	}
	
	public final int getContactIndex(GroupInfo contact)
	{
		return getContactIndex(contact.jid);
	}

	/**
	 * Rows that are not ContactItem2 give null. An out-of-range index throws.
	 */
	public final GroupInfo getContact(int nItem)
	{
		SelectableItem s = (SelectableItem) items.elementAt(nItem);
		if (s instanceof ContactItem2)
			return((ContactItem2) s).getContact();
		
		return null;
	}
	
	public final GroupInfo getSelectedContact()
	{
		int index = getSelectedIndex2();
		return index >= 0? getContact(index) : null;
	}

	public final GroupInfo getSelectedEntry()
	{
		int index = getSelectedIndex2();
		if (index >= 0)
		{
			SelectableItem item = (SelectableItem) items.elementAt(index);
			
			if (item instanceof ContactItem2)
				return ((ContactItem2) item).getContact();
			
			if (item instanceof PopupMessageItem)
				return ((PopupMessageItem) item).getContact();
		}
		return null;
	}
	
	// compares two status values. returns 0 if equal or sorting is disabled
	private static int compareStatus(int newStatus, int oldStatus)
	{
		// map similar states of arg#1
		if (newStatus == 4)
			newStatus = 1;

		if (newStatus == 5)
			newStatus = 3;
		
		// map similar states of arg#2
		if (oldStatus == 4)
			oldStatus = 1;

		if (oldStatus == 5)
			oldStatus = 3;
		
		// priorities disabled ?
		if (!Settings.sortStatus) return 0;
		
		// compare
		if (newStatus == oldStatus) return 0;
		if (newStatus == 0) return -1;
		if (oldStatus == 0) return 1;
		
		return (oldStatus - newStatus);
	}

	/**
	 * Checks if item1 (new-entry) should come before item2
	 */
	private int compareContacts(GroupInfo item1, GroupInfo item2)
	{
		// the group comes first
		int group = getGroupName(item1).compareTo(getGroupName(item2));
		if (group != 0) return group < 0 ? 1 : -1;

		int diff = compareStatus(item1.presence, item2.presence);
		
		// status is more important than nick
		if (diff > 0) return 1;
		if (diff == 0)
		{
			// same status. compare nick (in case-insensitive mode)
			return item1.name.toLowerCase().compareTo(item2.name.toLowerCase()) <= 0? 1 : -1;
		}
		return -1;
	}

	/**
	 * The group a contact is listed under: its network (Settings.showIMGroups) and its roster
	 * group (Settings.showGroups); "" when the list is not grouped
	 */
	private static String getGroupName(GroupInfo contact)
	{
		String group = contact.group.length() > 0 ? contact.group : Strings.get(250);
		String network = Settings.showIMGroups ? Talk.getProtocolName(contact.network) : "";
		if (!Settings.showGroups) return network;
		return network.length() > 0 ? network + ": " + group : group;
	}

	/**
	 * Puts a header row with the group's name above the first contact of each group. Expects the
	 * contacts sorted in and no headers yet.
	 */
	public final void addGroupHeaders()
	{
		if (!Settings.showGroups && !Settings.showIMGroups) return;
		String name = null;
		for (int i = 0; i < items.size(); i++)
		{
			GroupInfo contact = getContact(i);
			String group = contact == null ? null : getGroupName(contact);
			if (group != null && !group.equals(name))
			{
				name = group;
				insertItem(i++, new ListItem2(this, new TextLayout(name, getTitleFont(), 0), null, true));
			}
		}
	}

	/**
	 * Does binary search and finds the best spot to insert a new contact
	 */
	private int findInsertIndex(GroupInfo contact)
	{
		int count = items.size();
		if (count == 0) return 0;
    	
		int top = count;
		int bottom = 0;
		
		while (Math.abs(bottom - top) > 1)
		{
			int index = (top + bottom) / 2;
			GroupInfo xp = getContact(index);
    		
			if (xp != null && compareContacts(contact, xp) > 0)
				top = index;
			else
				bottom = index;
		}

		// check if found insert index is correct for the specified contact
		GroupInfo tp = getContact(bottom);
		if (tp != null && compareContacts(contact, tp) > 0)
			return bottom;
		
		return bottom + 1;
	}

	private void insertContact(int insertIndex, GroupInfo contact)
	{
		int index = getSelectedIndex2();
		ContactItem2 item = new ContactItem2(this, contact);
		item.setValue(1, itemFlags);
		item.setValue(4, itemFlags);
		item.setValue(5, itemFlags);
		insertItem(insertIndex, item);
		// Keeps the same row selected, since an insert at or above the selection shifts it down
		// one.
		if (insertIndex <= index && index >= 0)
		{
			selectItem(index + 1);
		}
	}
	
	/**
	 * Adds a contact in the list. Will be inserted
	 * at the correct spot, according to sorting
	 */
	public final void addContact(GroupInfo contact)
	{
		try
		{
			int index = findInsertIndex(contact);
			insertContact(index, contact);
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "ContactList::addContact");
		}
	}

	/**
	 * Removes the specified contact from the list
	 */
	public final void removeContact(GroupInfo contact)
	{
		try
		{
			int current = getSelectedIndex2();
			int index = getContactIndex(contact);
			
			if (index >= 0)
				removeItem(index);

			// A removal at or above the selection moves the selection up one.
			if (index >= 0 && index <= current && current > 0)
				selectItem(current - 1);
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "ContactList::removeContact");
		}
	}

	/**
	 * Relocates a contact to its new location in the list
	 */
	public final void updateContact(GroupInfo contact)
	{
		try
		{
			// The selection is tracked by contact, not index, because removal and reinsertion
			// shift indexes.
			GroupInfo selected = getSelectedContact();
			
			// try locating contact
			int oldIndex = getContactIndex(contact);
			if (oldIndex >= 0)
			{
				removeItem(oldIndex);
			}
			
			// add contact at new location
			int newIndex = findInsertIndex(contact);
			ContactItem2 item = new ContactItem2(this, contact);
			item.setValue(1, itemFlags);
			item.setValue(4, itemFlags);
			item.setValue(5, itemFlags);
			insertItem(newIndex, item);
			
			if (selected != null)
			{
				if ((newIndex = getContactIndex(selected)) >= 0)
					setSelectedIndex(newIndex, false);
			}
		}
		catch (Throwable e)
		{
			AppUtils.logError(e, "ContactList::updateContact");
		}
	}

	/**
	 * Override resize - adjust height if search field visible
	 */
	public final void resize(int width, int height)
	{
		// save list height
		listHeight = height;
		
		// resize search field
		if (searchField != null)
		{
			// getHeight2() still holds the old width; the field takes the new list's item width
			searchField.resize(width - insetLeft - insetRight - scrollbar.getWidth(), getWidth2());
			searchBarHeight = searchField.getContentHeight() + 1;
		}
		
		// While search is visible the list body shrinks by the bar height. listHeight keeps the
		// full value so leaving search restores it.
		super.resize(width, height - (searchMode? searchBarHeight : 0));
	}
	
	public final void setSearchMode(boolean search)
	{
		boolean wasInSearch = searchMode;
		
		if (searchField == null)
			createSearchField();
		
		this.searchMode = search;
		
        // Only a real mode change resizes, switches the input mode and refreshes. Leaving search
        // also clears the query.
        if (!wasInSearch && search)
        {
        	resize(width, listHeight);
        	searchField.fireAction(15);
        }
        else if (wasInSearch && !search)
        {
        	resize(width, listHeight);
        	searchField.setString("");
        	searchField.fireAction(16);
        }
        else return;
        
        refresh();
	}
	
	public final void pointerProcess2(int action, int x, int y)
	{
		// if search enabled pass touch to search text-field
        if (searchMode)
        {
        	// Touches below the list go to the search field alone, with y relative to the bar.
        	if (y > height)
        	{
        		// adjust y to match item
        		y -= height;
        		
        		if (action == 9)
        		{
            		searchField.onPress(x, y);
        		}
        		else if (action == 10)
        		{
            		searchField.onDrag(x, y);
        		}
        		else if (action == 11)
        		{
        			searchField.onRelease(x, y);
        		}
        		return;
        	}
        }
        
        // pass to list
		super.pointerProcess2(action, x, y);
	}
	
	public final InputTextField getSearchField()
	{
		if (searchField == null)
			createSearchField();
		return searchField;
	}
	
	private void createSearchField()
	{
		searchField = new InputTextField(getOwner(), "", "");
		searchField.setFocusBorderWidth(0);
		searchField.setHighlightColor(getBorderColor());
		searchField.updateKeyLabels(2);
		// Bar height is the field height plus 1 for the border line.
		searchBarHeight = searchField.getContentHeight() + 1;
	}

	public final void addGroup(String groupName, int action, GroupInfo group)
	{
		super.addPopupMessage(groupName, action, group, true);
	}
}
