-- Stand-in config, included from prosody.cfg.lua: the operator's services. The operator's domain is the
-- one the client names its IM gateways under (JabberStanzaHandler.setPresence: msn.<domain>, ...);
-- start.sh reads it from the source into OPERATOR_DOMAIN. Component names are XMPP domains only.
--   msn./icq./yahoo./aim.<domain>   mod_operator_gateway   the IM gateways
--   messenger.example               mod_operator_session   SMS, calls, notices, balance
--   www.chat-client.example         mod_operator_update    POST /needupdate.cgi on HTTP port 80
local operator_domain = ENV_OPERATOR_DOMAIN or "operator.invalid"

Component ("msn." .. operator_domain) "operator_gateway"
Component ("icq." .. operator_domain) "operator_gateway"
Component ("yahoo." .. operator_domain) "operator_gateway"
Component ("aim." .. operator_domain) "operator_gateway"

Component "messenger.example" "operator_session"

Component "www.chat-client.example" "operator_update"
