-- Stand-in: SASL DIGEST-MD5 (RFC 2831) for the local prosody 0.12, which no longer ships it.
-- Old flow the client expects: challenge, response, a second challenge carrying rspauth, an empty
-- <response/>, then <success/>. Checks the response against the stored plaintext password
-- (authentication = "internal_plain"); hosts offer it only with disable_sasl_mechanisms = {}.
local register_mechanism = require "util.sasl".registerMechanism;
local md5 = require "util.hashes".md5;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local new_nonce = require "util.id".medium;

local function parse(message)
	local fields = {};
	for key, _, value in (message..","):gmatch('%s*([%w-]+)%s*=%s*("?)(.-)%2%s*,') do
		fields[key] = value;
	end
	return fields;
end

local function digest_md5(self, message)
	if not self.nonce then
		self.nonce = new_nonce();
		return "challenge", ('realm="%s",nonce="%s",qop="auth",charset=utf-8,algorithm=md5-sess')
			:format(self.realm, self.nonce);
	end
	if self.rspauth_sent then
		return "success";
	end
	local f = parse(message or "");
	local username = f.username and nodeprep(f.username);
	if not username or f.nonce ~= self.nonce or not f.cnonce or not f.nc or not f["digest-uri"] or not f.response then
		return "failure", "malformed-request";
	end
	local password, state = self.profile.plain(self, username, self.realm);
	if state == false then
		return "failure", "account-disabled";
	elseif state == nil then
		return "failure", "not-authorized";
	end
	local realm, qop = f.realm or self.realm, f.qop or "auth";
	local ha1 = md5(md5(username..":"..realm..":"..password)..":"..f.nonce..":"..f.cnonce
		..(f.authzid and ":"..f.authzid or ""), true);
	local function kd(a2)
		return md5(ha1..":"..f.nonce..":"..f.nc..":"..f.cnonce..":"..qop..":"..md5(a2, true), true);
	end
	if kd("AUTHENTICATE:"..f["digest-uri"]) ~= f.response:lower() then
		return "failure", "not-authorized";
	end
	self.username = username;
	self.rspauth_sent = true;
	return "challenge", "rspauth="..kd(":"..f["digest-uri"]);
end

register_mechanism("DIGEST-MD5", { "plain" }, digest_md5);
