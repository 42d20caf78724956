#!/usr/bin/env bash
# Starts JMS Rain in MicroEmulator's window (needs a display; Xvfb on a server), with the
# upload server stand-in on this machine and the sample picture as the camera.
# Build first: mvn package
set -e
cd "$(dirname "$0")"
port=${UPLOAD_PORT:-8765}
mkdir -p target/uploads
java -cp target/JMS_Rain-stubs.jar UploadServer "$port" target/uploads &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dcamera.image=stubs/sample.png \
  -cp "target/JMS_Rain-stubs.jar:$(cat target/classpath.txt)" org.microemu.app.Main target/JMS_Rain.jar
