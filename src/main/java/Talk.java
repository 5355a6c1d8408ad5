/*
 * The MIDlet entry point and holder of global state. The constructor shows a splash and starts a
 * thread that loads settings and strings, detects the platform and applies first-run key defaults.
 * That thread may then check a server for updates before it opens the main form. Static fields
 * share the display, the forms, platform flags and colors across the app. One MenuForm serves as
 * the status screen through showMessage and hideMessage, and its commands 253 to 255 come back to
 * onCommand.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Talk extends MIDlet implements IndexListener, Runnable, CommandListener2 {
    public static Talk instance = null;
    public static Display display = null;
    public static MainForm mainForm = null;
    public static ErrorLogScreen errorLog = null;
    public static MenuForm menuForm = null;
    private static boolean started = false;
    public static String appId = "";
    public static String userAgent = "";
    public static String wapProfile = "";
    public static int platformCode = -1;
    public static String platformName = "";
    public static String presenceCode = "p";
    public static String roomSeparator = "#";
    public static String resourcePrefix = "Talk";
    public static String conferenceHost = "conference.jabber.ru";
    public static int accountMode = 0;
    public static int colorBackground = 0x666666;
    public static int colorText = 0x666666;
    public static int colorHeader = 0x4646A0;
    public static int colorHighlight = 0x666666;
    public static int colorNone = 0;
    public static int colorBorder = 0x5AA05A;
    public static int colorSelection = 0xA0A05A;
    private static Timer exitTimer;
    private static int launchCount = 0;
    public static  boolean isNokia6230 = false;
    public static  boolean isSgh = false;
    public static  boolean isK700 = false;
    public static  boolean isP9 = false;
    public static  boolean isLegacyPlatform = false;
    public static  boolean useSecureHttp = false;
    
    public static  boolean  hasFileConnection = false;

    public Talk() {
        instance = this;
        display = Display.getDisplay(this);
        // Initialization runs on its own thread so the constructor returns and the splash can show
        // while settings load.
        display.setCurrent(new SplashCanvas());
        (new Thread(this)).start();
    }

    public void run() {
        try {
            initialize();
        } catch (Throwable t) {
            AppUtils.logError(t, "Talk::Talk");
        }
    }

    public final void initialize() {
        Settings.load();
        platformCode = AppUtils.detectPhonePlatform();
        platformName = AppUtils.getSystemProperty("microedition.platform");
        if (platformName == null) {
            platformName = "";
        }
        userAgent =    (getAppProperty("User-Agent") == null) ? "" : getAppProperty("User-Agent");
        // A user agent containing that vendor name forces platform code 12, whatever detection
        // returned.
        if(userAgent.toLowerCase().indexOf("sagem")!=-1){
        	platformCode=12;
        }
        wapProfile =    (getAppProperty("x-wap-profile") == null) ? "" : getAppProperty("x-wap-profile");
        // At most one model flag is set, chosen by platform code plus a substring of the platform
        // name.
        if (platformCode == 0
                && platformName.indexOf("6230") != -1) {
            isNokia6230 = true;
        } else if (platformCode == 4
                && platformName.indexOf("SGH-D500") != -1) {
            isSgh = true;
        } else if (platformCode == 3
                && platformName.indexOf("K700") != -1) {
            isK700 = true;
        } else if (platformCode == 3
                && platformName.indexOf("P9") != -1) {
            isP9 = true;
        }
        if(platformCode== 3){
        	isLegacyPlatform=true;
        }
        Strings.load(Settings.language);
        menuForm = new MenuForm(display, "", "", null, 0);
        errorLog = new ErrorLogScreen(display);
        // Device key and display defaults apply only once: firstRun is cleared and saved, so later
        // launches keep the user's choices. The traffic counters are also copied into their
        // uncompressed counterparts here.
        if (Settings.firstRun) {
            if (platformCode == 3) {
                Settings.switchCaseKey = 42; // '*'
                Settings.menuEditKey = -100035;
                Settings.spaceKey = 35; // '#'
            } else if (platformCode == 14) {
                Settings.fullScreen = false;
                Settings.swapButtons = true;
            } else if (platformCode == 1) {
                Settings.swapButtons = true;
                Settings.switchCaseKey = 48; // '0'
                Settings.menuEditKey = 35; // '#'
                Settings.spaceKey = 42; // '*'
            } else if (platformCode == 0 && platformName.indexOf("NokiaE61") != -1) {
                Settings.input = 2;
                Settings.hideEditBox = false;
            }
            Settings.uncompressedInCounter = Settings.inCounter;
            Settings.uncompressedOutCounter = Settings.outCounter;
            Settings.firstRun = false;
            Settings.save();
        }
        if (Settings.phone.length() == 0) {
            Settings.phone = (getAppProperty("MobileNumber") == null) ? "" : getAppProperty("MobileNumber");
        }
        appId = (getAppProperty("AppID") == null) ? "" : getAppProperty("AppID");
        try
        {
            // Only probes for the file connection API class; any failure leaves the flag false.
            hasFileConnection=AppUtils.classExists("javax.microedition.io.file.FileConnection");
        }
        catch(Throwable t){
        }
        // The first launch just records the time. After that the interval is 432000000 ms, and the
        // new time is saved before the request, so a failed check waits for the next interval.
        if (Settings.lastUpdate == 0) {
            Settings.lastUpdate = System.currentTimeMillis();
        } else {
            // check for updates at most every five days
            if ((System.currentTimeMillis() - Settings.lastUpdate) >= (60 * 60 * 24 * 5 * 1000)) {
                Settings.lastUpdate = System.currentTimeMillis();
                Settings.save();

                // The status screen with command 253 stays up during the blocking request. On
                // failure checkUpdate returns an empty string, which falls through to the main
                // form.
                showMessage(Strings.get(242), Strings.get(190), 253, 4);
                String r = checkUpdate();
                hideMessage();

                if (r.startsWith("need_update")) {
                    (new UpdateForm(display, r)).setNextDisplayable((Displayable) null);
                    return; // do not show main form if need to update
                }
            }
        }

        showMainForm();
    }

    public void startApp() {
        // The constructor already began initialization, so the first startApp only records that;
        // later calls are resumes and notify the main form.
        if (!started) {
            started = true;
        } else {
            if (mainForm != null) {
                mainForm.onResume();
            }
        }
    }

    public void pauseApp() {
        if (mainForm != null) {
            mainForm.onPause();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void showMainForm() {
        // Without a stored username a MainForm is created, but AlertForm is handed to
        // setNextDisplayable instead of connecting. Otherwise the old form's timers are stopped,
        // the form is rebuilt and showSplash starts connecting.
        if (Settings.username.equals("")) {
            mainForm = new MainForm(display);
            (new AlertForm(display, "", false)).setNextDisplayable((Displayable) null);
        } else {
            if (mainForm != null) {
                mainForm.stopTimers();
            }
            mainForm = null;
            try {
                mainForm = new MainForm(display);
            } catch (Throwable w) {
                AppUtils.logError(w, "new MainForm");
            }
            showSplash();
        }
    }

    public static void showSplash() {
        // Only the first call delays: it shows a message with command 254 and schedules a
        // DelayedTask with action 1 after 3000 ms, which onTimer turns into the connect. Later
        // calls connect at once behind a message with command 255.
        if (launchCount == 0) {
            showMessage(Strings.get(238), "", 254, 44);
            exitTimer = new Timer();
            exitTimer.schedule(new DelayedTask(Talk.instance, 1), 3000);
        } else {
            showMessage(Strings.get(196), "", 255, 3);
            mainForm.connectSession();
        }
        launchCount++;
    }

    public final void onTimer(int action) {
        if (action == 1) {
            showMessage(Strings.get(196), "", 255, 3);
            mainForm.connectSession();
        }
    }

    public final void onCommand(int commandId) {
        // Both connect-time commands take the main form offline. 254 also cancels the pending
        // delayed connect, and a missing timer is ignored. 253 comes from the update-check message
        // and continues to the main form.
        if (commandId == 255) {
            mainForm.goOffline();
        } else if (commandId == 254) {
            try {
                exitTimer.cancel();
            } catch (Throwable t) {
            }
            mainForm.goOffline();
        } else if (commandId == 253) {
            hideMessage();

            showMainForm();
        }
    }

    private static final String UPDATE_URL = "http://www.chat-client.example:80/needupdate.cgi";

    public final String checkUpdate() {
        // Posts the URL-encoded username, the version and appId; the caller checks the reply only
        // for a 'need_update' prefix. A SecurityException, as when network permission is refused,
        // also hands ExitScreen to setNextDisplayable. Every failure returns an empty string.
        try {
            String version = (getAppProperty("MIDlet-Version") == null)
                    ? "" : getAppProperty("MIDlet-Version");
            String postData = "username=" + AppUtils.urlEncode(Settings.username) + "&version=" + version + "&appid=" + appId;

            return HttpClient.request(UPDATE_URL, postData, "POST");
        } catch (SecurityException se) {
            AppUtils.logError(se, "Talk::needUpdate::1");
            (new ExitScreen(display)).setNextDisplayable((Displayable) null);
        } catch (Throwable t) {
            AppUtils.logError(t, "Talk::needUpdate::2");
        }

        return "";
    }

    public static Font getFont(int size) {
    	 // Face 0 and style 0 are the system face and plain style in MIDP, so only the size
    	 // varies.
    	 return Font.getFont(0, 0, size);
    }

    /**
     * Must stay in step with getProtocolId so that each name and id map both ways; unknown ids
     * give an empty string and unknown names give -1.
     */
    public static String getProtocolName(int protocolId) {
        if (protocolId == 1) { 
            return "Conference";
        }
        if (protocolId == 2) {
            return "Gizmo";
        }
        if (protocolId == 3) {
            return "ICQ";
        }
        if (protocolId == 4) {
            return "AIM";
        }
        if (protocolId == 5) {
            return "Yahoo";
        }
        if (protocolId == 6) {
            return "Jabber";
        }
        if (protocolId == 7) {
            return "Mobile";
        }
        if (protocolId == 8) {
            return "Phone";
        }
        if (protocolId == 9) {
            return "MSN";
        }
        if (protocolId == 10) {
            return "SIP";
        }
        return "";
    }

    public static int getProtocolId(String name) {
        if (name.equals("Conference")) {
            return 1;
        }
        if (name.equals("Gizmo")) {
            return 2;
        }
        if (name.equals("ICQ")) {
            return 3;
        }
        if (name.equals("AIM")) {
            return 4;
        }
        if (name.equals("Yahoo")) {
            return 5;
        }
        if (name.equals("Jabber")) {
            return 6;
        }
        if (name.equals("Mobile")) {
            return 7;
        }
        if (name.equals("Phone")) {
            return 8;
        }
        if (name.equals("MSN")) {
            return 9;
        }
        if (name.equals("SIP")) {
            return 10;
        }
        return -1;
    }

    public static void showMessage(String title, String text, int commandId, int commandPosition) {
        // Each call adds a soft key for the given command with Talk as listener and restarts the
        // slideshow through setNextDisplayable.
        menuForm.setHeaderTitle(title);
        menuForm.setInputText(text);
        menuForm.show(Talk.instance, commandId, commandPosition);
        menuForm.setNextDisplayable((Displayable) null);
    }

    public static void hideMessage() {
        // Changes no screen itself; it only stops the animation and clears the title.
        menuForm.stopSlideshow();
        menuForm.setHeaderTitle("");
    }

}
