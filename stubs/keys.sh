#!/usr/bin/env bash
# Stand-in TLS: a key for the stand-in server with the app's server names in its certificate, and
# a trust store that holds that certificate, made at run time with the JDK's keytool.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
names=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass stand-in -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=DALRERIO stand-in" -ext "SAN=$names" >/dev/null 2>&1
keytool -exportcert -keystore "$dir/server.p12" -storepass stand-in -alias server -file "$dir/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass stand-in \
  -alias server -file "$dir/server.cer" >/dev/null 2>&1
