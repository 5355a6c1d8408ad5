-- Stand-in config: Debian's prosody 0.12 as the XMPP server of every account preset the client has,
-- on 127.0.0.1 only. Started by start.sh (beside this file), which sets PROSODY_STUB_DIR: data, pid
-- file, log and the self-signed TLS certificate live there. s2s is off, so other domains fail at once.
--   5222 c2s (no TLS needed, PLAIN allowed), 5223 direct TLS, 8080 BOSH at /http-bind.
-- How the client picks a login (XmppEngine.authSasl): DIGEST-MD5 if offered, else PLAIN, else
-- X-GOOGLE-TOKEN, else legacy jabber:iq:auth. Over BOSH it assumes DIGEST-MD5.
--   im-service.example     the operator's preset and its "register new account": DIGEST-MD5 (+PLAIN)
--   digest.localhost       DIGEST-MD5          plain.localhost   PLAIN (DIGEST-MD5 off)
--   legacy.localhost       no SASL mechanism, jabber:iq:auth only
--   chat.gizmoproject.com  the Gizmo preset: DIGEST-MD5
--   conference.jabber.ru   MUC (the client's default room host)

local stub_dir = ENV_PROSODY_STUB_DIR or "/tmp/xmpp-stub"
local config_dir = debug.getinfo(1, "S").source:match("^@(.*)/") or "."

run_as_root = true
pidfile = stub_dir .. "/prosody.pid"
data_path = stub_dir .. "/data"
certificates = stub_dir .. "/certs"
log = { { levels = { min = ENV_PROSODY_STUB_LOGLEVEL or "info" }, to = "file", filename = stub_dir .. "/prosody.log" } }
plugin_paths = { config_dir }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { 5223 }
http_ports = { 8080 }
https_ports = { }
http_default_host = "im-service.example"
ssl = { certificate = stub_dir .. "/certs/xmpp-stub.crt", key = stub_dir .. "/certs/xmpp-stub.key" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
admins = { "alice@im-service.example", "alice@digest.localhost", "alice@plain.localhost",
	"alice@legacy.localhost", "alice@chat.gizmoproject.com" }

modules_enabled = {
	"roster", "saslauth", "disco", "vcard", "version", "ping", "offline", "register",
	"adhoc", "admin_adhoc", "uptime", "bosh", "vjud", "sasl_digest_md5", "compression_zlib",
}
modules_disabled = { "s2s", "s2s_auth_certs" }
registration_watchers = { }
vjud_mode = "all"
disco_items = { { "conference.jabber.ru", "Chatrooms" } }

VirtualHost "im-service.example"
	allow_registration = true
	disable_sasl_mechanisms = { }

VirtualHost "digest.localhost"
	disable_sasl_mechanisms = { }

VirtualHost "plain.localhost"
	disable_sasl_mechanisms = { "DIGEST-MD5" }

VirtualHost "legacy.localhost"
	disable_sasl_mechanisms = { "DIGEST-MD5", "PLAIN", "SCRAM-SHA-1", "SCRAM-SHA-1-PLUS",
		"SCRAM-SHA-256", "SCRAM-SHA-256-PLUS" }
	modules_enabled = { "legacyauth" }

VirtualHost "chat.gizmoproject.com"
	disable_sasl_mechanisms = { }

Component "conference.jabber.ru" "muc"
	muc_room_locking = false

-- the Google Talk preset: sign-in, X-GOOGLE-TOKEN host 8mail.com, shared status
Include "google.cfg.lua"

-- the operator's services: IM gateways, session service (SMS, calls), update check
Include "operator.cfg.lua"
