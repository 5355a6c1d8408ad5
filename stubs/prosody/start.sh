#!/bin/bash
# Stand-in XMPP server: starts Debian's prosody 0.12 on 127.0.0.1 with prosody.cfg.lua (beside this
# script) for the client's tests; installs prosody, lua-zlib and prosody-modules first when missing.
# Run as root; idempotent (a running server is left as it is). stop.sh stops it.
#
# Folder: $PROSODY_STUB_DIR (default ${TMPDIR:-/tmp}/xmpp-stub) holds data/, prosody.pid,
# prosody.log, certs/xmpp-stub.{crt,key} (self-signed, for direct TLS and HTTPS) and truststore.jks
# (password changeit: -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=changeit).
# PROSODY_STUB_LOGLEVEL=debug logs every stanza.
# Ports: 5222 c2s, 5223 direct TLS, 8080 BOSH (http://127.0.0.1:8080/http-bind), 80 (HTTP: the Google
# captcha, the update check) and 443 (HTTPS: the Google sign-in).
#
# Test accounts (the same two on every host; alice is an admin there):
#   alice / wonderland     bob / builder
# and each line of accounts.txt (user host password).
# Hosts: im-service.example (DIGEST-MD5, registration open), digest.localhost (DIGEST-MD5),
#   plain.localhost (PLAIN), legacy.localhost (jabber:iq:auth only), chat.gizmoproject.com
#   (DIGEST-MD5); MUC conference.jabber.ru; the operator's services (operator.cfg.lua).
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
config="$here/prosody.cfg.lua"
export PROSODY_STUB_DIR="${PROSODY_STUB_DIR:-${TMPDIR:-/tmp}/xmpp-stub}"
# The operator's domain (operator.cfg.lua), as the client names its IM gateways: msn.<domain>, ...
export OPERATOR_DOMAIN="${OPERATOR_DOMAIN:-$(grep -o 'sendDirectedPresence("msn\.[^"]*' \
    "$here/../../src/main/java/JabberStanzaHandler.java" | head -n 1 | sed 's/.*"msn\.//')}"
dir="$PROSODY_STUB_DIR"
hosts="im-service.example digest.localhost plain.localhost legacy.localhost chat.gizmoproject.com"

install_packages() {
    local missing=() p
    for p in prosody lua-zlib prosody-modules; do
        dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
    done
    [ ${#missing[@]} -eq 0 ] && return 0
    # Keep apt from starting the system's own prosody (it would take port 5222).
    local policy=""
    if [ ! -e /usr/sbin/policy-rc.d ]; then
        policy=/usr/sbin/policy-rc.d
        printf '#!/bin/sh\nexit 101\n' > "$policy"
        chmod +x "$policy"
    fi
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q "${missing[@]}" >/dev/null 2>&1 \
        || { apt-get update -q >/dev/null 2>&1; apt-get install -y -q "${missing[@]}" >/dev/null; }
    [ -n "$policy" ] && rm -f "$policy"
    return 0
}

running_pid() {
    local pid
    pid="$(cat "$dir/prosody.pid" 2>/dev/null || true)"
    if [ -n "$pid" ] && grep -q prosody "/proc/$pid/cmdline" 2>/dev/null; then
        echo "$pid"
    fi
}

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

install_packages
mkdir -p "$dir/data" "$dir/certs"

# a certificate made before the sign-in was HTTPS lacks its name: it is made again
if [ ! -s "$dir/certs/xmpp-stub.crt" ] || [ ! -s "$dir/certs/xmpp-stub.key" ] || ! openssl x509 -noout \
        -in "$dir/certs/xmpp-stub.crt" -checkhost www.relay-service.example | grep " does match" >/dev/null; then
    san="DNS:localhost,DNS:bosh-relay.example,DNS:conference.jabber.ru,DNS:www.relay-service.example,IP:127.0.0.1"
    for h in $hosts; do san="$san,DNS:$h"; done
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=im-service.example" \
        -addext "subjectAltName=$san" -keyout "$dir/certs/xmpp-stub.key" -out "$dir/certs/xmpp-stub.crt" 2>/dev/null
    rm -f "$dir/truststore.jks"
fi
if [ ! -s "$dir/truststore.jks" ]; then
    if command -v keytool >/dev/null 2>&1; then
        keytool -importcert -noprompt -alias xmpp-stub -file "$dir/certs/xmpp-stub.crt" \
            -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
    else
        echo "start.sh: keytool not found, no truststore made" >&2
    fi
fi

if [ -z "$(running_pid)" ]; then
    for h in $hosts; do
        prosodyctl --config "$config" register alice "$h" wonderland
        prosodyctl --config "$config" register bob "$h" builder
    done
    # Further accounts, one "user host password" a line; # starts a comment.
    while read -r u h p; do
        case "$u" in ''|'#'*) continue ;; esac
        prosodyctl --config "$config" register "$u" "$h" "$p"
    done < "$here/accounts.txt"
    prosody --config "$config" -D
fi

for i in $(seq 1 60); do
    if [ -n "$(running_pid)" ] && port_open 5222 && port_open 5223 && port_open 8080; then
        break
    fi
    if [ "$i" -eq 60 ]; then
        echo "start.sh: prosody does not answer on 127.0.0.1:5222; log follows" >&2
        tail -n 30 "$dir/prosody.log" >&2 || true
        exit 1
    fi
    sleep 0.5
done

echo "prosody running (pid $(running_pid)) on 127.0.0.1:5222 (c2s), 5223 (TLS), 8080 (BOSH /http-bind)"
echo "PROSODY_STUB_DIR=$dir"
echo "TRUSTSTORE=$dir/truststore.jks (password changeit)"
