#!/usr/bin/env bash
# The start: builds the app, brings up the chat server (Debian's prosody with stubs/xmpp, on
# 127.0.0.1:5222, fresh data in target/xmpp) and the API server stand-in (stubs/server, on
# 127.0.0.1:8092), creates the app under Robolectric, launches the launcher activity (or the one
# named as the first argument, e.g. .ui.account.LoginNewActivity), prints the screen's texts and
# writes its picture to target/screen.png (or the second argument).
set -euo pipefail
cd "$(dirname "$0")"
png=$(realpath -m "${2:-target/screen.png}")
mvn -q -B test-compile
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
pids=()
trap 'kill ${pids[@]+"${pids[@]}"} 2>/dev/null || true' EXIT
if ! up 5222; then
  rm -rf target/xmpp && mkdir -p target/xmpp
  WEICHAT_XMPP_PORT=5222 WEICHAT_XMPP_DATA="$PWD/target/xmpp" prosody --config "$PWD/stubs/xmpp/prosody.cfg.lua" \
    > target/xmpp/out.log 2>&1 &
  pids+=($!)
fi
if ! up 8092; then
  java -cp target/test-classes apiserver.ApiServer --port 8092 --xmpp-port 5222 &
  pids+=($!)
fi
for _ in $(seq 50); do up 5222 && up 8092 && break; sleep 0.2; done
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dactivity="${1:-}" -Dpng="$png"
