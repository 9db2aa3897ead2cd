-- The ride-group XMPP server for the tests and the start: Debian's prosody on loopback, run by
-- run.sh. The app's domain (XMPP_SERVICE_NAME) with its accounts, and the multi-user chat under
-- "conference." plus the app's host setting (panobike.xmpp.host, localhost by default). Smack
-- 3.2.1 speaks SASL PLAIN and no SCRAM, and asks for no TLS: plain sign-in on loopback.
run_as_root = true
-- run.sh copies this file to target/xmpp, which @RUN@ names.
pidfile = "@RUN@/prosody.pid"
certificates = "@RUN@"
data_path = "@RUN@/data"
log = { info = "@RUN@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
plugin_paths = { "@RUN@" }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "smack3_muc" }
modules_disabled = { "s2s"; "tls" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "chat-server.example"

Component "conference.localhost" "muc"
	-- An invitation names its inviter's own address, which the app answers a decline to.
	muc_room_default_public_jids = true
