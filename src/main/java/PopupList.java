/*
 * Keeps a short stack of numbered popup messages in a container. Each new message first drops
 * those two or more numbers behind the counter, then goes in at the selected position with a
 * 15-second expiry. The expiry comes back through onTimer as 0x1000000 plus the message number,
 * and removes that message along with every older one. All messages for one contact can also be
 * removed at once.
 */
import java.util.Timer;

class PopupList extends ContainerItem implements IndexListener {
    /**
     * Number of the latest message; the first message gets 1.
     */
    private int messageCounter = 0;
    private static Timer timer;

    public PopupList(FormHost host, int width, int height) {
        super(host, width, height);
    }

    public final void addPopupMessage(String text, int color, GroupInfo contact, boolean pendingSubscribe) {
        try {
            // With the counter at 5, this removes numbers up to 3, so after 6 is added only 4, 5
            // and 6 remain.
            removeOldPopupMessages(messageCounter - 2);
            int l = getSelectedIndex2();
            if (l < 0) {
                l = 0;
            }
            PopupMessageItem elem;
            elem = new PopupMessageItem(this, contact, text, ++messageCounter, pendingSubscribe);
            elem.setValue(1, color);
            elem.setValue(4, color);
            insertItem(l, elem);

            // expiry events carry the message number above 0x1000000
            // One Timer, made on the first message, runs every list's expiries.
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new DelayedTask(this, 0x1000000 + messageCounter), 15000L);
            if (l >= 0) {
                selectItem(l);
            }
            refresh();
        } catch (Throwable e) {
            AppUtils.logError(e, "PopupList::addPopupMessage");
        }
    }

    public final void removePopupMessage(GroupInfo contact) {
        try {
            int selected = getSelectedIndex2();
            // Walks backwards so that removing an item does not shift the items still to be
            // visited.
            for (int i = items.size() - 1; i >= 0; i--) {
                SelectableItem element = (SelectableItem) items.elementAt(i);
                if (element instanceof PopupMessageItem) {
                    PopupMessageItem popupMessageItem = (PopupMessageItem) element;
                    // Matches by reference, not by equal contents.
                    if (popupMessageItem.getContact() == contact) {
                        removeItem(i);
                    }
                }
            }
            // Restores the old index, which after removals may point to a different item.
            if (selected >= 0) {
                selectItem(selected);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, "PopupList::removePopupMessage::2");
        }
    }

    public final void removeOldPopupMessages(int maxNumber) {
        try {
            boolean toRefresh = false;
            int selected = getSelectedIndex2();
            for (int i = items.size() - 1; i >= 0; i--) {
                SelectableItem element = (SelectableItem) items.elementAt(i);
                if (element instanceof PopupMessageItem) {
                    PopupMessageItem popupMessageItem = (PopupMessageItem) element;
                    if (popupMessageItem.getIndex() <= maxNumber) {
                        removeItem(i);
                        toRefresh = true;
                    }
                }
            }
            if (selected >= 0) {
                selectItem(selected);
            }
            if (toRefresh) {
                refresh();
            }
        } catch (Throwable e) {
            AppUtils.logError(e, "PopupList::removeOldPopupMessage");
        }
    }

    public final void onTimer(int value) {
        // Smaller values are not expiries and are ignored; 0x1000003 removes messages 1 to 3.
        if (value >= 0x1000000) {
            removeOldPopupMessages(value - 0x1000000);
        }
    }
}
