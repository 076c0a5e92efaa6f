#!/usr/bin/env bash
# Starts the app under Robolectric (the app's host here) with the server stand-in answering:
# prints the front activity and its texts and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/install-tools.sh
bash stubs/server/start.sh
trap 'bash stubs/server/stop.sh' EXIT
mvn -q -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
