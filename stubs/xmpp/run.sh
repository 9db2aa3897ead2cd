#!/bin/sh
# Starts the ride-group XMPP server (Debian's prosody, see prosody.cfg.lua) in the foreground: the
# accounts groupuser00-09 that the app signs in with, and rider00-09, the members of the app's
# sample groups that it invites; all with the password the app uses.
set -e
cd "$(dirname "$0")"
accounts=../../target/xmpp/data/chat%2dserver%2eexample/accounts
mkdir -p "$accounts"
for i in 00 01 02 03 04 05 06 07 08 09; do
	for user in groupuser rider; do
		printf 'return {\n\t["password"] = "<XMPP_PASSWORD>";\n};\n' > "$accounts/$user$i.dat"
	done
done
run="$(cd ../../target/xmpp && pwd)"
cp mod_smack3_muc.lua "$run"
sed "s|@RUN@|$run|g" prosody.cfg.lua > "$run/prosody.cfg.lua"
exec prosody --config "$run/prosody.cfg.lua" -F
