-- Stand-in: the operator's session service (SMS and calls), the component module of messenger.example
-- (operator.cfg.lua), namespace http://www.messenger.example/session. Nothing is delivered or billed:
-- every price is 0.00 USD and every account unpaid. Notices go to the user as an iq set carrying
-- <gtalk2voip><body>text</body></gtalk2voip>.
--   iq set <msg><body/></msg> to NUMBER@messenger.example     result, then the notice
--                                   "SMS to NUMBER sent (N characters): 0.00 USD, unpaid"
--   iq set <session type='redirect' id='SID'><target name='T'/></session>  result, then the notice
--                                   "Call SID redirected to T: 0.00 USD, unpaid"
--   available presence to service@messenger.example   the notice "0.00" (the balance in USD)
-- For tests, a chat message to NAME@messenger.example makes the service act:
--   "call FULLJID"          <session type='initiate' id='call-N'/> from NAME@messenger.example/MSGR
--   "notice FULLJID TEXT"   the notice TEXT
local st = require "util.stanza";
local jid_split = require "util.jid".split;

local host = module.host;
local xmlns_session = "http://www.messenger.example/session";
local counter = 0;

local function next_id(prefix)
	counter = counter + 1;
	return prefix .. "-" .. counter;
end

local function notice(to, text)
	module:send(st.iq({ type = "set", id = next_id("notice"), from = host, to = to })
		:tag("gtalk2voip", { xmlns = xmlns_session }):text_tag("body", text));
end

local function handle_iq(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "get" and stanza.attr.type ~= "set" then
		return true; -- answers to our own requests
	end
	local msg = stanza:get_child("msg", xmlns_session);
	local session = stanza:get_child("session", xmlns_session);
	if stanza.attr.type == "set" and msg then
		local number = jid_split(stanza.attr.to) or "";
		local body = msg:get_child_text("body") or "";
		module:send(st.reply(stanza));
		notice(stanza.attr.from, "SMS to " .. number .. " sent (" .. #body .. " characters): 0.00 USD, unpaid");
	elseif stanza.attr.type == "set" and session and session.attr.type == "redirect" then
		local target = session:get_child("target");
		module:send(st.reply(stanza));
		notice(stanza.attr.from, "Call " .. (session.attr.id or "") .. " redirected to "
			.. (target and target.attr.name or "") .. ": 0.00 USD, unpaid");
	else
		module:send(st.error_reply(stanza, "cancel", "service-unavailable"));
	end
	return true;
end

local function handle_presence(event)
	local stanza = event.stanza;
	if stanza.attr.type == nil and jid_split(stanza.attr.to) == "service" then
		notice(stanza.attr.from, "0.00");
	end
	return true;
end

local function handle_message(event)
	local stanza = event.stanza;
	local name = jid_split(stanza.attr.to) or "service";
	local body = stanza:get_child_text("body") or "";
	local to = body:match("^call (%S+)$");
	if to then
		module:send(st.iq({ type = "set", id = next_id("initiate"), from = name .. "@" .. host .. "/MSGR", to = to })
			:tag("session", { xmlns = xmlns_session, type = "initiate", id = next_id("call"),
				initiator = name .. "@" .. host .. "/MSGR" }));
		return true;
	end
	local text;
	to, text = body:match("^notice (%S+) (.+)$");
	if to then
		notice(to, text);
	end
	return true;
end

for _, kind in ipairs({ "host", "bare", "full" }) do
	module:hook("iq/" .. kind, handle_iq);
	module:hook("presence/" .. kind, handle_presence);
	module:hook("message/" .. kind, handle_message);
end
