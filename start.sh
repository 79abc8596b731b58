#!/usr/bin/env bash
# Starts the app on its host: builds, then runs the host console (stubs/com/garlelio/host/AndroidHost)
# under Robolectric. Commands come from stdin, one a line: `bash start.sh` or `bash start.sh < script.txt`.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/aar/monitor/classes.jar" \
	org.junit.runner.JUnitCore com.garlelio.host.AndroidHost
