#!/bin/bash
# Stand-in XMPP server: stops the prosody that start.sh started (by the pid in $PROSODY_STUB_DIR,
# default ${TMPDIR:-/tmp}/xmpp-stub). With --clean it also drops its data (accounts, rosters,
# offline messages); the next start.sh makes the test accounts again.
set -euo pipefail

dir="${PROSODY_STUB_DIR:-${TMPDIR:-/tmp}/xmpp-stub}"
pid="$(cat "$dir/prosody.pid" 2>/dev/null || true)"

if [ -n "$pid" ] && grep -q prosody "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid"
    for i in $(seq 1 40); do
        grep -q prosody "/proc/$pid/cmdline" 2>/dev/null || break
        [ "$i" -eq 40 ] && kill -9 "$pid"
        sleep 0.25
    done
    echo "prosody stopped (pid $pid)"
else
    echo "prosody not running"
fi
rm -f "$dir/prosody.pid"

if [ "${1:-}" = "--clean" ]; then
    rm -rf "$dir/data"
fi
