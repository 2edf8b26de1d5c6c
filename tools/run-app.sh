#!/bin/sh
# The start: builds (no tests), then runs the host in stubs/host under Robolectric.
#   tools/run-app.sh [fully.qualified.Activity]
set -e
cd "$(dirname "$0")/.."
[ -n "$SKIP_BUILD" ] || mvn -B -q test-compile
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED ${1:+-Dlaunch.activity=$1} \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" stubs.host.AppHostKt
