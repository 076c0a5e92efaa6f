#!/usr/bin/env bash
# Stops the guardian server stand-in that start.sh started.
cd "$(dirname "$0")/../.."
if [ -f .server/server.pid ]; then
  kill "$(cat .server/server.pid)" 2>/dev/null || true
  rm -f .server/server.pid
fi
