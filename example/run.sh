#!/usr/bin/env bash
# Builds the example plug-in's jar into target/example/plugins and runs Host over its folder.
# Needs target/classes: run `mvn -B package` first.
set -e
cd "$(dirname "$0")/.."
out=target/example
rm -rf "$out" && mkdir -p "$out/plugin" "$out/host" "$out/plugins/hello"
javac -cp target/classes -d "$out/plugin" example/plugin/example/hello/HelloPlugIn.java
cp example/plugin/example/hello/greeting.txt "$out/plugin/example/hello/"
jar cf "$out/plugins/hello.jar" -C "$out/plugin" .
javac -cp target/classes -d "$out/host" example/Host.java
java -cp "target/classes:$out/host" Host "$PWD/$out/plugins/hello" java:example.hello.HelloPlugIn
