#!/bin/sh
# The start: builds the app, then runs it under Robolectric, playing its UI's side from the
# lines of standard input (see README.md).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.dratevik.launcher.Console
