#!/bin/bash
# Makes the stand-in server's self-signed TLS certificate for 127.0.0.1/localhost once, with the JDK's keytool:
#   $1/server.p12 (key + certificate: the stand-in server), $1/trust.p12 (certificate only: trust store of the test JVM).
# Usage: standin-tls.sh <dir> <java.home>
set -e
d="$1"; kt="$2/bin/keytool"
[ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d"; rm -f "$d/server.p12" "$d/standin.crt"
"$kt" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost \
  -ext SAN=ip:127.0.0.1,dns:localhost -keystore "$d/server.p12" -storetype PKCS12 -storepass standin -keypass standin
"$kt" -exportcert -alias standin -keystore "$d/server.p12" -storepass standin -rfc -file "$d/standin.crt"
"$kt" -importcert -noprompt -alias standin -file "$d/standin.crt" -keystore "$d/trust.p12" -storetype PKCS12 -storepass standin
