#!/usr/bin/env bash
# The start: builds the app, brings up the API server stand-in (stubs/server) on 127.0.0.1:8092,
# creates the app under Robolectric, launches the launcher activity (or the one named as the first
# argument, e.g. .ui.account.LoginNewActivity), prints the screen's texts and writes its picture to
# target/screen.png (or the second argument).
set -euo pipefail
cd "$(dirname "$0")"
png=$(realpath -m "${2:-target/screen.png}")
mvn -q -B test-compile
if ! (exec 3<>/dev/tcp/127.0.0.1/8092) 2>/dev/null; then
  java -cp target/test-classes apiserver.ApiServer --port 8092 &
  server=$!
  trap 'kill $server' EXIT
  sleep 1
fi
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dactivity="${1:-}" -Dpng="$png"
