#!/usr/bin/env bash
# The start: builds the app, then runs the stand-in server and the app under Robolectric (launcher.Start),
# reading the page's calls from standard input, one JSON object a line.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=stubs/server/hosts -cp "target/classes:$(cat target/classpath.txt)" launcher.Start
