#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-resources): the key of the back-end stand-in
# (standin.server.StandInServer, https://localhost:8443/) and the trust store the runs use
# (surefire's argLine: -Djavax.net.ssl.trustStore). A self-signed certificate for localhost and
# 127.0.0.1, made with the JDK's keytool once per target/. Argument: the JDK home.
set -euo pipefail
KEYTOOL="${1:-${JAVA_HOME:-/usr}}/bin/keytool"
DIR=target/standin
if [ -f "$DIR/server.p12" ] && [ -f "$DIR/truststore.p12" ]; then exit 0; fi
mkdir -p "$DIR"; rm -f "$DIR/server.p12" "$DIR/truststore.p12" "$DIR/server.crt"
"$KEYTOOL" -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass standin -keypass standin
"$KEYTOOL" -exportcert -rfc -alias standin -keystore "$DIR/server.p12" -storetype PKCS12 \
  -storepass standin -file "$DIR/server.crt"
"$KEYTOOL" -importcert -noprompt -alias standin -file "$DIR/server.crt" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass standin
echo "standin-cert.sh: $DIR/server.p12 and $DIR/truststore.p12"
