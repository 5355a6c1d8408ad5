-- Stand-in: one of the operator's IM gateways (MSN, ICQ, Yahoo, AIM), loaded as the component module of
-- msn./icq./yahoo./aim.<operator domain> (operator.cfg.lua). No legacy network behind it: a registered
-- legacy id has two made-up buddies computed from the id, kept in memory until the server stops.
--   disco#info            identity gateway/<kind>, features register, commands, disco#items
--   jabber:iq:register    get: the form; set: username + password (an ICQ id must be digits, else
--                         not-acceptable), answered with a result, then a roster-subsync subscribe
--                         presence with <nick> from each buddy; set <remove/>: forgets the id
--   presence to the host  presence back from the host and each buddy (unavailable for unavailable)
--   disco#items node 'roster', ad-hoc 'retrieveroster'   the buddies (legacyid, nick, subscription);
--                         (none while no id is registered)
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local host = module.host;
local kind = host:match("^(%a+)%.") or "gateway";
local registered = {}; -- bare JID of the user -> legacy id

local xmlns_register = "jabber:iq:register";
local xmlns_commands = "http://jabber.org/protocol/commands";
local xmlns_items = "http://jabber.org/protocol/disco#items";
local xmlns_info = "http://jabber.org/protocol/disco#info";
local xmlns_subsync = "http://sync.example/protocol/roster-subsync";

-- the buddies of a legacy id: ICQ numbers follow the id, other ids get a prefix
local function buddies(id)
	local list = {};
	for i = 1, 2 do
		local legacy = tonumber(id) and tostring(tonumber(id) + i) or ("buddy" .. i .. "." .. id);
		list[i] = { legacyid = legacy, nick = kind:upper() .. " buddy " .. i .. " of " .. id };
	end
	return list;
end

-- the JID of a buddy, as the client builds it: an "@" in the legacy id becomes "%"
local function buddy_jid(buddy)
	return (buddy.legacyid:gsub("@", "%%")):lower() .. "@" .. host;
end

local function handle_iq(event)
	local stanza = event.stanza;
	local user = jid_bare(stanza.attr.from);
	local payload = stanza.tags[1];
	if stanza.attr.type ~= "get" and stanza.attr.type ~= "set" then
		return true;
	end
	local xmlns = payload and payload.attr.xmlns;
	if xmlns == xmlns_info and stanza.attr.type == "get" then
		module:send(st.reply(stanza):query(xmlns_info)
			:tag("identity", { category = "gateway", type = kind, name = kind:upper() .. " gateway" }):up()
			:tag("feature", { var = xmlns_register }):up()
			:tag("feature", { var = xmlns_commands }):up()
			:tag("feature", { var = xmlns_items }):up());
	elseif xmlns == xmlns_register and stanza.attr.type == "get" then
		local reply = st.reply(stanza):query(xmlns_register)
			:text_tag("instructions", "Enter your " .. kind:upper() .. " id and password");
		if registered[user] then
			reply:tag("registered"):up():text_tag("username", registered[user]):tag("password"):up();
		else
			reply:tag("username"):up():tag("password"):up();
		end
		module:send(reply);
	elseif xmlns == xmlns_register then
		if payload:get_child("remove") then
			registered[user] = nil;
			module:send(st.reply(stanza));
			return true;
		end
		local id = payload:get_child_text("username") or "";
		local password = payload:get_child_text("password") or "";
		if id == "" or password == "" then
			module:send(st.error_reply(stanza, "modify", "bad-request", "Username and password are required"));
		elseif kind == "icq" and not id:match("^%d+$") then
			module:send(st.error_reply(stanza, "modify", "not-acceptable", "An ICQ id is a number"));
		else
			registered[user] = id;
			module:send(st.reply(stanza));
			for _, buddy in ipairs(buddies(id)) do
				module:send(st.presence({ from = buddy_jid(buddy), to = user, type = "subscribe" })
					:tag("x", { xmlns = xmlns_subsync }):up()
					:text_tag("nick", buddy.nick, { xmlns = "http://jabber.org/protocol/nick" }));
			end
		end
	elseif (xmlns == xmlns_items and payload.attr.node == "roster")
			or (xmlns == xmlns_commands and payload.attr.node == "retrieveroster") then
		local id = registered[user];
		local reply = st.reply(stanza);
		if xmlns == xmlns_items then
			reply:query(xmlns_items);
			reply.tags[1].attr.node = "roster";
			for _, buddy in ipairs(id and buddies(id) or {}) do
				reply:tag("item", { jid = buddy_jid(buddy), name = buddy.nick, subscription = "both" }):up();
			end
		else
			reply:tag("command", { xmlns = xmlns_commands, node = "retrieveroster", status = "completed",
				sessionid = stanza.attr.id }):tag("x", { xmlns = "jabber:x:data", type = "result" });
			for _, buddy in ipairs(id and buddies(id) or {}) do
				reply:tag("item")
					:tag("field", { var = "legacyid" }):text_tag("value", buddy.legacyid):up()
					:tag("field", { var = "nick" }):text_tag("value", buddy.nick):up()
					:tag("field", { var = "subscription" }):text_tag("value", "both"):up()
					:up();
			end
		end
		module:send(reply);
	else
		module:send(st.error_reply(stanza, "cancel", "service-unavailable"));
	end
	return true;
end

local function handle_presence(event)
	local stanza = event.stanza;
	local user = jid_bare(stanza.attr.from);
	local kind_of = stanza.attr.type;
	if kind_of ~= nil and kind_of ~= "unavailable" then
		return true; -- subscriptions and probes need no answer here
	end
	local id = registered[user];
	module:send(st.presence({ from = host, to = stanza.attr.from, type = kind_of }));
	if id then
		for _, buddy in ipairs(buddies(id)) do
			module:send(st.presence({ from = buddy_jid(buddy) .. "/" .. kind, to = stanza.attr.from, type = kind_of }));
		end
	end
	return true;
end

module:hook("iq/host", handle_iq);
module:hook("presence/host", handle_presence);
module:hook("iq/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.type == "get" or stanza.attr.type == "set" then
		event.module:send(st.error_reply(stanza, "cancel", "service-unavailable"));
	end
	return true;
end);
module:hook("presence/bare", function() return true; end);
module:hook("message/bare", function() return true; end);
