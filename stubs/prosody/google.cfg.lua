-- Stand-in config, included from prosody.cfg.lua: the Google Talk preset's server. The client signs in
-- at https://www.relay-service.example:443/ClientLogin.cgi (after https://www.g00g1e.com:443 fails: that
-- name is not in the certificate) and logs in to talk.google.com:5222 (stubs/hosts) with the JID's
-- domain, 8mail.com when the user gives none. Accounts: the 8mail.com lines of accounts.txt.
--   mod_auth_google_token  accounts, X-GOOGLE-TOKEN (the host's only SASL mechanism)
--   mod_google_signin      ClientLogin.cgi (HTTPS port 443), Captcha.cgi (port 80), g00g1e:shared-status

-- global: HTTP also on port 80 (the captcha image; 8080 stays BOSH) and HTTPS on port 443 (the sign-in,
-- with start.sh's certificate, which names www.relay-service.example)
http_ports = { 8080, 80 }
https_ports = { 443 }

VirtualHost "8mail.com"
	authentication = "google_token"
	modules_enabled = { "google_signin" }
	http_host = "www.relay-service.example"
