-- Stand-in: the account store and login of the Google Talk host (authentication = "google_token",
-- VirtualHost 8mail.com in google.cfg.lua). Accounts are kept as internal_plain keeps them
-- (prosodyctl register works); the host's only SASL mechanism is X-GOOGLE-TOKEN: base64 of
-- "\0user\0token" with a token that mod_google_signin issued for that user (issue_token; kept in
-- the host's storage, so a restart of the server keeps them).
local register_mechanism = require "util.sasl".registerMechanism;
local new_sasl = require "util.sasl".new;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local to_hex = require "util.hex".to;
local random_bytes = require "util.random".bytes;

local accounts = module:open_store("accounts");
local tokens = module:open_store("google_tokens"); -- token -> { username = }

local function google_token(self, message)
	local _, user, token = (message or ""):match("^([^\0]*)\0([^\0]+)\0([^\0]+)$");
	user = user and nodeprep(user:match("^[^@]*"));
	if not user or not self.profile.google_token(self, user, token) then
		return "failure", "not-authorized";
	end
	self.username = user;
	return "success";
end
register_mechanism("X-GOOGLE-TOKEN", { "google_token" }, google_token);

local provider = {};

function provider.test_password(username, password)
	local account = accounts:get(username);
	if account and account.password == password then
		return true;
	end
	return nil, "Auth failed. Invalid username or password.";
end

function provider.get_password(username)
	local account = accounts:get(username);
	return account and account.password;
end

function provider.set_password(username, password)
	local account = accounts:get(username);
	if not account then
		return nil, "Account not available.";
	end
	account.password = password;
	return accounts:set(username, account);
end

function provider.user_exists(username)
	return accounts:get(username) ~= nil;
end

function provider.users()
	return accounts:users();
end

function provider.create_user(username, password)
	return accounts:set(username, { password = password });
end

function provider.delete_user(username)
	return accounts:set(username, nil);
end

function provider.issue_token(username)
	local token = to_hex(random_bytes(20));
	tokens:set(token, { username = username });
	return token;
end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		google_token = function(_, username, token)
			return (tokens:get(token) or {}).username == username;
		end;
	});
end

module:provides("auth", provider);
