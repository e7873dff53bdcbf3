#!/usr/bin/env bash
# Starts the page-server stand-in (stubs/PageServer.java) on 127.0.0.1:8800, then the browser in
# MicroEmulator's window; the stand-in is stopped when the window closes.
# Search engine of the start page's search field: SEARCH_URL (default DuckDuckGo's HTML search).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" PageServer 8800 "web=${SEARCH_URL:-https://html.duckduckgo.com/html/}" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Dsiemens.disk=disk/a -cp "$cp" org.microemu.app.Main --appclassloader system Browser --propertiesjad Browser.jad
