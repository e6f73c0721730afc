#!/usr/bin/env bash
# Starts the program: the backend stand-in (stubs/backend) on a free local port, then the app's launcher
# activity under Robolectric (its host here), fed a user's actions one per line from FILE or standard input:
#   text <view-id> <value> | click <view-id> | key <KEYCODE_NAME> | wait <ms> | screen | shot <file.png> | quit
# Usage: ./start.sh [FILE]
set -euo pipefail
cd "$(dirname "$0")"
script=${1:--}
[ "$script" = - ] || script=$(realpath "$script")
mkdir -p target
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile="$PWD/target/classpath.txt" -Dmdep.includeScope=test >&2
java stubs/backend/BackendStub.java "$port" &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for i in $(seq 1 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Dstart.backend="http://127.0.0.1:$port" -Dstart.script="$script" \
  -cp "app/target/test-classes:app/target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.brivofen.android.ottplayer.start.StartApp
