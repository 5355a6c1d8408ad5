/*
 * Keeps the application's preferences as public static fields and persists them as one XML string
 * in a record store named settings_gizmo. load() must run first: it creates the rooms and
 * discoServers tables, reads the record through ReadFromRecordStore, decodes it as UTF-8 and
 * copies each attribute into its field, keeping the defaults when no record exists. save() builds
 * the same XML from the fields, encodes it as UTF-8 and passes it to WriteToRecordStore. The
 * attribute names are the contract between the two methods, so a name changed in only one of them
 * makes that value fall back to its default on the next load.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every field is public, static and mutable; other code changes them directly and must call save()
 * for a change to survive a restart.
 */
final class Settings {
	/**
	 * The initial values below stay in effect until load() finds a stored value; for most fields
	 * an empty attribute also leaves the current value in place.
	 */
	public static int volumePopup = 60;
	public static int volumeChat = 0;
	public static boolean vibratePopup = false;
	public static boolean vibrateChat = true;
	public static int defaultFontSize = 8;
	public static int rosterFontSize = 8;
	public static int chatFontSize = 8;
	public static int menuFontSize = 8;
	/**
	 * Stored as a decimal long; after load() reads a record, a zero or unparsable value has been
	 * replaced by the current time in milliseconds.
	 */
	public static long lastUpdate = 0;
	/**
	 * load() assigns this and the other account strings straight from the attribute with no empty
	 * check, so an empty attribute replaces the initial value.
	 */
	public static String username = "";
	public static String password = "";
	public static String phone = "";
	public static String account = "";
	public static String cookie = "";
	public static String msnUsername = "";
	public static String msnPassword = "";
	public static String icqUsername = "";
	public static String icqPassword = "";
	public static String yahooUsername = "";
	public static String yahooPassword = "";
	public static String aimUsername = "";
	public static String aimPassword = "";
	public static boolean showOffline = true;
	public static boolean sortStatus = true;
	public static String aimPasswordHint = "";
	public static String aimUsernameHint = "";
	/**
	 * Null until load() creates it, and save() enumerates it, so load() has to run before the
	 * first save(). Keys are room + "@" + host and values are Room objects.
	 */
	public static Hashtable rooms;
	/**
	 * load() keeps this initial value when the stored connection_type is empty.
	 */
	public static String connectionType = "TCP socket";
	public static String host = "";
	public static String port = "";
	public static String autoReconnect = "default";
	/**
	 * load() resets this to 0 before parsing, so a missing or bad stored value gives 0 rather than
	 * the count already in memory.
	 */
	public static int inCounter = 0;
	public static int outCounter = 0;
	/**
	 * When the stored value is empty, load() sets this to the current date and time joined by a
	 * space.
	 */
	public static String dateCounter = "";
	public static boolean mixChatTabs = true;
	public static String language = "en";
	public static boolean chatWordWrap = true;
	public static boolean showGroups = false;
	public static boolean showIMGroups = false;

	public static String defaultDir = "";

	public static int input = 1;
	
	public static boolean fullScreen = true;
	public static boolean swapButtons = false;

	public static int switchCaseKey = 35;
	public static int menuEditKey = 42;
	public static int spaceKey = 48;
	public static boolean keypadNavigation = false;
	public static boolean firstRun = true;
	public static boolean cursorBlinking = true;
	public static boolean useSmiles = true;
	public static boolean keyTraverse = false;
	public static boolean inlineT9Input = false;

    public static int pingTimeout = 100000;
    public static int pingType = 2;

	public static boolean hideEditBox = true;
	public static boolean sendTyping = false;
	public static boolean pageScroll = true;
	public static boolean compression = false;

	/**
	 * No initializer, so 0 until load(). When the attribute is absent, load() copies inCounter: a
	 * record with inCounter='500' and no uncompressedInCounter loads both as 500.
	 */
	public static int uncompressedInCounter;
	public static int uncompressedOutCounter;

	public static boolean showTabs = true;
	public static boolean showTabContacts = true;
	public static boolean showStatusMessages = true;
	public static boolean showBackground = false;
	public static boolean additionalImages = true;
	
	public static String customStatusText = "";
	
	/**
	 * Used as a set of host names: only the keys are saved and loaded, and load() stores an empty
	 * string as each value.
	 */
	public static Hashtable discoServers = null;

	/**
	 * Serializes all fields into one <settings> element. Booleans are written as "yes"/"no" and
	 * strings go through AppUtils.escapeXml. Any Throwable is logged and swallowed, so a failed save
	 * leaves the previous record in place or none at all.
	 */
	public static final void save() {

		// Kept outside the try so the string exists even if building it throws part-way.
		String str = "";
		try {
			// Saving:
			str = "<settings " + " username='" + AppUtils.escapeXml(username) + "'" + " password='" + AppUtils.escapeXml(password) + "'" + " phone='" + AppUtils.escapeXml(phone) + "'" + " cookie='" + AppUtils.escapeXml(cookie) + "'"
					+ " show_offline='" + (showOffline ? "yes" : "no") + "'" + " account='" + AppUtils.escapeXml(account) + "'" + " last_update='" + Long.toString(lastUpdate) + "'" + " volumePopup='" + volumePopup + "'"
					+ " volumeChat='" + volumeChat + "'" + " vibrateChat='" + (vibrateChat ? "yes" : "no") + "'" + " vibratePopup='" + (vibratePopup ? "yes" : "no") + "'" + " defaultFontSize='"
					+ defaultFontSize + "'" + " rosterFontSize='" + rosterFontSize + "'" + " chatFontSize='" + chatFontSize + "'" + " menuFontSize='" + menuFontSize + "'" + " msnUsername='"
					+ AppUtils.escapeXml(msnUsername) + "'" + " msnPassword='" + AppUtils.escapeXml(msnPassword) + "'" + " icqUsername='" + AppUtils.escapeXml(icqUsername) + "'" + " icqPassword='" + AppUtils.escapeXml(icqPassword) + "'" + " yahooUsername='"
					+ AppUtils.escapeXml(yahooUsername) + "'" + " yahooPassword='" + AppUtils.escapeXml(yahooPassword) + "'" + " aimUsername='" + AppUtils.escapeXml(aimUsername) + "'" + " aimPassword='" + AppUtils.escapeXml(aimPassword) + "'"
					+ " connection_type='" + AppUtils.escapeXml(connectionType) + "'" + " host='" + AppUtils.escapeXml(host) + "'" + " port='" + AppUtils.escapeXml(port) + "'" + " autoreconnect='" + AppUtils.escapeXml(autoReconnect) + "'" + " sortStatus='"
					+ (sortStatus ? "yes" : "no") + "'" + " inCounter='" + inCounter + "'" + " outCounter='" + outCounter + "'" + " dateCounter='" + AppUtils.escapeXml(dateCounter) + "'" + " mixChatTabs='"
					+ (mixChatTabs ? "yes" : "no") + "'" + " language='" + AppUtils.escapeXml(language) + "'" + " chatWordWrap='" + (chatWordWrap ? "yes" : "no") + "'" + " showGroups='" + (showGroups ? "yes" : "no") + "'"
					+ " showIMGroups='" + (showIMGroups ? "yes" : "no") + "'" + " defaultDir='" + AppUtils.escapeXml(defaultDir) + "'"
					+ " input='"+input+"'" + " fullScreen='"+(fullScreen?"yes":"no")+"'" + " swapButtons='"+(swapButtons?"yes":"no") + "'" + " switchCaseKey='"+switchCaseKey +
					"'" + " menuEditKey='"+menuEditKey+"'"+ " spaceKey='"+spaceKey+"'" + " keypadNavigation='"+(keypadNavigation?"yes":"no") + "'" + " firstRun30016='"+(firstRun?"yes":"no") +
					"'" + " cursorBlinking='"+(cursorBlinking?"yes":"no") + "'" + " useSmiles='"+(useSmiles?"yes":"no") +
					"'" + " keyTraverse='"+(keyTraverse?"yes":"no") + "'" + " inlineT9Input='"+(inlineT9Input?"yes":"no") +
                    "'" + " pingTimeout='"+pingTimeout +
                    "'" + " pingType='"+pingType +
                    "'"  + " hideEditBox='"+(hideEditBox?"yes":"no")+"'"
                    + " sendTyping='"+(sendTyping?"yes":"no")+"'" + " pageScroll='"+(pageScroll?"yes":"no")+
                    "'"  + " compression='"+(compression?"yes":"no")+"'"  + " uncompressedInCounter='"+uncompressedInCounter+"'"+
                    " uncompressedOutCounter='"+uncompressedOutCounter+"'" +
                    " showTabs='"+(showTabs?"yes":"no")+"'" + " showTabContacts='"+(showTabContacts?"yes":"no")+"'" + " showStatusMessages='"+(showStatusMessages?"yes":"no")+"'" +
                    " showBackground='"+(showBackground?"yes":"no")+"'" + " additionalImages='"+(additionalImages?"yes":"no")+"'" +
                    " customStatusText='"+AppUtils.escapeXml(customStatusText)+"'" +
					" >";

			// The Hashtable keys are not written; load() rebuilds each key from the room and host
			// attributes, so an entry stored under a different key is reloaded as room@host.
			str += "<rooms>";
			for (Enumeration e = rooms.keys(); e.hasMoreElements();) {
				String key=(String) e.nextElement();
				Room room = (Room) rooms.get(key);
				// Each Room becomes a self-closing item element with its flags written as yes or
				// no, the same form load() compares against.
				str += "<item room='" + AppUtils.escapeXml(room.room) + "'" + " host='" + AppUtils.escapeXml(room.host) + "'"
						+ " nick='" + AppUtils.escapeXml(room.nick) + "' " + " connect='" + (room.connect ? "yes" : "no") + "' "
						+ " popup='" + (room.popup ? "yes" : "no") + "' "
						+ "/>";
			}
			str += "</rooms>";
			str += "<disco-servers>";
			// Only the keys are written, as host attributes; the values are not saved.
			for (Enumeration e = discoServers.keys(); e.hasMoreElements();) {
				String key=(String) e.nextElement();
				str += "<item host='" + AppUtils.escapeXml(key) + "'" + "/>";
			}
			str += "</disco-servers>";
			str += "</settings>";
			// The whole document becomes a single record that replaces the previous one, so every
			// setting is rewritten on each save.
			WriteToRecordStore("settings_gizmo", AppUtils.toUtf8Bytes(str));
		} catch (Throwable e) {
			// Also reached when rooms or discoServers is still null, in which case nothing is
			// written.
			AppUtils.logError(e, "Settings::save");
		}
	}
	

	
	public static final void load() {

		// Both tables are recreated first, so they are non-null and empty even when no record
		// exists or parsing stops part-way, and entries from an earlier load are dropped.
		rooms = new Hashtable();
		discoServers = new Hashtable();
		try {
			// Loading:
			int len = 0;
			ByteArrayInputStream is = null;
			Utf8Reader r = null;
			char[] chars = null;
			byte[] rec_data = null;

			// A missing store is created empty by ReadFromRecordStore and gives null here, so a
			// first run keeps every initial value and the two empty tables.
			if ((rec_data = ReadFromRecordStore("settings_gizmo")) == null)
				return;

			is = new ByteArrayInputStream(rec_data);
			// UTF-8 never decodes to more chars than it has bytes, so a char buffer of
			// rec_data.length is large enough; len, the count actually read, bounds the parser
			// below.
			r = new Utf8Reader(is, rec_data.length, rec_data.length, true);
			chars = new char[rec_data.length];
			len = r.read(chars, 0, rec_data.length);
			r.close();
			// The parser wraps the root settings element; its attributes hold the scalar settings
			// and its children hold the rooms and disco-servers lists.
			XmlParser settings = new XmlParser(chars, 0, len);
			username = settings.getAttribute("username");
			password = settings.getAttribute("password");
			phone = settings.getAttribute("phone");
			cookie = settings.getAttribute("cookie");
			// Boolean pattern used throughout: an empty attribute keeps the current value, and any
			// non-empty value other than exactly "yes", including "no", sets false.
			if (settings.getAttribute("show_offline").length() > 0)
				showOffline = settings.getAttribute("show_offline").equals("yes");
			account = settings.getAttribute("account");
			// Reset before parsing, so a missing or malformed value ends as 0 and is then replaced
			// by the current time below.
			lastUpdate = 0;
			try {
				lastUpdate = Long.parseLong(settings.getAttribute("last_update"));
			} catch (Throwable e) {
			}
			if (lastUpdate == 0)
				lastUpdate = System.currentTimeMillis();

			if (settings.getAttribute("vibratePopup").length() > 0)
				vibratePopup = settings.getAttribute("vibratePopup").equals("yes");

			// Integer pattern used throughout: the value is parsed only when non-empty, and a
			// parse failure is swallowed, so volumePopup='loud' keeps 60.
			if (settings.getAttribute("volumePopup").length() > 0) {
				try {
					volumePopup = Integer.parseInt(settings.getAttribute("volumePopup"));
				} catch (Throwable e) {
				}
			}
			if (settings.getAttribute("vibrateChat").length() > 0)
				vibrateChat = settings.getAttribute("vibrateChat").equals("yes");

			if (settings.getAttribute("volumeChat").length() > 0) {
				try {
					volumeChat = Integer.parseInt(settings.getAttribute("volumeChat"));
				} catch (Throwable e) {
				}
			}
			
			if (settings.getAttribute("defaultFontSize").length() > 0) {
				try {
					defaultFontSize = Integer.parseInt(settings.getAttribute("defaultFontSize"));
				} catch (Throwable e) {
				}
			}
			if (settings.getAttribute("rosterFontSize").length() > 0) {
				try {
					rosterFontSize = Integer.parseInt(settings.getAttribute("rosterFontSize"));
				} catch (Throwable e) {
				}
			}
			if (settings.getAttribute("chatFontSize").length() > 0) {
				try {
					chatFontSize = Integer.parseInt(settings.getAttribute("chatFontSize"));
				} catch (Throwable e) {
				}
			}
			if (settings.getAttribute("menuFontSize").length() > 0) {
				try {
					menuFontSize = Integer.parseInt(settings.getAttribute("menuFontSize"));
				} catch (Throwable e) {
				}
			}

			
			// Assigned without an empty check, like username, so these fields take whatever
			// getAttribute returns even when the attribute is absent.
			msnUsername = settings.getAttribute("msnUsername");
			msnPassword = settings.getAttribute("msnPassword");
			icqUsername = settings.getAttribute("icqUsername");
			icqPassword = settings.getAttribute("icqPassword");
			yahooUsername = settings.getAttribute("yahooUsername");
			yahooPassword = settings.getAttribute("yahooPassword");
			aimUsername = settings.getAttribute("aimUsername");
			aimPassword = settings.getAttribute("aimPassword");
			if (settings.getAttribute("connection_type").length() > 0)
				connectionType = settings.getAttribute("connection_type");
			host = settings.getAttribute("host");
			port = settings.getAttribute("port");
			if (settings.getAttribute("autoreconnect").length() > 0)
				autoReconnect = settings.getAttribute("autoreconnect");
			if (settings.getAttribute("sortStatus").length() > 0)
				sortStatus = settings.getAttribute("sortStatus").equals("yes");

			// Unlike the other integers, the counters start from 0 here instead of keeping their
			// current values.
			inCounter = 0;
			if (settings.getAttribute("inCounter").length() > 0)
			{
				try {
					inCounter = Integer.parseInt(settings.getAttribute("inCounter"));
				} catch (Throwable e) {}
			}

			outCounter = 0;
			if (settings.getAttribute("outCounter").length() > 0)
			{
				try {
					outCounter = Integer.parseInt(settings.getAttribute("outCounter"));
				} catch (Throwable e) {}
			}
			
			// A stored value is used as is; otherwise AppUtils supplies the current date and time,
			// joined by a single space.
			dateCounter = settings.getAttribute("dateCounter").length() > 0 ? settings.getAttribute("dateCounter") : AppUtils.currentDate() + " " + AppUtils.currentTime();

			if (settings.getAttribute("mixChatTabs").length() > 0)
				mixChatTabs = settings.getAttribute("mixChatTabs").equals("yes");

			if (settings.getAttribute("language").length() > 0)
				language = settings.getAttribute("language");

			if (settings.getAttribute("chatWordWrap").length() > 0)
				chatWordWrap = settings.getAttribute("chatWordWrap").equals("yes");

			if (settings.getAttribute("showGroups").length() > 0)
				showGroups = settings.getAttribute("showGroups").equals("yes");
			if (settings.getAttribute("showIMGroups").length() > 0)
				showIMGroups = settings.getAttribute("showIMGroups").equals("yes");

			if (settings.getAttribute("defaultDir").length() > 0)
				defaultDir = settings.getAttribute("defaultDir");
			
			if (settings.getAttribute("input").length() > 0)
			{
				try {
					input = Integer.parseInt(settings.getAttribute("input"));
				} catch (Throwable e) {}
			}

			if (settings.getAttribute("fullScreen").length() > 0)
				fullScreen = settings.getAttribute("fullScreen").equals("yes");
					
			if (settings.getAttribute("swapButtons").length() > 0)
				swapButtons = settings.getAttribute("swapButtons").equals("yes");
					
			if (settings.getAttribute("switchCaseKey").length() > 0)
			{
				try {
					switchCaseKey = Integer.parseInt(settings.getAttribute("switchCaseKey"));
				} catch (Throwable e) {}
			}
					
			if (settings.getAttribute("menuEditKey").length() > 0)
			{
				try {
					menuEditKey = Integer.parseInt(settings.getAttribute("menuEditKey"));
				} catch (Throwable e) {}
			}
					
			if (settings.getAttribute("spaceKey").length() > 0)
			{
				try {
					spaceKey = Integer.parseInt(settings.getAttribute("spaceKey"));
				} catch (Throwable e) {}
			}
					
			if (settings.getAttribute("keypadNavigation").length() > 0)
				keypadNavigation = settings.getAttribute("keypadNavigation").equals("yes");
					
			// The attribute name must match the one written by save(); it differs from the field
			// name, so both sides need to change together.
			if (settings.getAttribute("firstRun30016").length() > 0)
				firstRun = settings.getAttribute("firstRun30016").equals("yes");
							
			if (settings.getAttribute("cursorBlinking").length() > 0)
				cursorBlinking = settings.getAttribute("cursorBlinking").equals("yes");
							
			if (settings.getAttribute("useSmiles").length() > 0)
				useSmiles = settings.getAttribute("useSmiles").equals("yes");
							
			if (settings.getAttribute("keyTraverse").length() > 0)
				keyTraverse = settings.getAttribute("keyTraverse").equals("yes");
							
			if (settings.getAttribute("inlineT9Input").length() > 0)
				inlineT9Input = settings.getAttribute("inlineT9Input").equals("yes");
							
			if (settings.getAttribute("pingType").length() > 0)
			{
				try {
					pingType = Integer.parseInt(settings.getAttribute("pingType"));
				} catch (Throwable e) {;}
			}
							
			if (settings.getAttribute("pingTimeout").length() > 0)
			{
				try {
					pingTimeout = Integer.parseInt(settings.getAttribute("pingTimeout"));
				} catch (Throwable e) {;}
			}
   	                
			if (settings.getAttribute("hideEditBox").length() > 0)
				hideEditBox = settings.getAttribute("hideEditBox").equals("yes");
         	                		
			if (settings.getAttribute("sendTyping").length() > 0)
				sendTyping = settings.getAttribute("sendTyping").equals("yes");
         	                		
			if (settings.getAttribute("pageScroll").length() > 0)
				pageScroll = settings.getAttribute("pageScroll").equals("yes");
         	                		
			if (settings.getAttribute("compression").length() > 0)
				compression = settings.getAttribute("compression").equals("yes");

			// Seeded with the just-loaded inCounter before parsing, so a record without this
			// attribute reports the same count for compressed and uncompressed traffic.
			uncompressedInCounter = inCounter;
			if (settings.getAttribute("uncompressedInCounter").length() > 0)
			{
				try {
					uncompressedInCounter = Integer.parseInt(settings.getAttribute("uncompressedInCounter"));
				} catch (Throwable e) {}
			}

			// Same seeding as above, taken from outCounter.
			uncompressedOutCounter = outCounter;
			if (settings.getAttribute("uncompressedOutCounter").length() > 0)
			{
				try {
					uncompressedOutCounter = Integer.parseInt(settings.getAttribute("uncompressedOutCounter"));
				} catch (Throwable e) {}
			}

			if (settings.getAttribute("showTabs").length() > 0)
				showTabs = settings.getAttribute("showTabs").equals("yes");

			if (settings.getAttribute("showTabContacts").length() > 0)
				showTabContacts = settings.getAttribute("showTabContacts").equals("yes");

			if (settings.getAttribute("showStatusMessages").length() > 0)
				showStatusMessages = settings.getAttribute("showStatusMessages").equals("yes");

			if (settings.getAttribute("showBackground").length() > 0)
				showBackground = settings.getAttribute("showBackground").equals("yes");

			if (settings.getAttribute("additionalImages").length() > 0)
				additionalImages = settings.getAttribute("additionalImages").equals("yes");

			if (settings.getAttribute("customStatusText").length() > 0)
				customStatusText = settings.getAttribute("customStatusText");
			
			// rooms
			XmlParser items_node = settings.getChild("rooms");
			// An empty string from the child is treated as a missing section, and the loop is
			// skipped.
			if (items_node.toString().length() > 0) {
				XmlParser rm = null;
				// nextChild returns the items in turn and null after the last one, which ends the
				// loop.
				while ((rm = items_node.nextChild()) != null) {
					Room room = new Room();
					room.room = rm.getAttribute("room");
					room.host = rm.getAttribute("host");
					room.nick = rm.getAttribute("nick");
					// Only the exact value "yes" sets the flag; an absent or different value
					// leaves it false.
					room.connect = rm.getAttribute("connect").equals("yes");
					room.popup = rm.getAttribute("popup").equals("yes");
					// The key is rebuilt from the loaded fields, so room "a" on host "b" is stored
					// under "a@b"; a later item with the same pair overwrites the earlier one.
					String key = room.room+"@"+room.host;
					if (key.length()>0) 
						rooms.put(key, room);
					rm = null;
				}
				rm = null;
			}
			items_node = null;

			items_node = settings.getChild("disco-servers");
			if (items_node.toString().length() > 0) {
				XmlParser rm = null;
				while ((rm = items_node.nextChild()) != null) {
					// This local variable hides the static host field, so loading disco servers
					// leaves the connection host unchanged.
					String host = rm.getAttribute("host");
					// Items with an empty host are skipped, so the set holds only non-empty names.
					if (host.length()>0) 
						discoServers.put(host,"");
					rm = null;
				}
				rm = null;
			}
			items_node = null;
		} catch (Throwable e) {
			// A failure part-way leaves the fields already read set and all later fields at their
			// previous values.
			AppUtils.logError(e, "Settings::load");
		}
	}

	/**
	 * Replaces the store's one record in place, or adds it to a new or empty store. A write that
	 * fails, e.g. on a full storage, leaves the earlier record as it was.
	 */
	private static final void WriteToRecordStore(String rec_name, byte[] rec_data) {
		RecordStore rs = null;
		try {
			// Updating the first record keeps ReadFromRecordStore's "first record" equal to the
			// latest save.
			rs = RecordStore.openRecordStore(rec_name, true);
			// Same null filter, null comparator and false flag as ReadFromRecordStore, so both
			// methods enumerate the store the same way.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.numRecords() > 0)
				rs.setRecord(re.nextRecordId(), rec_data, 0, rec_data.length);
			else
				rs.addRecord(rec_data, 0, rec_data.length);
		} catch (Throwable e) {
                        // Logged and swallowed, so callers such as save() get no sign that the
                        // write failed.
                        AppUtils.logError(e, "Settings::WriteToRecordStore");
		} finally {
			// Closed in finally so the store handle is released after both success and failure;
			// errors from closing are ignored.
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Returns the bytes of the first enumerated record, or null when the store has no records or
	 * any step throws; the true flag creates the store when it does not yet exist.
	 */
	private static final byte[] ReadFromRecordStore(String rec_name) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		byte[] rec_data = null;

		try {
			rs = RecordStore.openRecordStore(rec_name, true);
			re = rs.enumerateRecords(null, null, false);
			if (re.numRecords() > 0)
				rec_data = re.nextRecord();
			// Runs only when nothing above threw; a failure jumps straight to the log call.
			rs.closeRecordStore();

		} catch (Throwable e) {
			// Logged and swallowed; the null result makes load() keep every initial value.
			AppUtils.logError(e, "Settings::ReadFromRecordStore");
		}

		// Null unless a record was read, which load() uses to skip parsing.
		return rec_data;
	}
}
