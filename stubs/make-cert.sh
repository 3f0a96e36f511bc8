#!/bin/sh
# Makes, at run time, the TLS material of the local company-service stand-in (CompanyServiceStub):
#   DIR/server.p12      PKCS12 key store with the server key and a self-signed certificate for
#                       service.example, updates.example, www.updates.example, localhost and 127.0.0.1
#   DIR/truststore.p12  PKCS12 trust store holding only that certificate (for the app's JVM:
#                       -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=PASSWORD)
# Usage: make-cert.sh DIR PASSWORD   (PASSWORD: at least 6 characters; nothing here is committed)
set -eu
if [ $# -ne 2 ] || [ ${#2} -lt 6 ]; then
  echo "Usage: $0 DIR PASSWORD(>=6 characters)" >&2
  exit 2
fi
dir=$1
pass=$2
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 30 \
  -dname "CN=service.example" \
  -ext "SAN=dns:service.example,dns:updates.example,dns:www.updates.example,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias service -rfc -file "$dir/server.crt" \
  -keystore "$dir/server.p12" -storepass "$pass"
keytool -importcert -noprompt -alias service -file "$dir/server.crt" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
rm -f "$dir/server.crt"
