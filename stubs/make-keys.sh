#!/usr/bin/env bash
# Makes test key material for the stand-in upstream with the JDK's keytool, in the folder given
# (default: keys): server.p12 (localhost key, trusts the client) and client.p12 (client key,
# trusts the server), both with the password "changeit".
set -e
dir=${1:-keys}
mkdir -p "$dir" && cd "$dir"
rm -f server.p12 client.p12 server.cer client.cer
kt() { keytool "$@" -storetype PKCS12 -storepass changeit; }
kt -genkeypair -alias server -keyalg RSA -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -validity 365 -keystore server.p12
kt -genkeypair -alias client -keyalg RSA -dname CN=proxy-client -validity 365 -keystore client.p12
kt -exportcert -alias server -keystore server.p12 -file server.cer
kt -exportcert -alias client -keystore client.p12 -file client.cer
kt -importcert -noprompt -alias server -file server.cer -keystore client.p12
kt -importcert -noprompt -alias client -file client.cer -keystore server.p12
