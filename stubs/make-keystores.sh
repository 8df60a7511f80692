#!/usr/bin/env bash
# Stand-in TLS material: makes, with keytool, a self-signed key store for the stand-in servers
# (print service and desktop web service) and a trust store holding its certificate, each with a
# file holding its password. Nothing of it is committed; it is made again when older than 20 days.
#   bash stubs/make-keystores.sh DIR
set -e
dir=${1:-target/tls}
mkdir -p "$dir"
cd "$dir"
if [ -f truststore.jks ] && [ -n "$(find truststore.jks -mtime -20)" ]; then exit 0; fi
rm -f keystore.jks truststore.jks server.cer
pass=standin-$RANDOM$RANDOM
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype JKS -keystore keystore.jks -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -alias standin -keystore keystore.jks -storepass "$pass" -file server.cer >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file server.cer \
    -storetype JKS -keystore truststore.jks -storepass "$pass" 2>/dev/null
printf '%s\n' "$pass" > keystore.pass
printf '%s\n' "$pass" > truststore.pass
echo "stand-in key store and trust store made in $PWD"
