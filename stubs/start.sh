#!/bin/bash
# Starts the app as a user does, with Robolectric as the Android host: builds, makes the TLS
# material of the company-service stand-in, starts it on 127.0.0.1:443, and runs AppDriver
# (src/test/java/id/co/cynolin/admin/AppDriver.java), which launches MainActivity from its
# launcher intent and takes one step a line from STEPS-FILE or standard input. Each screen is
# written to app/target/start/step-NN.png and .txt.
# Usage: [STUBS_UPDATES=DIR] stubs/start.sh [STEPS-FILE]   (DIR: the update host's folder, see UpdateHostStub)
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
steps=""
if [ $# -gt 0 ]; then steps=$(cd "$(dirname "$1")" && pwd)/$(basename "$1"); fi
updates=""
if [ -n "${STUBS_UPDATES:-}" ]; then updates=-Dstubs.updates=$(cd "$STUBS_UPDATES" && pwd); fi
cd "$root"
mvn -q install -DskipTests
cd app
tls=target/start-tls
pass=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
sh ../stubs/make-cert.sh "$tls" "$pass" >/dev/null 2>&1
mvn -q dependency:build-classpath -Dmdep.outputFile=target/start.classpath
if (: </dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "127.0.0.1:443 is in use; stop that server first." >&2; exit 1; fi
java ${updates:+"$updates"} -cp ../stubs/target/classes id.co.cynolin.stubs.CompanyServiceStub "$tls/server.p12" "$pass" 443 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (: </dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $server || exit 1; sleep 0.2; done
java -Xmx4g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=../stubs/hosts \
  -Djavax.net.ssl.trustStore="$tls/truststore.p12" -Djavax.net.ssl.trustStorePassword="$pass" \
  -Ddriver.steps="$steps" ${updates:+"$updates"} \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath):target/aar/monitor/classes.jar" \
  org.junit.runner.JUnitCore id.co.cynolin.admin.AppDriver
