#!/usr/bin/env bash
# Builds everything, starts the stand-in repository on loopback with the example's version group and the freshly
# built stand-in plugins, runs the example against it, and stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -B -q package -DskipTests org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath.txt

data=example/target/repository
rm -rf "$data"
cp -r example/repository "$data"
for plugin in java archive build-info; do
  mkdir -p "$data/packages/$plugin/1.0-1/files"
  cp stubs/plugins/target/plinto-stub-plugins-*-"$plugin".jar "$data/packages/$plugin/1.0-1/files/$plugin.jar"
done

port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java -cp "stubs/repository/target/classes:$(cat stubs/repository/target/classpath.txt)" \
  build.plinto.stubs.repository.RepositoryServerKt "$port" "$data" &
server=$!
trap 'kill $server' EXIT
until python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:$port/packages')" 2>/dev/null; do sleep 0.2; done

PLINTO_HOME=example/target/home PLINTO_REPOSITORY="http://127.0.0.1:$port" \
  java -cp "example/target/classes:$(cat example/target/classpath.txt)" build.plinto.example.ExampleKt example/workspace
