#!/usr/bin/env bash
# The start: builds the app, creates it under Robolectric, launches the launcher activity
# (or the one named as the first argument, e.g. .ui.account.LoginNewActivity), prints the
# screen's texts and writes its picture to target/screen.png (or the second argument).
set -euo pipefail
cd "$(dirname "$0")"
png=${2:-target/screen.png}
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Dactivity="${1:-}" -Dpng="$(realpath -m "$png")"
