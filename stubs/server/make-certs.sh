#!/bin/sh
# Regenerates the stand-in server's key store (inside its jar) and the clients' trust store, both
# PKCS12 with the password "changeit": one self-signed certificate naming every host in ./hosts.
set -e
cd "$(dirname "$0")"
KS=src/main/resources/com/lorvevik/stubs/server/server.p12
SAN=$(awk '$1 !~ /^#/ && NF > 1 && $2 != "localhost" { printf "%sdns:%s", s, $2; s = "," }' hosts)
rm -f "$KS" truststore.p12
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" -validity 36500 \
    -dname "CN=JozzLaunch stand-in server" -ext "SAN=$SAN" \
    -keystore "$KS" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias server -keystore "$KS" -storepass changeit -file server.crt
keytool -importcert -noprompt -alias server -file server.crt \
    -keystore truststore.p12 -storetype PKCS12 -storepass changeit
rm server.crt
