-- Stand-in: the Google sign-in and shared status, for the Google Talk host (VirtualHost 8mail.com in
-- google.cfg.lua; its accounts and X-GOOGLE-TOKEN login are mod_auth_google_token).
-- HTTP on http_host (www.relay-service.example; port 80, and 443 over TLS), always status 200:
--   POST /ClientLogin.cgi  form Email, Passwd [, logintoken, logincaptcha]: checks Email/Passwd against
--     this host's accounts and answers "Auth=<token>" (a token the host's X-GOOGLE-TOKEN accepts) or
--     "Error=BadAuthentication". After 3 failed sign-ins of an Email every sign-in of it must carry
--     the answer to a captcha ("Error=CaptchaRequired", "CaptchaToken=<t>") until one succeeds.
--   GET /Captcha.cgi?ctoken=<t>  a PNG of the captcha's 4 digits (the answer); a token is good once.
-- XMPP: <query xmlns='g00g1e:shared-status'/> get answers the user's stored query (status, show,
--   status lists); set stores it and sends the presence it sets, as the user's own.
local st = require "util.stanza";
local formdecode = require "util.http".formdecode;
local jid_split = require "util.jid".split;
local to_hex = require "util.hex".to;
local random_bytes = require "util.random".bytes;
local usermanager = require "core.usermanager";
local zlib = require "zlib";

local xmlns_shared = "g00g1e:shared-status";
local failures = {}; -- Email -> failed sign-ins in a row
local captchas = {}; -- captcha token -> answer
local shared = module:open_store("google_shared_status");

-- 3x5 digits, rows top to bottom
local font = { ["0"] = "111101101101111", ["1"] = "010110010010111", ["2"] = "111001111100111",
	["3"] = "111001111001111", ["4"] = "101101111001001", ["5"] = "111100111001111",
	["6"] = "111100111101111", ["7"] = "111001001001001", ["8"] = "111101111101111",
	["9"] = "111101111001111" };

-- an 8-bit grey PNG of the text, black on white, each font dot a scale x scale square
local function draw(text, scale)
	local width, height = (#text * 4 + 1) * scale, 7 * scale;
	local rows = {};
	for y = 0, height - 1 do
		local row = { "\0" };
		for x = 0, width - 1 do
			local cx, cy = x // scale - 1, y // scale - 1;
			local glyph = font[text:sub(cx // 4 + 1, cx // 4 + 1)];
			local ink = cx >= 0 and cx % 4 < 3 and cy >= 0 and cy < 5 and glyph
				and glyph:sub(cy * 3 + cx % 4 + 1, cy * 3 + cx % 4 + 1) == "1";
			row[#row + 1] = ink and "\0" or "\255";
		end
		rows[#rows + 1] = table.concat(row);
	end
	local function chunk(kind, data)
		return string.pack(">I4", #data) .. kind .. data
			.. string.pack(">I4", math.tointeger(zlib.crc32()(kind .. data)));
	end
	return "\137PNG\r\n\26\n" .. chunk("IHDR", string.pack(">I4I4BBBBB", width, height, 8, 0, 0, 0, 0))
		.. chunk("IDAT", zlib.deflate()(table.concat(rows), "finish")) .. chunk("IEND", "");
end

local function client_login(event)
	local form = formdecode(event.request.body or "");
	form = type(form) == "table" and form or {};
	local email = form.Email or "";
	local user, host = jid_split(email);
	event.response.headers.content_type = "text/plain";
	if (failures[email] or 0) >= 3 then
		local answer = captchas[form.logintoken or ""];
		captchas[form.logintoken or ""] = nil;
		if not answer or answer ~= form.logincaptcha then
			local token = to_hex(random_bytes(16));
			captchas[token] = tostring(math.random(1000, 9999));
			return "Error=CaptchaRequired\nUrl=http://www.relay-service.example/\nCaptchaToken=" .. token
				.. "\nCaptchaUrl=Captcha.cgi?ctoken=" .. token .. "\n";
		end
	end
	if not user or host ~= module.host or not usermanager.test_password(user, host, form.Passwd or "") then
		failures[email] = (failures[email] or 0) + 1;
		return "Error=BadAuthentication\n";
	end
	failures[email] = nil;
	local token = usermanager.get_provider(host).issue_token(user);
	return "SID=" .. token .. "\nLSID=" .. token .. "\nAuth=" .. token .. "\n";
end

local function captcha(event)
	local query = formdecode(event.request.url.query or "");
	local answer = type(query) == "table" and captchas[query.ctoken or ""];
	if not answer then
		return 404;
	end
	event.response.headers.content_type = "image/png";
	return draw(answer, 6);
end

module:depends("http");
module:provides("http", {
	name = "google_signin";
	default_path = "/";
	route = {
		["POST /ClientLogin.cgi"] = client_login;
		["GET /Captcha.cgi"] = captcha;
	};
});

module:hook("iq-get/self/" .. xmlns_shared .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local stored = shared:get(origin.username);
	local query = stored and st.deserialize(stored) or st.stanza("query", { xmlns = xmlns_shared })
		:tag("status"):up():text_tag("show", "default")
		:tag("status-list", { show = "default" }):up():tag("status-list", { show = "dnd" }):up();
	origin.send(st.reply(stanza):add_child(query));
	return true;
end);

module:hook("iq-set/self/" .. xmlns_shared .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	shared:set(origin.username, st.preserialize(query));
	origin.send(st.reply(stanza));
	local presence = st.presence();
	local show, status = query:get_child_text("show"), query:get_child_text("status");
	if show == "dnd" then
		presence:text_tag("show", show);
	end
	if status and status ~= "" then
		presence:text_tag("status", status);
	end
	prosody.core_process_stanza(origin, presence);
	return true;
end);
