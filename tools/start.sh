#!/usr/bin/env bash
# The start command: builds the app, starts the server stub on https://localhost:$STUB_PORT (default 8443)
# unless one already answers there, and runs the manifest's launcher activity under Robolectric (the Start class), which reads
# commands from standard input and saves a PNG of each screen in target/screens.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null
cp="$root/app/target/test-classes:$root/app/target/classes:$(cat "$root/app/target/classpath.txt")"
stub=stubs/server
port=${STUB_PORT:-8443}
if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
  java -cp "$cp" -Dstub.users=$stub/users.json -Dstub.keystore=$stub/localhost.p12 mastostub.StubServer $port </dev/null &
  trap 'kill $! 2>/dev/null' EXIT
  sleep 2
fi
rm -rf target/screens
java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djavax.net.ssl.trustStore=$stub/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "$cp" org.junit.runner.JUnitCore com.ixtavel.stegodon.Start
