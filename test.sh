#!/usr/bin/env bash
# Builds the app and runs its Robolectric tests against the server stand-in.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/install-tools.sh
bash stubs/server/start.sh
trap 'bash stubs/server/stop.sh' EXIT
mvn -B test "$@"
