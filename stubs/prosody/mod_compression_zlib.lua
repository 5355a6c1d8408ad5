-- Stand-in: XEP-0138 stream compression (zlib) for the local prosody 0.12, which no longer ships it.
-- Offered in the stream features of TCP client streams (also before SASL, where the client asks for
-- it); <compress><method>zlib</method></compress> is answered with <compressed/>, then both
-- directions go through lua-zlib (sync flush) on the session's bytes/in and bytes/out filters and
-- the stream restarts.
local st = require "util.stanza";
local add_filter = require "util.filters".add_filter;
local zlib = require "zlib";

local xmlns_feature = "http://jabber.org/features/compress";
local xmlns_protocol = "http://jabber.org/protocol/compress";

module:hook("stream-features", function(event)
	local origin = event.origin;
	if not origin.compressed and not origin.bosh_wait then
		event.features:tag("compression", { xmlns = xmlns_feature }):tag("method"):text("zlib"):up():up();
	end
end);

module:hook("stanza/"..xmlns_protocol..":compress", function(event)
	local session, stanza = event.origin, event.stanza;
	if session.compressed or session.bosh_wait then
		session.send(st.stanza("failure", { xmlns = xmlns_protocol }):tag("setup-failed"));
		return true;
	elseif stanza:get_child_text("method") ~= "zlib" then
		session.send(st.stanza("failure", { xmlns = xmlns_protocol }):tag("unsupported-method"));
		return true;
	end
	local deflate, inflate = zlib.deflate(), zlib.inflate();
	session.send(st.stanza("compressed", { xmlns = xmlns_protocol }));
	add_filter(session, "bytes/out", function(data)
		return deflate(tostring(data), "sync");
	end, -1000);
	add_filter(session, "bytes/in", function(data)
		local ok, inflated = pcall(inflate, data);
		if ok then return inflated; end
		session.log("warn", "zlib: cannot inflate client data: %s", inflated);
		session:close("undefined-condition");
	end, 1000);
	session.compressed = true;
	session:reset_stream();
	return true;
end);
