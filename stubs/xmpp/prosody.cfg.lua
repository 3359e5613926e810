-- Config of the real XMPP server (Debian's prosody 0.12) for the app's chat on this machine, loopback only.
-- Self-contained: it includes nothing from /etc. Environment:
--   WEICHAT_XMPP_PORT  c2s port on 127.0.0.1 (default 5222)
--   WEICHAT_XMPP_DATA  directory for all data, the pid file and the log (default /tmp/weichat-xmpp);
--                      whoever starts prosody creates it.
-- Start: mkdir -p "$WEICHAT_XMPP_DATA" && prosody --config /path/to/prosody.cfg.lua   (foreground; stop with SIGTERM)
-- Prosody 0.12's config has no "Lua" table; globals such as os.getenv are reachable directly.

local port = tonumber(os.getenv("WEICHAT_XMPP_PORT") or "") or 5222
local data = os.getenv("WEICHAT_XMPP_DATA")
if data == nil or data == "" then data = "/tmp/weichat-xmpp" end

data_path = data
pidfile = data .. "/prosody.pid"
log = {
	{ levels = { min = "info" }, to = "file", filename = data .. "/prosody.log" };
	{ levels = { min = "error" }, to = "console" };
}
daemonize = false                 -- 0.12 logs a harmless "deprecated" warning for this; -F on the command line does the same
run_as_root = true
certificates = data

interfaces = { "127.0.0.1" }
c2s_ports = { port }
c2s_direct_tls_ports = {}

authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true

modules_enabled = { "roster", "saslauth", "disco", "ping", "register" }
-- presence, message, iq, offline and c2s are loaded by prosody itself
modules_disabled = { "s2s", "s2s_auth_certs" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	restrict_room_creation = "local"
