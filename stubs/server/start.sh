#!/usr/bin/env bash
# Starts the guardian server stand-in (server.py) in the background on 127.0.0.1:443.
# It makes, under .server/ (git ignores it): a self-signed certificate for guardian.example,
# app.example and updates.example, a PKCS12 trust store holding it (password changeit) and the hosts
# file that maps the three names to 127.0.0.1. The JVM takes the last two through
# -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=.server
mkdir -p "$dir"
bash stubs/server/stop.sh >/dev/null 2>&1 || true
rm -f "$dir/cert.pem" "$dir/key.pem" "$dir/truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=guardian.example" \
  -addext "subjectAltName=DNS:guardian.example,DNS:app.example,DNS:updates.example" \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias guardian -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
printf '127.0.0.1 guardian.example app.example updates.example\n' > "$dir/hosts"
nohup python3 stubs/server/server.py --cert "$dir/cert.pem" --key "$dir/key.pem" > "$dir/server.log" 2>&1 &
echo $! > "$dir/server.pid"
for _ in $(seq 1 50); do
  if curl -s --cacert "$dir/cert.pem" --resolve guardian.example:443:127.0.0.1 \
      -X POST https://guardian.example/dev/reset >/dev/null 2>&1; then
    echo "guardian server stand-in started (log: $dir/server.log)"
    exit 0
  fi
  sleep 0.2
done
echo "guardian server stand-in did not start; see $dir/server.log" >&2
exit 1
