-- Stand-in config, included from prosody.cfg.lua: the Google Talk preset's server. The client signs in
-- at http://www.relay-service.example:80/ClientLogin.cgi (after https://www.g00g1e.com:443 fails: nothing
-- listens there) and logs in to talk.google.com:5222 (stubs/hosts) with the JID's domain, 8mail.com
-- when the user gives none. Accounts: the 8mail.com lines of accounts.txt.
--   mod_auth_google_token  accounts, X-GOOGLE-TOKEN (the host's only SASL mechanism)
--   mod_google_signin      ClientLogin.cgi, Captcha.cgi (port 80), g00g1e:shared-status

-- global: HTTP also on port 80 (the sign-in; 8080 stays BOSH)
http_ports = { 8080, 80 }

VirtualHost "8mail.com"
	authentication = "google_token"
	modules_enabled = { "google_signin" }
	http_host = "www.relay-service.example"
