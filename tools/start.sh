#!/usr/bin/env bash
# The start: builds the app, then runs it with Robolectric standing in for Android (see README).
# MainActivity is launched, the plug-ins and the loopback address are printed, and each line of
# standard input goes to Capacitor's bridge as a page message until standard input ends.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath </dev/null
repo=$(mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout </dev/null | sed 's/\x1b\[[0-9;]*m//g')
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" -Djava.io.tmpdir=target \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.zaltetec.iptvplayer.host.AppLauncher
