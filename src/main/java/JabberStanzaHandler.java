/*
 * Runs the client side of an XMPP session on top of XmppEngine. handleStanza takes each parsed
 * incoming stanza and routes it by element name, type and child namespace, either to private
 * handlers or to MainForm callbacks. The public methods build outgoing stanzas as strings and pass
 * them to send. The two directions share state: roster maps bare JIDs to GroupInfo entries that
 * the handlers create and update, and pendingRequests records the type of each tracked outgoing
 * request by id so its reply can be matched. presenceState, statusMessage, priority and
 * statusLists hold the user's own presence; setPresence and shared-status replies write them, and
 * every later presence sent to transports or rooms reads them back.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Type codes stored in pendingRequests: 1 in-band open, 2 in-band data, 3 in-band close, 4 file
 * offer, 5 item discovery, 6 feature discovery, 7 registration form, 8 registration submit, 9
 * command, 10 search form, 11 search submit, 12 vCard, 14 raw iq, 15 roster by command, 16 roster
 * by discovery, 17 transport registration. Each request method stores its code under the stanza id
 * before sending, and handleStanza matches replies against these codes.
 */
final class JabberStanzaHandler extends XmppEngine {

    // presence
    private int presenceState = 1;
    /**
     * Set in the constructor, by setPresence and by handleSharedStatus. Outgoing presences and
     * room joins read it through getStatusMessage, and handleSharedStatus calls length() on it, so
     * it must stay non-null.
     */
    private String statusMessage;
    /**
     * Only sendAvailablePresence writes it into a stanza; the shared-status path, directed
     * presences and room joins carry no priority.
     */
    private int priority;

    // pending requests keyed by stanza id, the value is the request type
    private Hashtable pendingRequests;

    // roster
    private Hashtable roster;

    // shared status lists
    // 0 = away
    // 1 = default
    // 2 = dnd
    private Vector[] statusLists;

    /**
     * Starts with the text of Strings.get(388) as status message, priority 0 and three empty
     * lists, so no getter and neither shared-status method ever meets a null list.
     */
    public JabberStanzaHandler(MainForm aCallbacks) {
        super(aCallbacks);

        statusMessage = Strings.get(388);
        priority = 0;

        pendingRequests = new Hashtable();
        new Hashtable();
        roster = new Hashtable();
        new Hashtable();

        statusLists = new Vector[3];
        for (int i = 0; i < 3; ++i) {
            statusLists[i] = new Vector();
        }
    }

    /**
     * Dispatches one incoming stanza; a null argument is ignored. Presence, message and iq are
     * handled in turn, and within each the first matching branch wins. The order of the checks
     * therefore decides the outcome: for example, an iq carrying a roster query goes to
     * handleRoster and its id is never looked up among pending requests. Any other element name,
     * and any stanza that matches no branch, is dropped without a reply.
     */
    protected final void handleStanza(XmlParser aElement) {
        if (aElement == null) {
            return;
        }
        if (aElement.readName().equals("presence")) {
            boolean bGroupchat = false;
            XmlParser e;
            // Looks for an x child whose namespace starts with the multi-user chat prefix. The
            // scan advances the parser's child iteration, which is why handleMucPresence resets it
            // before walking the children again.
            while ((e = aElement.nextChild()) != null) {
                if (e.readName().equals("x") && e.getAttribute("xmlns").startsWith("http://jabber.org/protocol/muc")) {
                    bGroupchat = true;
                    break;
                }
            }
            
            String username = AppUtils.getDomainPart(aElement.getAttribute("from"));
            // Plain available presences (empty type) and unavailable ones go to handlePresence for
            // contacts, or to handleMucPresence when a room element was found. Other types such as
            // subscribed, unsubscribe or probe fall through every branch and are ignored.
            if (
                bGroupchat == false &&
                (
                    aElement.getAttribute("type").equals("") ||
                    aElement.getAttribute("type").equals("unavailable")
                )
            ) {
                handlePresence(aElement);
            } else if (
                bGroupchat == true &&
                (
                    aElement.getAttribute("type").equals("") ||
                    aElement.getAttribute("type").equals("unavailable")
                )
            ) {
                handleMucPresence(aElement);
            } else if (aElement.getAttribute("type").equals("error")) {
                // a room's error need not repeat the muc element (prosody leaves it out)
                callbacks.onRoomError(aElement.getAttribute("from"), aElement.getChild("error").getAttribute("code"), aElement.getChild("error").getChild("text").readText());
            } else if (bGroupchat == false && aElement.getAttribute("type").equals("subscribe")) {
                // Only subscribe requests without a room element reach here. Error presences were
                // already caught by the branch above, whether or not a room element was found.
                handleSubscribe(aElement);
            }
        } else if (aElement.readName().equals("message")) {
            // An error message is either the bounce of a tracked id, such as an in-band data
            // packet, or a failed chat message; the pending table decides which.
            if (aElement.getAttribute("type").equals("error")) {
                // check pending request
                if (pendingRequests.containsKey(aElement.getAttribute("id"))) {
                    String szRid = aElement.getAttribute("id");
                    String jid = aElement.getAttribute("from");
                    
                    int requestType = -1;
                    
                    requestType = ((Integer)pendingRequests.get(szRid)).intValue();
                   
                    // Only in-band data packets (type 2), which travel as messages, report a
                    // transfer error here. Any other tracked type that comes back under this id is
                    // just forgotten.
                    if (requestType == 2) {
                        callbacks.onTransferError(szRid, aElement.getChild("error"));
                    }
                    pendingRequests.remove(szRid);
                } else {
                    String szErrorMessage;
                    // Builds text such as "[Error:404] " followed by the error's text element when
                    // it has content, or else by the bounced message's body. With code 404, empty
                    // error text and body hi, the result is "[Error:404] hi".
                    szErrorMessage = "[Error:" + aElement.getChild("error").getAttribute("code") + "] ";
                    {
                        XmlParser err;
                        err = aElement;
                        String szErrChildName;
                        szErrChildName = "body";
                        
                        if (aElement.getChild("error").getChild("text").readText().length() > 0) {
                            err = aElement.getChild("error");
                            szErrChildName = "text";
                        }
                        szErrorMessage = szErrorMessage + err.getChild(szErrChildName).readText();
                    }
                    callbacks.onMessageError(aElement.getAttribute("from"), szErrorMessage);
                }
            } else {
                // in-band bytestream data
                if (aElement.getChild("data").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb")) {
                    // In-band data carried in a message passes false as the last argument, while
                    // the iq form further down passes true, so the callback can tell the two
                    // carriers apart.
                    callbacks.onIbbData(aElement.getAttribute("from"), aElement.getAttribute("id"), aElement.getChild("data"), false);
                } else if (aElement.getAttribute("type").equals("groupchat") && (aElement.getChild("subject").readText().length() > 0 || aElement.getChild("body").readText().length() > 0)) {
                    // A groupchat message counts only when it has a subject or a body. The
                    // timestamp comes from the x child's stamp when that is non-empty, or else
                    // from the delay child's stamp.
                    callbacks.onGroupchatMessage(aElement.getAttribute("from"), aElement.getChild("body").readText(), (aElement.getChild("x").getAttribute("stamp").length() > 0 ? aElement.getChild("x").getAttribute("stamp") : aElement.getChild("delay").getAttribute("stamp")), aElement.getChild("subject").readText());
                } else {
                    
                    // Chat states are reported before the body. composing wins over active or
                    // paused, and a message that carries both a state and a body raises both
                    // callbacks.
                    if (aElement.getChild("composing").toString().length() > 0) {
                        callbacks.onComposing(aElement.getAttribute("from"));
                    } else if (aElement.getChild("active").toString().length() > 0 || aElement.getChild("paused").toString().length() > 0) {
                        callbacks.onActive(aElement.getAttribute("from"));
                    }
                    if (aElement.getChild("body").readText().length() > 0) {
                        callbacks.onChatMessage(aElement.getAttribute("from"), aElement.getChild("body").readText());
                    }
                }
            }
        } else if (aElement.readName().equals("iq")) {
            //IQ Tag
            if (
                aElement.getChild("query").getAttribute("xmlns").equals("jabber:iq:roster") &&
                (
                    aElement.getAttribute("type").equals("result") ||
                    aElement.getAttribute("type").equals("set")
                )
            ) {
                // The flag is true for a result, which is the full roster answer, and false for a
                // set, which is a push of changed items.
                handleRoster(aElement.getChild("query"), aElement.getAttribute("type").equals("result"));
            } else if (
                aElement.getChild("query").getAttribute("xmlns").equals("g00g1e:shared-status") &&
                (
                    aElement.getAttribute("type").equals("result") ||
                    aElement.getAttribute("type").equals("set")
                )
            ) {
                // Both the answer to a request and an unrequested push of the shared status take
                // this path.
                handleSharedStatus(aElement);
            } else if (
                aElement.getChild("session").getAttribute("type").equals("initiate") &&
                aElement.getAttribute("type").equals("set")
            ) {
                // A session initiate is acknowledged and reported only when the sender's bare JID
                // is in roster. From anyone else it gets neither a result nor an error, and no
                // callback fires.
                String iqId = aElement.getAttribute("id");
                String fullJid = aElement.getAttribute("from");
                String sessionId = aElement.getChild("session").getAttribute("id");
                
                //check for roster entry
                String jid = toBareJid(fullJid);
                if (roster.containsKey(jid)) {
                    GroupInfo existing = (GroupInfo)roster.get(jid);
                    
                    // acknowledge the IQ
                    sendIqResult(fullJid, iqId);
                    
                    // inform main project about new session request
                    callbacks.onSessionInitiate(sessionId, fullJid, existing);
                }
            } else if (aElement.getChild("query").getAttribute("xmlns").equals("jabber:iq:version") && aElement.getAttribute("type").equals("get")) {
                // Answers a version query with a fixed client name and the application's
                // MIDlet-Version property. The os element holds the platform name, or the user
                // agent when that name is empty. The reply reuses the query's id so the asker can
                // match it.
                String appVersion = Talk.instance.getAppProperty("MIDlet-Version");
                send("<iq type='result' to='" + AppUtils.escapeXml(aElement.getAttribute("from")) + "' id='" + AppUtils.escapeXml(aElement.getAttribute("id")) + "'><query xmlns='jabber:iq:version'><name>Messenger</name><version>" +
                    AppUtils.escapeXml(appVersion) + "</version><os>" +
                    AppUtils.escapeXml(Talk.platformName.length() > 0 ? Talk.platformName : Talk.userAgent) + "</os></query></iq>");
            } else if (aElement.getChild("gtalk2voip").getChild("body").readText().length() > 0) {
                // gtalk2voip notification body
                callbacks.onGatewayMessage(aElement.getChild("gtalk2voip").getChild("body").readText());
            } else if (
                aElement.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/muc#owner") &&
                aElement.getAttribute("type").equals("result") &&
                aElement.getChild("query").getChild("x").getAttribute("xmlns").equals("jabber:x:data")
            ) {
                // room configuration form
                callbacks.onRoomConfigForm(aElement.getAttribute("from"), aElement.getChild("query").getChild("x"));
            } else if (aElement.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/muc#admin") && aElement.getAttribute("type").equals("result")) {
                // member list
                handleMemberList(aElement.getAttribute("from"), aElement.getChild("query"));
            } else if (aElement.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/disco#info") && aElement.getAttribute("type").equals("get")) {
                // service discovery info request
                callbacks.onDiscoInfoRequest(aElement.getAttribute("from"), aElement.getAttribute("id"));
            } else if (
                (
                    aElement.getChild("si").getAttribute("xmlns").equals("http://jabber.org/protocol/si") &&
                    aElement.getChild("si").getAttribute("profile").equals("http://jabber.org/protocol/si/profile/file-transfer")
                ) &&
                aElement.getAttribute("type").equals("set")
            ) {
                // incoming file offer
                callbacks.onFileOffer(aElement.getAttribute("from"), aElement.getAttribute("id"), aElement.getChild("si"));
            } else if (aElement.getChild("open").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb") && aElement.getAttribute("type").equals("set")) {
                // in-band bytestream open request
                callbacks.onIbbOpen(aElement.getAttribute("from"), aElement.getAttribute("id"), aElement.getChild("open"));
            } else if (aElement.getChild("data").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb") && aElement.getAttribute("type").equals("set")) {
                // in-band bytestream data
                callbacks.onIbbData(aElement.getAttribute("from"), aElement.getAttribute("id"), aElement.getChild("data"), true);
                
            } else if (aElement.getChild("close").getAttribute("xmlns").equals("http://jabber.org/protocol/ibb") && aElement.getAttribute("type").equals("set")) {
                // in-band bytestream close request
                callbacks.onIbbClose(aElement.getAttribute("from"), aElement.getAttribute("id"), aElement.getChild("close"));
            } else if (aElement.readName().equals("iq")) {
                // iq result for request
                if (pendingRequests.containsKey(aElement.getAttribute("id"))) {
                    // This last branch catches every remaining iq. Only those whose id is in
                    // pendingRequests are acted on, each by the type code stored when the request
                    // was sent, and the entry is removed after dispatch. An unmatched iq gets no
                    // reply.
                    String szRid = aElement.getAttribute("id");
                    String jid = aElement.getAttribute("from");
                    String type = aElement.getAttribute("type");
                    
                    int requestType = -1;
                    // containsKey has just confirmed the entry, and a Hashtable cannot hold null
                    // values, so the cast always finds an Integer and the -1 start value is always
                    // replaced.
                    requestType = ((Integer)pendingRequests.get(szRid)).intValue();
                    if (requestType != -1) {
                        if (requestType == 1) {
                            // in-band bytestream "open" request
                            if (type.equals("error")) {
                                callbacks.onTransferError(szRid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                // A successful open lets the caller start sending data blocks for
                                // that session.
                                callbacks.onIbbOpened(szRid);
                            }
                        } else if (requestType == 3) {
                            // in-band bytestream "close" request
                            if (type.equals("error")) {
                                // A successful close needs no callback; the id is simply removed
                                // below.
                                callbacks.onTransferError(szRid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                            }
                        } else if (requestType == 4) {
                            // file transfer initiation
                            if (type.equals("error")) {
                                callbacks.onTransferError(szRid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                // The si element of the accepting reply is passed on whole, and
                                // jid is the full sender address, not its bare form.
                                callbacks.onFileOfferAccepted(jid, szRid, aElement.getChild("si"));
                            }
                        } else if (requestType == 2) {
                            // in-band bytestream "data" error
                            if (type.equals("error")) {
                                callbacks.onTransferError(szRid, aElement.getChild("error"));
                            }
                        } else if (requestType == 5) {
                            // item discovery request
                            if (type.equals("error")) {
                                callbacks.onDiscoItemsError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                // Only the query child is handed on; the handler itself filters
                                // out items without a jid.
                                handleDiscoItems(jid, aElement.getChild("query"));
                            }
                        } else if (requestType == 6) {
                            // feature discovery request
                            if (type.equals("error")) {
                                callbacks.onDiscoInfoError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                handleDiscoInfo(jid, aElement.getChild("query"));
                            }
                        } else if (requestType == 7) {
                            // registration form request
                            if (type.equals("error")) {
                                callbacks.onRegisterFormError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                // The register query is passed on whole for the caller to build
                                // its form.
                                callbacks.onRegisterForm(jid, aElement.getChild("query"));
                            }
                        } else if (requestType == 8) {
                            // registration form submission
                            if (type.equals("error")) {
                                // A successful registration submit raises no callback; only errors
                                // are reported.
                                callbacks.onRegisterError(jid, aElement.getChild("error"));
                            }
                        } else if (requestType == 9) {
                            //command execute
                            if (type.equals("error")) {
                                callbacks.onCommandError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                // Every result of an executed command passes its command element
                                // on whole.
                                callbacks.onCommandResult(jid, aElement.getChild("command"));
                            }
                        } else if (requestType == 10) {
                            // search form request
                            if (type.equals("error")) {
                                callbacks.onSearchFormError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                callbacks.onSearchForm(jid, aElement.getChild("query"));
                            }
                        } else if (requestType == 11) {
                            // search form submission
                            if (type.equals("error")) {
                                callbacks.onSearchError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                callbacks.onSearchResult(jid, aElement.getChild("query"));
                            }
                        } else if (requestType == 12) {
                            // vCard request
                            if (type.equals("error")) {
                                callbacks.onVCardError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                callbacks.onVCard(jid, aElement.getChild("vCard"));
                            }
                        } else if (requestType == 14) {
                            // raw request
                            if (type.equals("error")) {
                                // Raw iqs report only errors; a successful result is silently
                                // dropped.
                                callbacks.onRawIqError(jid, aElement.getChild("error"));
                            }
                        }  else if (requestType == 16) {
                            // transport roster via disco#items
                            new StringBuffer().append("RESULT OF TRANSPORT ROSTER REQUEST: ").append(aElement.toString()).toString();
                            // A successful reply is handled, its id removed and the method
                            // returned from right here. Errors fall through to the shared removal
                            // below, so either way the id is gone.
                            if (type.equals("error")) {
                                callbacks.onTransportError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                handleYahooRoster(aElement.getChild("query"));
                                pendingRequests.remove(szRid);
                                return;
                            }
                        } else if (requestType == 15) {
                            // transport roster via ad-hoc command
                            new StringBuffer().append("RESULT OF TRANSPORT ROSTER REQUEST: ").append(aElement.toString()).toString();
                            if (type.equals("error")) {
                                callbacks.onTransportError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                // The whole iq is passed, not only the command, because the
                                // handler needs the from attribute to build contact JIDs.
                                handleTransportRoster(aElement);
                                pendingRequests.remove(szRid);
                                return;
                            }
                        } else if (requestType == 17) {
                            // transport registration
                            if (type.equals("error")) {
                                callbacks.onTransportError(jid, aElement.getChild("error"));
                            } else if (type.equals("result")) {
                                // After a successful transport registration, a directed presence
                                // with the current show and status is sent to the transport's
                                // address.
                                sendDirectedPresence(jid);
                            }
                        }    
                    }
                    pendingRequests.remove(szRid);
                }
            }
        }
    }
    
    /**
     * Maps both to 3, to to 2 and from to 1. Anything else, including none and an empty string,
     * gives 0.
     */
    private static byte parseSubscription(String subscription) {
        byte ret;
        ret = 0;
        if (subscription.equals("both")) {
            ret = 3;
        } else if (subscription.equals("to")) {
            ret = 2;
        } else if (subscription.equals("from")) {
            ret = 1;
        }
        return ret;
    }
    
    /**
     * Loads a roster delivered as discovery items. Each child's jid is reduced to a bare key; an
     * existing entry is reused, and a new one is named, classified and stored. Every item is then
     * pushed to onContactUpdate. The loaded callback with the fixed gateway name fires only when
     * at least one child was seen, so an empty list raises nothing.
     */
    private void handleYahooRoster(XmlParser aQuery) {
        GroupInfo el;
        XmlParser it = null;
        boolean bContinue = false;
        el = null;
        
        while ((it = aQuery.nextChild()) != null) {
            String jid = toBareJid(it.getAttribute("jid"));
            
            if (roster.containsKey(jid)) {
                el = (GroupInfo)roster.get(jid);
            } else {
                // text is set before classifyContact, which reads it and would throw on null.
                el = new GroupInfo();
                el.jid = jid;
                el.text = jid;
                el.name = unescapeJid(jid);
                el.network = classifyContact(el);
                
                roster.put(jid, el);
            }
            
            String subscription;
            subscription = "both";
            // An empty subscription attribute counts as both, giving 3.
            if (it.getAttribute("subscription").length() > 0) {
                subscription = it.getAttribute("subscription");
            } 
            el.subscription = JabberStanzaHandler.parseSubscription(subscription);
            
            if (it.getAttribute("name").length() > 0) {
                el.name = it.getAttribute("name");
            }
            new StringBuffer().append("PRESENCE (yahoo roster) el.jid=").append(el.jid).append(", el.status=").append(el.presence).toString();
            callbacks.onContactUpdate(el);
            bContinue = true;
        }
        
        if (bContinue) {
            callbacks.onTransportRosterLoaded("yahoo.talkonaut.com");
        }
    }
    
    private void handleTransportRoster(XmlParser aDiscoItemsCommand) {
        GroupInfo el = null;
        String jidHost = "";
        String jidPrefix = "";
        String nick = "";
        String subscription = "";
        String jid = null;
        boolean processed;
        XmlParser feature;
        XmlParser it;
    
        processed = false;
        
        // The sender, passed through toBareJid, becomes the domain part of every contact JID built
        // below.
        jidHost = toBareJid(aDiscoItemsCommand.getAttribute("from"));
        
        // Walks down to the command's x form; the item children are read from there.
        aDiscoItemsCommand = aDiscoItemsCommand.getChild("command");
        aDiscoItemsCommand = aDiscoItemsCommand.getChild("x");
        
        while ((it = aDiscoItemsCommand.nextChild()) != null) {
            if (it.readName().equals("item")) {
                new StringBuffer().append("PROCESS item=").append(it.toString()).toString();
                
                // reset attributes
                jidPrefix = "";
                // The values are reset for every item so that one item's nick or subscription
                // never carries over into the next.
                nick = "";
                subscription = "both";
        
                while ((feature = it.nextChild()) != null) {
                    if (feature.getAttribute("var").equals("legacyid")) {
                        jidPrefix = feature.getChild("value").readText();
                    } else if (feature.getAttribute("var").equals("nick")) {
                        nick = feature.getChild("value").readText();
                    } else if (feature.getAttribute("var").equals("subscription")) {
                        subscription = feature.getChild("value").readText();
                    }
                    continue;
                }
                
                if (jidPrefix.length() > 0) {
                    // An at sign inside the legacy id becomes a percent sign, so the result keeps
                    // a single at sign before the host. toLowerCase then makes the roster key
                    // case-insensitive in practice.
                    jid = AppUtils.replaceAll(jidPrefix, "@", "%") + "@" + jidHost;
                    jid = jid.toLowerCase();
                    
                    if (roster.containsKey(jid)) {
                        el = (GroupInfo)roster.get(jid);
                    } else {
                        el = new GroupInfo();
                        el.jid = jid;
                        el.text = jid;
                        el.name = unescapeJid(jid);
                        el.network = classifyContact(el);
                        
                        roster.put(jid, el);
                    }
                    
                    el.subscription = JabberStanzaHandler.parseSubscription(subscription);
                    
                    if (nick.length() > 0) {
                        el.name = nick;
                    }
                    
                    new StringBuffer().append("SEND PRESENCE el.jid=").append(el.jid).toString();
                    
                    callbacks.onContactUpdate(el);
                    
                    processed = true;
                }
            }
        }
        // The loaded callback fires only if at least one item had a legacyid.
        if (processed) {
            callbacks.onTransportRosterLoaded(jidHost);
        }
    }
    
    /**
     * Applies a roster query item by item. An item with subscription remove is dropped from roster
     * and the tabs are rebuilt. Any other item is reused or created, then gets its subscription,
     * optional name and group. For a full result nothing is reported per item, and onRosterLoaded
     * receives the whole table once at the end. For a push, each changed item goes to
     * onContactUpdate.
     */
    private void handleRoster(XmlParser aQuery, boolean fullRoster) {
        GroupInfo el = null;
        XmlParser item = null;
        String jid = null;
        String subscription = "";
        String name = "";
        
        // The first clause only clears el before each item and is always true; the loop ends when
        // the query has no more children.
        while ((el = null) == null && (item = aQuery.nextChild()) != null) {
            jid = toBareJid(item.getAttribute("jid"));
            subscription = item.getAttribute("subscription");
            // a removed item leaves the roster and the contact list
            if (subscription.equals("remove")) {
                roster.remove(jid);
                callbacks.rebuildTabs();
                continue;
            }
            name = item.getAttribute("name");
            // Only the first group child is read, so a contact placed in several groups keeps just
            // one of them.
            String groupName = item.getChild("group").readText();
            
            //add elements to hashtable
            if (roster.containsKey(jid)) {
                el = (GroupInfo)roster.get(jid);
            } else {
                el = new GroupInfo();
                el.jid = jid;
                el.text = jid;
                el.name = unescapeJid(jid);
                el.network = classifyContact(el);

                roster.put(jid, el);
            }
            
                
            // parseSubscription maps an empty or unknown value to 0.
            el.subscription = JabberStanzaHandler.parseSubscription(subscription);
            
            if (name.length() > 0) {
                el.name = name;
            }
            // group is overwritten on every update, even when the item carries no group element.
            el.group = groupName;
            
            // new roster item
            if (!fullRoster && el != null) {
                callbacks.onContactUpdate(el);
            }
        }
        // Removed items are not listed separately in this callback; the table passed already lacks
        // them.
        if (fullRoster) {
        
            callbacks.onRosterLoaded(roster);
        }
    }
    
    private static String unescapeJid(String aJid) {
        String domain = "";
        int atSlash = aJid.indexOf("@");
        if (atSlash != -1) {
            domain = aJid.substring(atSlash + 1);
        }
        if (domain.equals("gmail.com") || domain.equals("g00glemail.com") || domain.equals("talkonaut.com")) {
            return aJid.substring(0, atSlash);
        }
        
        // check for gtalk2voip
        if (domain.endsWith("gtalk2voip.com") || domain.endsWith("talkonaut.com")) {
            String node = aJid.substring(0, atSlash);
            if (node.indexOf('%') != -1) {
                return AppUtils.replaceAll(node, "%", "@");
            }
            return AppUtils.replaceAll(node, "_at_", "@");
        }
        if (domain.endsWith("gizmoproject.com")) {
            return aJid.substring(0, atSlash);
        }
        
        return aJid;
    }
    
    /**
     * Stores the item under its own jid field and replaces any entry with that key. Nothing is
     * sent to the server.
     */
    public final void addRosterItem(GroupInfo aItem) {
        roster.put(aItem.jid, aItem);
    }
    
    /**
     * Removes the entry from the local table only. The server roster is changed separately, for
     * example by unsubscribeContact.
     */
    public final void removeRosterItem(String aJid) {
        roster.remove(aJid);
    }
    
    /**
     * Updates a contact from a plain or unavailable presence. The entry is found by bare JID, or
     * created and stored. text then records the full sending JID, so the most recent resource
     * heard from wins. Presence is 0 for unavailable and otherwise the parseShow code, and label
     * takes the status text.
     */
    private void handlePresence(XmlParser aPresence) {
        String jid = aPresence.getAttribute("from");
        String username = toBareJid(jid);
        // Voice support is read from the ext attribute of the capabilities child: it counts when
        // the attribute contains voice-v1.
        boolean voiceEnabled = aPresence.getChild("c").getAttribute("ext").indexOf("voice-v1") != -1;
        String show = aPresence.getChild("show").readText();
        String status = aPresence.getChild("status").readText();
        byte presence = 0;
        GroupInfo el;
        
        // A status that starts with the one marker character tested here loses that character. The
        // length check before charAt keeps an empty status from throwing.
        if (status.length() > 0 && status.charAt(0) == '\u266b') {
            status = status.substring(1);
        }
        
        if (aPresence.getAttribute("type").equals("unavailable")) {
            presence = 0;
        } else {
            presence = parseShow(show);
        }
        
        el = null;
        
        if (roster.containsKey(username)) {
            el = (GroupInfo)roster.get(username);
        } else {
            // Unlike the roster handlers, a new entry here is stored before text and network are
            // set; both are filled in below, before the callback.
            el = new GroupInfo();
            el.jid = username;
            el.name = unescapeJid(username);
            roster.put(username, el);
        }
        el.text = jid;
        el.presence = presence;
        el.label = status;
        el.voiceEnabled = voiceEnabled;
        // network is recomputed on every presence because classifyContact looks at text, which now
        // holds the full JID with its resource.
        el.network = classifyContact(el);
        
        // Contacts classified as 9, 5 or 2 are marked voice capable whatever the capabilities
        // element said.
        if (el.network == 9 || el.network == 5 || el.network == 2) {
            el.voiceEnabled = true;
        }
        
        new StringBuffer().append("PRESENCE jid=").append(el.jid).append(", status=").append(el.presence).toString();
        
        callbacks.onContactUpdate(el);
    }
    
    /**
     * Turns incoming subscribe requests into at most one onSubscriptionRequest per contact, using
     * the compressed flag as an already-seen marker. The first request sets the flag, and later
     * requests are ignored while it stays set. An unknown sender first gets a new roster entry
     * with presence 1.
     */
    private void handleSubscribe(XmlParser aPresence) {
        String jid = aPresence.getAttribute("from");
        String username = toBareJid(jid);
        boolean shouldPresence = true;
        GroupInfo el;
        
        new StringBuffer().append("SUBSCRIBE from=").append(jid).toString();
    
        el = null;
                
        if (!roster.containsKey(username)) {
            el = new GroupInfo();
            el.jid = username;
            el.text = jid;
            el.name = unescapeJid(el.jid);
            el.network = classifyContact(el);
            el.presence = 1;

            roster.put(el.jid, el);
            
            new StringBuffer().append("SUBSCRIBE PRESENCE: ").append(jid).toString();
        } else {
            el = (GroupInfo)roster.get(username);
        }
        if (!el.compressed) {
            el.compressed = true;
            
            // check for roster subsync extension
            if (aPresence.getChild("x").getAttribute("xmlns").equals("http://sync.example/protocol/roster-subsync")) {
                String nick = aPresence.getChild("nick").readText();
                if (nick.length() > 0) {
                    el.name = nick;
                    updateRosterItem(el.jid, el.name, el.group);
                }
                if (el.jid.endsWith("icq.talkonaut.com") || el.jid.endsWith("aim.talkonaut.com") || el.jid.endsWith("msn.talkonaut.com") || el.jid.endsWith("yahoo.talkonaut.com")) {
                    el.compressed = false;
                    shouldPresence = false;
                }
            }
            
            if (shouldPresence) {
                callbacks.onSubscriptionRequest(el);
            }
        }
    }
    
    /**
     * Maps owner to 4, admin to 3, member to 2 and outcast to 1; anything else, including an empty
     * attribute, gives 0.
     */
    private static byte parseAffiliation(String s) {
        byte retval = 0;
        
        if (s.equals("owner")) {
            retval = 4;
            
        } else if (s.equals("admin")) {
            retval = 3;
            
        } else if (s.equals("member")) {
            retval = 2;
            
        } else if (s.equals("outcast")) {
            retval = 1;
            
        }
        return retval;
    }
    
    /**
     * Maps moderator to 3, participant to 2 and visitor to 1; anything else gives 0.
     */
    private static byte parseRole(String s) {
        byte retval = 0;
        
        if (s.equals("moderator")) {
            retval = 3;
        } else if (s.equals("participant")) {
            retval = 2;
        } else if (s.equals("visitor")) {
            retval = 1;
        }
        
        return retval;
    }
    
    /**
     * Reverses parseRole; 0 and any number outside 1 to 3 give none.
     */
    private static String roleToString(int i) {
        if (i == 3) {
            return "moderator";
        } else if (i == 2) {
            return "participant";
        } else if (i == 1) {
            return "visitor";
        } 
        return "none";
    }
    
    /**
     * Reverses parseAffiliation; 0 and any number outside 1 to 4 give none.
     */
    private static String affiliationToString(int i) {
        if (i == 4) {
            return "owner";
        } else if (i == 3) {
            return "admin";
        } else if (i == 2) {
            return "member";
        } else if (i == 1) {
            return "outcast";
        } 
        return "none";
    }
    
    /**
     * Builds a fresh table from a muc#admin result, keyed by bare JID, so a duplicate JID keeps
     * only the last item. The display name is the nick or, when that is empty, the JID. The table
     * goes to onMemberList, and roster is not touched.
     */
    private void handleMemberList(String room, XmlParser aQuery) {
        GroupInfo el = null;
        XmlParser e = null;
        String jid = null;
        byte affiliation = 0;
        byte role = 0;
        String nick = null;
        Hashtable list = new Hashtable();
        // The first clause only clears el before each item and is always true.
        while ((el = null) == null && (e = aQuery.nextChild()) != null) {
            jid = toBareJid(e.getAttribute("jid"));
            affiliation = parseAffiliation(e.getAttribute("affiliation"));
            role = parseRole(e.getAttribute("role"));
            nick = e.getAttribute("nick");
            el = new GroupInfo();
            el.jid = jid;
            el.text = jid;
            el.name = nick.length() > 0 ? nick : jid;
            el.affiliation = affiliation;
            el.role = role;
            list.put(jid, el);
        }

        callbacks.onMemberList(room, list);
    }
    
    /**
     * Reports the presence of one room occupant. The from address has the form room/nick: the bare
     * part names the room and the part after the slash is the nick. Occupants are looked up in
     * roster by full JID, but a newly made entry is never put into roster.
     */
    private void handleMucPresence(XmlParser aPresence) {
        GroupInfo el = null;
        byte presence = 0;
        byte role = 0;
        byte affiliation = 0;
        int action = 0;
        String jid = aPresence.getAttribute("from");
        String mucJid = toBareJid(jid);
        String nick = AppUtils.getAfterSlash(jid);
        String show = aPresence.getChild("show").readText();
        String status = aPresence.getChild("status").readText();
        String actor = "";
        String reason = "";
        XmlParser e;
        String ncode;
        
        // parse presence
        if (aPresence.getAttribute("type").equals("unavailable")) {
            presence = 0;
        } else {
            presence = parseShow(show);
        }
        
        // handleStanza already walked these children to find the room element, so the iteration
        // has to restart here or this loop would begin past it.
        aPresence.resetIteration();
        while ((e = aPresence.nextChild()) != null) {
            if (e.readName().equals("x") && e.getAttribute("xmlns").startsWith("http://jabber.org/protocol/muc")) {
                // parse affiliation/role
                e = e.getChild("item");
                affiliation = parseAffiliation(e.getAttribute("affiliation"));
                role = parseRole(e.getAttribute("role"));
                // actor holds the occupant's real JID when the room reveals one. It becomes
                // realJid, or null when empty.
                actor = e.getAttribute("jid");
                break;
            }
        }
        
        if (roster.containsKey(jid)) {
            el = (GroupInfo)roster.get(jid);
        } else {
            el = new GroupInfo();
            el.jid = jid;
            el.text = jid;
            el.subscription = 3;
            // Subscription 3 and network -1 mark the new occupant entry as a room member rather
            // than a classified contact.
            el.network = -1;
        }
        action = 0;
        reason = "";
        // The status code is read from the first x child's status. When unavailable, 301 (ban)
        // gives action 5 with the reason text, 303 (new nickname) gives action 3 with the new nick
        // as reason, 307 (kick) gives action 4 with the reason text, and anything else gives
        // action 2 with the status text. Any available presence is action 1.
        ncode = aPresence.getChild("x").getChild("status").getAttribute("code");
        
        if (presence == 0) {
            if (ncode.equals("301")) {
                action = 5;
                reason = aPresence.getChild("x").getChild("item").getChild("reason").readText();
            } else if (ncode.equals("303")) {
                action = 3;
                reason = aPresence.getChild("x").getChild("item").getAttribute("nick");
            } else if (ncode.equals("307")) {
                action = 4;
                reason = aPresence.getChild("x").getChild("item").getChild("reason").readText();
            } else {
                action = 2;
                reason = status;
            }
        } else {
            action = 1;
            reason = status;
        }
        el.presence = presence;
        el.label = status;
        el.name = nick;
        el.affiliation = affiliation;
        el.role = role;
        el.realJid = actor.length() > 0 ? actor : null;

        callbacks.onRoomPresence(mucJid, el, action, reason);
    }
    
    /**
     * Applies each child of the shared-status query. A status-list replaces one of the three
     * lists: away 0, default 1, dnd 2, and an unknown show key also 0. status sets statusMessage,
     * and show sets presenceState. Afterwards an empty message is replaced by the default text for
     * state 1 or 2, and onSharedStatusUpdate fires.
     */
    private void handleSharedStatus(XmlParser aIq) {
        XmlParser e = null;
        XmlParser query = aIq.getChild("query");
        while ((e = query.nextChild()) != null) {
            if (e.readName().equals("status-list")) {
                String key = e.getAttribute("show");
                int which = 0;
                if (key.equals("default")) {
                    which = 1;
                } else if (key.equals("dnd")) {
                    which = 2;
                } else if (key.equals("away")) {
                    which = 0;
                }
                // A new Vector is built for each list, so a list object a caller holds from
                // getStatusLists is replaced, not changed in place.
                Vector statusList = new Vector();
                XmlParser statusItem;
                while ((statusItem = e.nextChild()) != null) {
                    statusList.addElement(statusItem.readText());
                }
                if (which < statusLists.length) {
                    statusLists[which] = statusList;
                }
            } else if (e.readName().equals("status")) {
                statusMessage = e.readText();
            } else if (e.readName().equals("show")) {
                presenceState = parseShow(e.readText());
            }
        }
        
        // This mirrors sendSharedStatus, which sends the default texts as an empty status, so they
        // come back as the same local text.
        if (statusMessage.length() == 0) {
            if (presenceState == 1) {
                statusMessage = Strings.get(388);
            } else if (presenceState == 2) {
                statusMessage = Strings.get(389);
            }
        }
        callbacks.onSharedStatusUpdate();
    }
    
    /**
     * Collects the item children that have a non-empty jid into DiscoItem objects, in document
     * order, and passes them with the sender to onDiscoItems. name and node may be empty.
     */
    private void handleDiscoItems(String sender, XmlParser aQuery) {
        Vector items = new Vector();
        XmlParser e = null;
        String jid = null;
        String name = null;
        String node = null;
        DiscoItem item = null;

        while ((item = null) == null && (e = aQuery.nextChild()) != null) {
            if (e.readName().equals("item")) {
                jid = e.getAttribute("jid");
                name = e.getAttribute("name");
                node = e.getAttribute("node");
                if (jid.length() > 0) {
                    items.addElement(new DiscoItem(jid, name, node));
                }
            }
        }
        
        callbacks.onDiscoItems(sender, items);
    }
    
    /**
     * Identities go into a Vector as NameValue objects of category, type and name. Features go
     * into a Hashtable used as a set with empty values, so duplicates collapse and their order is
     * lost. The sender is not passed to the callback.
     */
    private void handleDiscoInfo(String sender, XmlParser aQuery) {
        Vector identities = new Vector();
        Hashtable features = new Hashtable();
        XmlParser e = null;
        String category = null;
        String type = null;
        String name = null;
        String feature = null;

        while ((e = aQuery.nextChild()) != null) {
            if (e.readName().equals("identity")) {
                category = e.getAttribute("category");
                type = e.getAttribute("type");
                name = e.getAttribute("name");
                identities.addElement(new NameValue(category, type, name));
            }
            if (e.readName().equals("feature")) {
                feature = e.getAttribute("var");
                if (feature.length() > 0) {
                    features.put(feature, "");
                }
            }
        }
        callbacks.onDiscoInfo(identities, features);
    }
    
    private static byte classifyContact(GroupInfo aGroup) {
        byte result = -1;
        
        // check for service address
        if (aGroup.jid.equals("service@messenger.example")) {
            return result;
        }

        //check for domain
        int i = aGroup.jid.indexOf("@");
        if (i == -1) {
            return result;
        }
        String ts = aGroup.jid.substring(i + 1);
        String contactName = aGroup.jid.substring(0, i);
        
        //check for talkonaut resource or domain
        if (aGroup.text.indexOf("/talkonaut") != -1 || ts.equals("talkonaut.com")) {
            return 7;
        }
        //check for configured conference rooms
        if (Settings.rooms.containsKey(aGroup.jid)) {
            return 1;
        }
        if (ts.endsWith("gtalk2voip.com")) {
            if (AppUtils.isNumericPhone(contactName)) {
                return 8;
            }
            if (ts.equals("msn.gtalk2voip.com")) {
                return 9;
            }
            if (ts.equals("yahoo.gtalk2voip.com")) {
                return 5;
            }
            return 10;
        }
        
        if (ts.startsWith("msn")) {
            result = 9;
        } else if (ts.startsWith("icq")) {
            result = 3;
        } else if (ts.startsWith("yahoo")) {
            result = 5;
        } else if (ts.startsWith("aim")) {
            result = 4;
        } else if (ts.endsWith("gizmoproject.com")) {
            result = 2;
        } else {
            result = 6;
        }
        return result;
    }
    
    /**
     * Returns the array itself, so a caller's changes show up in the next shared-status send.
     */
    public final Vector[] getStatusLists() {
        return statusLists;
    }
    
    /**
     * Returns the live table, not a copy, so a caller's changes affect every lookup made here.
     */
    public final Hashtable getRoster() {
        return roster;
    }
    
    public final int getPresenceState() {
        return presenceState;
    }
    
    public final String getStatusMessage() {
        return statusMessage;
    }
    
    public final int getPresencePriority() {
        return priority;
    }
    
    /**
     * Stores the new state, message and priority first, because the directed presences and room
     * joins below read them through the getters. On the one hard-coded host the shared-status iq
     * is used; elsewhere a broadcast presence is sent. A directed presence then goes to each
     * transport that has a configured username, and every room marked connect is joined again. The
     * sends are chained with &&, so after the first false no later stanza is sent and false is
     * returned.
     */
    public final boolean setPresence(int aState, String aMsg, int aPriority) {
        boolean result = false;
        presenceState = aState;
        statusMessage = aMsg;
        priority = aPriority;
        
        if (host.equals("talk.google.com")) {
            result = sendSharedStatus(aState, aMsg);
        } else {
            result = sendAvailablePresence(aState, aMsg, aPriority);
        }
        
        //target default transports
        if (Settings.msnUsername.length() > 0) {
            result = result && sendDirectedPresence("msn.talkonaut.com");
        }
        if (Settings.icqUsername.length() > 0) {
            result = result && sendDirectedPresence("icq.talkonaut.com");
        }
        if (Settings.yahooUsername.length() > 0) {
            result = result && sendDirectedPresence("yahoo.talkonaut.com");
        }
        if (Settings.aimUsername.length() > 0) {
            result = result && sendDirectedPresence("aim.talkonaut.com");
        }
        
        //MUC
        Enumeration ke;
        Room rec = null;
        String room = "";
        // Rooms come from Settings.rooms; a Hashtable gives no fixed enumeration order, so the
        // join order can vary between calls.
        ke = Settings.rooms.keys();
        while (ke.hasMoreElements()) {
            room = (String)ke.nextElement();
            rec = (Room)Settings.rooms.get(room);
            if (rec.connect) {
                result = result && joinRoom(room, rec.nick);
            }
        }
        
        return result;
    }
    
    /**
     * Broadcasts an available presence carrying only the capabilities element: no show, status or
     * priority.
     */
    public final boolean sendCapsPresence() {
        // broadcast presence with entity capabilities
        return send(new StringBuffer().append("<presence><c node='http://messenger.example/caps' ver='0.0.7' ext='voice-v1' xmlns='http://jabber.org/protocol/caps'/></presence>").toString());
    }
    
    /**
     * Sends the current show and status to one address, with capabilities but without priority.
     * State 1 gives an empty show element.
     */
    public final boolean sendDirectedPresence(String aRecipient) {
        return send(new StringBuffer().append("<presence ").append(" to='").append(AppUtils.escapeXml(aRecipient)).append("'><c node='http://messenger.example/caps' ver='0.0.7' ext='voice-v1' xmlns='http://jabber.org/protocol/caps'/><show>").append(AppUtils.escapeXml(presenceShowToString(getPresenceState()))).append("</show><status>").append(AppUtils.escapeXml(getStatusMessage())).append("</status></presence>").toString());
    }
    
    /**
     * A probe asks the server for that JID's current presence; the answer comes back through the
     * presence branch of handleStanza.
     */
    public final boolean sendPresenceProbe(String aJid) {
        return send(new StringBuffer().append("<presence to='").append(AppUtils.escapeXml(aJid)).append("' type='probe'/>").toString());
    }
    
    /**
     * Reverses parseShow for states 2 to 5. States 1 and 0, and any other value, give an empty
     * string, which the senders still wrap in a show element.
     */
    private static String presenceShowToString(int aState) {
        String showString = "";
        if (aState == 3) {
            showString = "away";
        } else if (aState == 4) {
            showString = "chat";
        } else if (aState == 2) {
            showString = "dnd";
        } else if (aState == 5) {
            showString = "xa";
        }
        // available maps to an empty show
        return showString;
    }
    
    /**
     * Unknown or empty show text counts as 1, the plain available state. Unavailable is decided by
     * the callers from the type attribute, never here.
     */
    private static byte parseShow(String aShow) {
        byte newShow = 0;
        
        newShow = 1;
        
        if (aShow.equals("away")) {
            newShow = 3;
        } else if (aShow.equals("chat")) {
            newShow = 4;
        } else if (aShow.equals("dnd")) {
            newShow = 2;
        } else if (aShow.equals("xa")) {
            newShow = 5;
        }
        return newShow;
    }
    
    /**
     * Broadcast presence with capabilities, show, status and priority; returns whatever send
     * returns.
     */
    private boolean sendAvailablePresence(int aState, String aStatus, int aPriority) {
        String showString = presenceShowToString(aState);
        
        if (send(new StringBuffer().append("<presence><c node='http://messenger.example/caps' ver='0.0.7' ext='voice-v1' xmlns='http://jabber.org/protocol/caps'/><show>").append(AppUtils.escapeXml(showString)).append("</show><status>").append(AppUtils.escapeXml(aStatus)).append("</status><priority>").append(aPriority).append("</priority></presence>").toString())) {
            return true;
        }
        return false;
    }
    
    /**
     * The presenceState parameter hides the field of the same name. setPresence passes the value
     * it has just stored, so the two agree.
     */
    private boolean sendSharedStatus(int presenceState, String aStatus) {
        // default messages, and those of states without a list (away, chat, xa), are not stored in the status lists
        if (presenceState < statusLists.length && !(presenceState == 1 && aStatus.equals(Strings.get(388)))) {
            if (!(presenceState == 2 && aStatus.equals(Strings.get(389)))) {
                // drop the oldest entry of full lists
                for (int i = 1; i < 3; ++i) {
                    if (statusLists[i].size() >= 5) {
                        statusLists[i].removeElementAt(0);
                    }
                }
                
                // add status to target list if there isn't an existing
                // status message just like it
                boolean alreadyExists = false;
                // Duplicates are found by exact, case-sensitive string equality.
                for (int i = 0; i < statusLists[presenceState].size(); ++i) {
                    if (((String)statusLists[presenceState].elementAt(i)).equals(aStatus)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) {
                    statusLists[presenceState].addElement(aStatus);

                }
            }
        }
        
        // build status stanza
        StringBuffer stanza = new StringBuffer();
        String groupName = null;
        String showString = presenceShowToString(presenceState);
        String remapStatus = aStatus;
        // The default texts are sent as an empty status; handleSharedStatus turns an empty status
        // back into the same local text.
        if ((presenceState == 1 && aStatus.equals(Strings.get(388))) || (presenceState == 2 && aStatus.equals(Strings.get(389)))) {
            remapStatus = "";
        }
        stanza = stanza.append("<iq type='set' id='").append(nextId()).append("'><query xmlns='g00g1e:shared-status'><status>").append(AppUtils.escapeXml(remapStatus)).append("</status><show>").append(AppUtils.escapeXml(showString)).append("</show>");
        // Only list 1 (default) and list 2 (dnd) are written back; list 0 is never sent.
        for (int i = 1; i < 3; ++i) {
            groupName = "";
            if (i == 1) {
                groupName = "default";
            } else if (i == 2) {
                groupName = "dnd";
            }
            stanza = stanza.append("<status-list show='").append(groupName).append("'>");
            for (int j = 0; j < statusLists[i].size(); ++j) {
                String currentStatus = (String)statusLists[i].elementAt(j);
                stanza = stanza.append("<status>").append(AppUtils.escapeXml(currentStatus)).append("</status>");
            }
            stanza = stanza.append("</status-list>");
        }
        stanza = stanza.append("</query></iq>");
        if (send(stanza.toString())) {
            return true;
        }
        return false;
    }
    
    /**
     * Refuses or revokes the contact's subscription to the user's presence.
     */
    public final boolean sendUnsubscribed(String aJid) {
        return send("<presence to='" + AppUtils.escapeXml(aJid) + "' type='unsubscribed'/>");
    }
    
    /**
     * Accepts the request and then asks for the reverse subscription. The second send happens only
     * if the first one succeeded.
     */
    public final boolean sendSubscribed(String aJid) {
        boolean result = false;
        result = send("<presence to='" + AppUtils.escapeXml(aJid) + "' type='subscribed'/>");
        
        // send subscribe request after accepting
        result = result && send("<presence to='" + AppUtils.escapeXml(aJid) + "' type='subscribe'/>");
        
        return result;
    }
    
    /**
     * Same as addContactWithGroup with an empty group.
     */
    public final boolean addContact(String aJid, String aAlias) {
        return addContactWithGroup(aJid, aAlias, "");
    }
    
    /**
     * Sends the roster set, pre-approves the contact's subscription and then asks to subscribe, in
     * that order, stopping at the first failed send. name is left out when the alias is empty, but
     * a group element is always written, empty when no group is given.
     */
    public final boolean addContactWithGroup(String aJid, String aAlias, String aGroup) {
        boolean result = false;
        result = send("<iq type='set' id='" + nextId() + "' ><query xmlns='jabber:iq:roster'><item jid='" + AppUtils.escapeXml(aJid) + "'" + (aAlias.length() > 0 ? (" name='" + AppUtils.escapeXml(aAlias) + "'") : "") + "><group>" + AppUtils.escapeXml(aGroup) + "</group></item></query></iq>");
        
        //send subscribed
        result = result && send("<presence to='" + AppUtils.escapeXml(aJid) + "' type='subscribed'/>");
        
        // send subscribe after
        result = result && send("<presence to='" + AppUtils.escapeXml(aJid) + "' type='subscribe'/>");
        return result;
    }
    
    /**
     * Roster set that omits the name when the alias is empty; handleSubscribe uses it to store a
     * nick received with a request.
     */
    private boolean updateRosterItem(String aJid, String aAlias, String aGroup) {
        return send("<iq type='set' id='" + nextId() + "' ><query xmlns='jabber:iq:roster'><item jid='" + AppUtils.escapeXml(aJid) + "'" + (aAlias.length() > 0 ? (" name='" + AppUtils.escapeXml(aAlias) + "'") : "") + "><group>" + AppUtils.escapeXml(aGroup) + "</group></item></query></iq>");
    }
    
    /**
     * Unlike updateRosterItem, it always writes a name attribute, empty when the alias is empty.
     */
    public final boolean setRosterItem(String aJid, String aAlias, String aGroup) {
        return send("<iq type='set' id='" + nextId() + "' ><query xmlns='jabber:iq:roster'><item jid='" + AppUtils.escapeXml(aJid) + "' name='" + AppUtils.escapeXml(aAlias) + "' " + "><group>" + AppUtils.escapeXml(aGroup) + "</group></item></query></iq>");
    }
    
    /**
     * Sends unsubscribe and then a roster remove. The local entry stays until handleRoster
     * receives a push with subscription remove.
     */
    public final boolean unsubscribeContact(String aJid) {
        boolean result = false;
        result = send("<presence to='" + AppUtils.escapeXml(aJid) + "' type='unsubscribe'/>");
        result = result && send("<iq type='set' id='" + nextId() + "' ><query xmlns='jabber:iq:roster'><item jid='" + AppUtils.escapeXml(aJid) + "' subscription='remove'></item></query></iq>");
        return result;
    }
    
    /**
     * Each chat message also carries the active chat state.
     */
    public final boolean sendChatMessage(String aJid, String aBody) {
        long tsLong = System.currentTimeMillis(); 

        boolean result = false;
        result = send("<message to='" + AppUtils.escapeXml(aJid) + "' type='chat' ><body>" + AppUtils.escapeXml(aBody) + "</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
        return result;
    }
    
    public final void sendComposing(String aJid) {
        send("<message to='" + AppUtils.escapeXml(aJid) + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
    }
    
    public final void sendActive(String aJid) {
        send("<message to='" + AppUtils.escapeXml(aJid) + "' type='chat'><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
    }
    
    /**
     * Empty result iq; handleStanza uses it to acknowledge a session initiate.
     */
    public final boolean sendIqResult(String aSender, String aId) {
        return send("<iq type='result' to='" + AppUtils.escapeXml(aSender) + "' id='" + AppUtils.escapeXml(aId) + "'/>");
    }
    
    /**
     * Tracked as 17, so a successful reply triggers a directed presence to the same address and an
     * error reaches onTransportError.
     */
    public final boolean sendRegister(String aJid, String aUsername, String aPassword) {
        String regId = "" + nextId();
        String stanza = "<iq type='set' to='" + AppUtils.escapeXml(aJid) + "' id='" + regId + "'><query xmlns='jabber:iq:register'><username>" + AppUtils.escapeXml(aUsername) + "</username><password>" + AppUtils.escapeXml(aPassword) + "</password></query></iq>";
        pendingRequests.put(regId, new Integer(17));
        return send(stanza);
    }
    
    /**
     * Unsubscribes from the transport, asks it to remove the registration and drops it from the
     * server roster. Send results are ignored, so the method always returns true.
     */
    public final boolean removeAccount(String aJid) {
        send("<presence to='" + AppUtils.escapeXml(aJid) + "' type='unsubscribe'/>");
        send("<iq type='set' to='" + AppUtils.escapeXml(aJid) + "' id='" + nextId() + "'><query xmlns='jabber:iq:register'><remove/></query></iq>");
        send("<iq type='set' id='" + nextId() + "' ><query xmlns='jabber:iq:roster'><item jid='" + AppUtils.escapeXml(aJid) + "' subscription='remove'></item></query></iq>");
        return true;
    }
    
    /**
     * Joins without the room's message history.
     */
    public final boolean joinRoom(String aRoom, String aRoomNick) {
        return joinRoomWithHistory(aRoom, aRoomNick, false);
    }
    
    /**
     * Joins as room/nick with the current show and status. history maxstanzas 0 asks the room to
     * skip past messages unless aWantHistory is true.
     */
    public final boolean joinRoomWithHistory(String aRoom, String aRoomNick, boolean aWantHistory) {
        boolean result = false;
        String sjid = aRoom + "/" + aRoomNick;
        String stanza = "<presence to='" + AppUtils.escapeXml(sjid) + "'><x xmlns='http://jabber.org/protocol/muc'>" + (aWantHistory ? "" : "<history maxstanzas='0'/>") + "</x><show>" + AppUtils.escapeXml(presenceShowToString(getPresenceState())) + "</show><status>" + AppUtils.escapeXml(getStatusMessage()) + "</status></presence>";
        
        result = send(stanza);
        return result;
    }
    
    /**
     * The unavailable presence goes to the same room/nick address used to join.
     */
    public final boolean leaveRoom(String aRoom, String aRoomNick) {
        String sjid = aRoom + "/" + aRoomNick;
        String stanza = "<presence to='" + AppUtils.escapeXml(sjid) + "' type='unavailable'/>";
        return send(stanza);
    }
    
    public final boolean sendGroupchatMessage(String aRoom, String aBody) {
        boolean result = false;
        result = send("<message to='" + AppUtils.escapeXml(aRoom) + "' type='groupchat' ><body>" + AppUtils.escapeXml(aBody) + "</body></message>");
        return result;
    }
    
    /**
     * A groupchat message that carries only a subject element sets the room topic.
     */
    public final boolean setRoomSubject(String aRoom, String aBody) {
        boolean result = false;
        result = send("<message to='" + AppUtils.escapeXml(aRoom) + "' type='groupchat' ><subject>" + AppUtils.escapeXml(aBody) + "</subject></message>");
        return result;
    }
    
    /**
     * Not tracked in pendingRequests, so any reply to it finds no matching id and is dropped.
     */
    public final boolean sendSessionMessage(String aSendTo, String aBody) {
        return send("<iq id='" + nextId() + "' type='set' to='" + AppUtils.escapeXml(aSendTo) + "'><msg xmlns='http://www.messenger.example/session'><body>" + AppUtils.escapeXml(aBody) + "</body></msg></iq>");
    }
    
    /**
     * Tracked as 12; the vCard element of the result goes to onVCard.
     */
    public final boolean requestVCard(String aJid) {
        String rid = "" + nextId();
        String stanza = "<iq to='" + AppUtils.escapeXml(aJid) + "' type='get' id='" + rid + "'><vCard xmlns='vcard-temp'/></iq>";
        pendingRequests.put(rid, new Integer(12));
        return send(stanza);
    }
    
    /**
     * With no to attribute the request goes to the user's own account, and the reply is tracked
     * like any other vCard request.
     */
    public final boolean requestOwnVCard() {
        String rid = "" + nextId();
        String stanza = "<iq type='get' id='" + rid + "'><vCard xmlns='vcard-temp'/></iq>";
        pendingRequests.put(rid, new Integer(12));
        return send(stanza);
    }
    
    /**
     * aContent is inserted as is, without escaping, so it must already be well-formed XML. The iq
     * has no to attribute and is tracked as 14, so only errors are reported.
     */
    public final boolean sendRawIq(String aContent) {
        String rid = "" + nextId();
        String stanza = "<iq type='set' id='" + rid + "'>" + aContent + "</iq>";
        pendingRequests.put(rid, new Integer(14));
        return send(stanza);
    }
    
    /**
     * aFull is split at the slash: the part before it addresses the room, and the part after it is
     * the occupant's nick.
     */
    public final boolean setOccupantRole(String aFull, int aRole, String aText) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(AppUtils.getBeforeSlash(aFull)) + "' type='set'><query xmlns='http://jabber.org/protocol/muc#admin'><item nick='" + AppUtils.escapeXml(AppUtils.getAfterSlash(aFull)) + "' role='" + roleToString(aRole) + "'><reason>" + AppUtils.escapeXml(aText) + "</reason></item></query></iq>";
        return send(stanza);
    }
    
    /**
     * Only the part of aRoom before any slash is used as the address.
     */
    public final boolean setAffiliation(String aRoom, String aJid, int aAffiliation, String aText) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(AppUtils.getBeforeSlash(aRoom)) + "' type='set'><query xmlns='http://jabber.org/protocol/muc#admin'><item jid='" + AppUtils.escapeXml(aJid) + "' affiliation='" + affiliationToString(aAffiliation) + "'><reason>" + AppUtils.escapeXml(aText) + "</reason></item></query></iq>";
        return send(stanza);
    }
    
    /**
     * Not tracked; the result still reaches handleMemberList through the muc#admin branch, which
     * matches any result of that namespace.
     */
    public final boolean requestAffiliationList(String aRoom, int aAffiliation) {
        String stanza = "<iq id='" + nextId() + "' to='" + AppUtils.escapeXml(aRoom) + "' type='get'><query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='" + affiliationToString(aAffiliation) + "'/></query></iq>";
        return send(stanza);
    }
    
    /**
     * Writes one item per member with its jid and the affiliation name of its number; items appear
     * in the table's enumeration order.
     */
    public final boolean sendAffiliationList(String aRoom, Hashtable aMembers) {
        String id = "" + nextId();
        Enumeration elements = null;
        GroupInfo member = null;
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRoom) + "' type='set'><query xmlns='http://jabber.org/protocol/muc#admin'>";
        for (elements = aMembers.elements(); elements.hasMoreElements();) {
            member = (GroupInfo)elements.nextElement();
            stanza = stanza + "<item jid='" + AppUtils.escapeXml(member.jid) + "' affiliation='" + affiliationToString(member.affiliation) + "'/>";
        }
        stanza = stanza + "</query></iq>";
        return send(stanza);
    }
    
    /**
     * Not tracked; the form returns through the muc#owner branch of handleStanza.
     */
    public final boolean requestRoomConfig(String aRoom) {
        String stanza = "<iq id='" + nextId() + "' to='" + AppUtils.escapeXml(aRoom) + "' type='get'><query xmlns='http://jabber.org/protocol/muc#owner'/></iq>";
        return send(stanza);
    }
    
    /**
     * aBody goes into the query unescaped and must already be well-formed XML.
     */
    public final boolean submitRoomConfig(String aRoom, String aBody) {
        String stanza = "<iq id='" + nextId() + "' to='" + AppUtils.escapeXml(aRoom) + "' type='set'><query xmlns='http://jabber.org/protocol/muc#owner'>" + aBody + "</query></iq>";
        return send(stanza);
    }
    
    /**
     * The node attribute is written only when aNode is non-empty; the result goes to
     * handleDiscoItems.
     */
    public final boolean requestDiscoItems(String aRecipient, String aNode) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRecipient) + "' type='get'><query xmlns='http://jabber.org/protocol/disco#items' " + (aNode.length() > 0 ? ("node='" + AppUtils.escapeXml(aNode) + "'") : "") + "/></iq>";
        pendingRequests.put(id, new Integer(5));
        return send(stanza);
    }
    
    /**
     * Tracked as 6; the result goes to handleDiscoInfo and an error goes to onDiscoInfoError.
     */
    public final boolean requestDiscoInfo(String aRecipient, String aNode) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRecipient) + "' type='get'><query xmlns='http://jabber.org/protocol/disco#info' " + (aNode.length() > 0 ? ("node='" + AppUtils.escapeXml(aNode) + "'") : "") + "/></iq>";
        pendingRequests.put(id, new Integer(6));
        return send(stanza);
    }
    
    /**
     * Tracked as 7; the query of the result goes whole to onRegisterForm.
     */
    public final boolean requestRegisterForm(String aRecipient) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRecipient) + "' type='get'><query xmlns='jabber:iq:register'/></iq>";
        pendingRequests.put(id, new Integer(7));
        return send(stanza);
    }
    
    /**
     * aData is inserted unescaped; only errors of this submit are reported.
     */
    public final boolean submitRegistration(String aRecipient, String aData) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRecipient) + "' type='set'><query xmlns='jabber:iq:register'>" + aData + "</query></iq>";
        pendingRequests.put(id, new Integer(8));
        return send(stanza);
    }
    
    /**
     * sessionid and action are written only when non-empty; aData goes in unescaped.
     */
    public final boolean sendCommand(String aRecipient, String aNode, String aAction, String aSessionId, String aData) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRecipient) + "' type='set'><command xmlns='http://jabber.org/protocol/commands' node='" + AppUtils.escapeXml(aNode) + "'" + (aSessionId.length() > 0 ? (" sessionid='" + AppUtils.escapeXml(aSessionId) + "'") : "") + (aAction.length() > 0 ? (" action='" + AppUtils.escapeXml(aAction) + "'") : "") + ">" + aData + "</command></iq>";
        pendingRequests.put(id, new Integer(9));
        return send(stanza);
    }
    
    /**
     * Tracked as 10; the query of the result goes to onSearchForm.
     */
    public final boolean requestSearchForm(String aRecipient) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRecipient) + "' type='get'><query xmlns='jabber:iq:search'/></iq>";
        pendingRequests.put(id, new Integer(10));
        return send(stanza);
    }
    
    /**
     * Tracked as 11; aData is inserted unescaped.
     */
    public final boolean submitSearch(String aRecipient, String aData) {
        String id = "" + nextId();
        String stanza = "<iq id='" + id + "' to='" + AppUtils.escapeXml(aRecipient) + "' type='set'><query xmlns='jabber:iq:search'>" + aData + "</query></iq>";
        pendingRequests.put(id, new Integer(11));
        return send(stanza);
    }
    
    /**
     * Answers a disco#info request under its own id. The loop runs from the last element down, so
     * features appear in the reverse of the Vector's order.
     */
    public final boolean sendDiscoInfoResult(String aSendTo, String aSid, Vector aFeatures) {
        String stanza = "<iq id='" + AppUtils.escapeXml(aSid) + "' to='" + AppUtils.escapeXml(aSendTo) + "' type='result'>";
        stanza = stanza + "<query xmlns='http://jabber.org/protocol/disco#info'>";
        for (int i = aFeatures.size() - 1; i >= 0; --i) {
            stanza = stanza + "<feature var='" + AppUtils.escapeXml((String)aFeatures.elementAt(i)) + "'/>";
        }
        stanza = stanza + "</query>";
        stanza = stanza + "</iq>";
        return send(stanza);
    }
    
    /**
     * Always selects in-band bytestreams as the stream method, and reuses the offer's id so the
     * sender can match the acceptance.
     */
    public final boolean sendSiAccept(String aSendTo, String aSid) {
        String stanza = "<iq id='" + AppUtils.escapeXml(aSid) + "' to='" + AppUtils.escapeXml(aSendTo) + "' type='result'>";
        stanza = stanza + "<si xmlns='http://jabber.org/protocol/si'>";
        stanza = stanza + "<feature xmlns='http://jabber.org/protocol/feature-neg'>";
        stanza = stanza + "<x xmlns='jabber:x:data' type='submit'>";
        stanza = stanza + "<field var='stream-method'><value>http://jabber.org/protocol/ibb</value></field>";
        stanza = stanza + "</x>";
        stanza = stanza + "</feature>";
        stanza = stanza + "</si>";
        stanza = stanza + "</iq>";
        return send(stanza);
    }
    
    /**
     * Code 4 maps to bad-request.
     */
    public final boolean sendBadRequestError(String aSendTo, String aSid) {
        return sendIqError(aSendTo, aSid, 4);
        
    }
    
    /**
     * Code 6 has no case in errorConditionName and falls to the default, forbidden.
     */
    public final boolean sendForbiddenError(String aSendTo, String aSid) {
        return sendIqError(aSendTo, aSid, 6);
    }
    
    /**
     * Code 7 maps to remote-server-timeout.
     */
    public final boolean sendTimeoutError(String aSendTo, String aSid) {
        return sendIqError(aSendTo, aSid, 7);
    }
    
    /**
     * The caller's aSid serves as both iq id and pending key, tracked as 4, so the reply reaches
     * onFileOfferAccepted or onTransferError. Only in-band bytestreams are offered. The file size
     * is written as a decimal int.
     */
    public final boolean sendFileOffer(String aSendTo, String aSid, String aSessionId, String aFileName, int aFileSize) {
        boolean result = false;
        String stanza = "<iq id='" + AppUtils.escapeXml(aSid) + "' to='" + AppUtils.escapeXml(aSendTo) + "' type='set'>";
        stanza = stanza + "<si xmlns='http://jabber.org/protocol/si' id='" + AppUtils.escapeXml(aSessionId) + "' profile='http://jabber.org/protocol/si/profile/file-transfer'>";
        stanza = stanza + "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='" + AppUtils.escapeXml(aFileName) + "' size='" + aFileSize + "'/>";
        stanza = stanza + "<feature xmlns='http://jabber.org/protocol/feature-neg'>";
        stanza = stanza + "<x xmlns='jabber:x:data' type='submit'>";
        stanza = stanza + "<field var='stream-method' type='list-single'>";
        stanza = stanza + "<option><value>http://jabber.org/protocol/ibb</value></option>";
        stanza = stanza + "</field>";
        stanza = stanza + "</x>";
        stanza = stanza + "</feature>";
        stanza = stanza + "</si>";
        stanza = stanza + "</iq>";
        pendingRequests.put(aSid, new Integer(4));
        result = send(stanza);
        
        return result;
    }

    /**
     * Tracked as 1; a result reaches onIbbOpened and an error reaches onTransferError.
     */
    public final boolean sendIbbOpen(String aSendTo, String aId, String aSessionId, int aBlockSize) {
        boolean result = false;
        String stanza = "<iq id='" + AppUtils.escapeXml(aId) + "' to='" + AppUtils.escapeXml(aSendTo) + "' type='set'>";
        stanza = stanza + "<open xmlns='http://jabber.org/protocol/ibb' sid='" + AppUtils.escapeXml(aSessionId) + "' block-size='" + aBlockSize + "'/>";
        stanza = stanza + "</iq>";
        pendingRequests.put(aId, new Integer(1));
        result = send(stanza);
        
        return result;
    }
    
    /**
     * Sent as a message and tracked as 2, so a bounced error message reaches onTransferError.
     * aBase64Data is appended unescaped; base64 text holds no characters that XML needs escaped.
     */
    public final boolean sendIbbData(String aSendTo, String aId, String aSessionId, int aSequenceNumber, String aBase64Data) {
        boolean result = false;
        String stanza = "<message id='" + AppUtils.escapeXml(aId) + "' to='" + AppUtils.escapeXml(aSendTo) + "'>";
        stanza = stanza + "<data xmlns='http://jabber.org/protocol/ibb' sid='" + AppUtils.escapeXml(aSessionId) + "' seq='" + aSequenceNumber + "'>";
        stanza = stanza + aBase64Data;
        stanza = stanza + "</data>";
        stanza = stanza + "</message>";
        pendingRequests.put(aId, new Integer(2));
        result = send(stanza);
        
        return result;
    }
    
    /**
     * Tracked as 3; only an error raises a callback.
     */
    public final boolean sendIbbClose(String aSendTo, String aId, String aSessionId) {
        boolean result = false;
        String stanza = "<iq id='" + AppUtils.escapeXml(aId) + "' to='" + AppUtils.escapeXml(aSendTo) + "' type='set'>";
        stanza = stanza + "<close xmlns='http://jabber.org/protocol/ibb' sid='" + AppUtils.escapeXml(aSessionId) + "'/>";
        stanza = stanza + "</iq>";
        pendingRequests.put(aId, new Integer(3));
        result = send(stanza);
        
        return result;
    }
    
    /**
     * Maps the internal codes 1 to 5 and 7 to error condition names. Code 6, and any other
     * unlisted value such as 0, gives forbidden.
     */
    private static String errorConditionName(int aErrorCode) {
        String ec = "forbidden";
        
        switch (aErrorCode) {
        case 1:
            ec = "feature-not-implemented";
            break;
        case 2:
            ec = "not-allowed";
            break;
        case 3:
            ec = "not-authorized";
            break;    
        case 4:
            ec = "bad-request";
            break;    
        case 5:
            ec = "internal-server-error";
            break;
        case 7:
            ec = "remote-server-timeout";
            break;
        }
        
        return ec;
        
    }
    
    /**
     * The error type is always cancel, whatever the condition.
     */
    public final boolean sendIqError(String aSendTo, String aSid, int aErrorCode) {
        boolean result = false;
        String ec = errorConditionName(aErrorCode);
        String stanza = "<iq to='" + AppUtils.escapeXml(aSendTo) + "' id='" + AppUtils.escapeXml(aSid) + "' type='error'>";
        stanza = stanza + "<error type='cancel'><" + ec + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
        stanza = stanza + "</iq>";
        
        result = send(stanza);
        return result;
    }
    
    /**
     * Same error body as sendIqError, wrapped in a message for errors about message stanzas.
     */
    public final boolean sendMessageError(String aSendTo, String aSid, int aErrorCode) {
        boolean result = false;
        String ec = errorConditionName(aErrorCode);
        String stanza = "<message to='" + AppUtils.escapeXml(aSendTo) + "' id='" + AppUtils.escapeXml(aSid) + "' type='error'>";
        stanza = stanza + "<error type='cancel'><" + ec + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
        stanza = stanza + "</message>";
        
        result = send(stanza);
        return result;
    }
    
    /**
     * The initiator attribute is set to aSendTo, and the target is aTarget joined to a fixed
     * domain and resource.
     */
    public final boolean sendSessionRedirect(String aSid, String aSendTo, String aTarget) {
        return send("<iq to='" + AppUtils.escapeXml(aSendTo) + "' type='set' id='" + nextId() + "' ><session type='redirect' id='" + AppUtils.escapeXml(aSid) + "' initiator='" + AppUtils.escapeXml(aSendTo) + "' xmlns='http://www.messenger.example/session'><target name='" + AppUtils.escapeXml(aTarget) + "@messenger.example/MSGR' /></session></iq>");
    }
    
    /**
     * Asks for the roster node over item discovery, tracked as 16.
     */
    public final boolean requestTransportRoster(String aTo) {
        String qid = "" + nextId();
        String stanza = "<iq to='" + AppUtils.escapeXml(aTo) + "' type='get' id='" + qid + "'><query xmlns='http://jabber.org/protocol/disco#items' node='roster'/></iq>";
        pendingRequests.put(qid, new Integer(16));
        return send(stanza);
    }
    
    /**
     * Runs the retrieveroster command, tracked as 15; the result is read by handleTransportRoster
     * from the command's form.
     */
    public final boolean requestRosterViaCommand(String aTo) {
        String rid = "" + nextId();
        String stanza = "<iq type='set' to='" + AppUtils.escapeXml(aTo) + "' id='" + rid + "'><command xmlns='http://jabber.org/protocol/commands' node='retrieveroster' action='execute'></command></iq>";
        pendingRequests.put(rid, new Integer(15));
        return send(stanza);
    }

}
