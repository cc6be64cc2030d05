#!/bin/sh
# Starts CryptoClient from the built classes (mvn compile): sh crypto.sh OPERATION -key value ...
# MAIN names another program to start the same way; JAVA_OPTS is handed to java.
cd "$(dirname "$0")" || exit 1
exec java --patch-module jdk.unsupported=target/jdk-patch \
    --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED \
    -Dlog4j.configuration=file:log4j.xml $JAVA_OPTS \
    -cp "target/classes:$(cat target/classpath.txt)" "${MAIN:-kz.peldarix.crypto.lib.CryptoClient}" "$@"
