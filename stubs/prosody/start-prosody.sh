#!/bin/bash
# Starts the real Prosody (Debian package "prosody") for runs and tests: the XMPP server of mVMDT's
# push refresh type and chat dialog, on 127.0.0.1:5222, without TLS (plain authentication allowed).
# The domains the code addresses are virtual hosts of this one server, so Prosody delivers messages
# between them locally (no s2s). Configuration, data, log and pid file go into a scratch folder.
# Usage: start-prosody.sh [DIR] [DEVICE_ID ...]   (DIR empty or missing: mktemp -d)
# Accounts: DEVICE_ID@localhost with password MD5("hgts_" + DEVICE_ID + "@xmpp.vendor.example") (lowercase hex,
# as mVMDT computes it), and the test senders below with password "secret".
# Prints the folder; stop with: kill $(cat DIR/prosody.pid)
set -e
(echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && { echo "127.0.0.1:5222 is already in use" >&2; exit 1; }
DIR=${1:-$(mktemp -d)}
[ $# -gt 0 ] && shift
mkdir -p "$DIR/data"
DIR=$(cd "$DIR" && pwd)
CFG="$DIR/prosody.cfg.lua"
cat > "$CFG" <<CFG
run_as_root = true
data_path = "$DIR/data"
pidfile = "$DIR/prosody.pid"
log = { info = "$DIR/prosody.log" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
VirtualHost "localhost"
VirtualHost "xmpp.acme-transit.example"
VirtualHost "xmpp.messaging.example"
VirtualHost "xmpp2.example"
CFG
reg() { prosodyctl --config "$CFG" register "$1" "$2" "$3" >/dev/null; }
for id in "$@"; do
	reg "$id" localhost "$(printf 'hgts_%s@xmpp.vendor.example' "$id" | md5sum | cut -d' ' -f1)"
done
reg dispatch xmpp.acme-transit.example secret
reg server xmpp.messaging.example secret
reg logs xmpp2.example secret
prosody --config "$CFG" -D
i=0
until [ -s "$DIR/prosody.pid" ] && (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; do
	i=$((i+1)); [ $i -lt 100 ] || { cat "$DIR/prosody.log" >&2; exit 1; }; sleep 0.1
done
echo "$DIR"
