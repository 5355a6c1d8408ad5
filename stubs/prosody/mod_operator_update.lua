-- Stand-in: the client's update check, the component module of www.chat-client.example
-- (operator.cfg.lua), served on prosody's HTTP port 80 (http_ports, set in google.cfg.lua).
--   POST /needupdate.cgi  form username, version, appid. The current version is the MIDlet-Version of
--   the built JAD (target/talk.jad of the project this folder belongs to), or pom.xml's midlet.version
--   while none is built. A posted version older than it gets
--     need_update<pre id=jad>MIDlet-Version: V\r\nMIDlet-Jar-Size: N\r\n</pre><pre id=version>...</pre>
--   (N from the JAD, else 0); any other gets "no_update".
local formdecode = require "util.http".formdecode;

local project = module:get_directory() .. "/../..";

local function read(path)
	local file = io.open(path, "rb");
	if not file then
		return nil;
	end
	local data = file:read("*a");
	file:close();
	return data;
end

local function current()
	local jad = read(project .. "/target/talk.jad") or "";
	local version = jad:match("MIDlet%-Version:%s*([%w%.]+)");
	if not version then
		version = (read(project .. "/pom.xml") or ""):match("<midlet%.version>([^<]+)</midlet%.version>");
	end
	return version or "", jad:match("MIDlet%-Jar%-Size:%s*(%d+)") or "0";
end

-- true when dotted version a is older than b ("1.0.9" < "1.0.10")
local function older(a, b)
	local pa, pb = {}, {};
	for n in a:gmatch("%d+") do pa[#pa + 1] = tonumber(n); end
	for n in b:gmatch("%d+") do pb[#pb + 1] = tonumber(n); end
	for i = 1, math.max(#pa, #pb) do
		if (pa[i] or 0) ~= (pb[i] or 0) then
			return (pa[i] or 0) < (pb[i] or 0);
		end
	end
	return false;
end

local function need_update(event)
	local form = formdecode(event.request.body or "");
	local posted = type(form) == "table" and form.version or "";
	local version, size = current();
	event.response.headers.content_type = "text/plain";
	if version ~= "" and older(posted, version) then
		return "need_update<pre id=jad>MIDlet-Version: " .. version .. "\r\nMIDlet-Jar-Size: " .. size
			.. "\r\n</pre><pre id=version>Version " .. version .. " (you have " .. posted .. ")</pre>";
	end
	return "no_update";
end

module:depends("http");
module:provides("http", {
	name = "needupdate";
	default_path = "/";
	route = {
		["POST /needupdate.cgi"] = need_update;
	};
});
