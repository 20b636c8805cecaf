#!/usr/bin/env bash
# The start (see README): builds the app and its tests, then runs cloud.ixvoro.mobile.Start under Robolectric with the
# host's settings of pom.xml. Plugin calls are read on standard input, answers and events printed on standard output.
# DEBUG=1 shows the app's log on standard error.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/start.classpath >&2
settings=$(mvn -q -B help:evaluate -Dexpression=host.settings -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
exec java -Drobolectric.usePreinstrumentedJars=false $settings -Ddebug="${DEBUG:+true}" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" cloud.ixvoro.mobile.Start
