#!/usr/bin/env bash
# Stand-in material made at run time, nothing of it committed: a TLS key for the stand-in server
# with the app's server names in its certificate and a trust store that holds that certificate;
# a test signing key; and the update that stubs/release.json describes, a real archive of this
# app's package made by aapt from the app's manifest with that version, signed with the test key.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
mkdir -p "$dir"
key() { # alias, extra keytool arguments
  keytool -genkeypair -keystore "$dir/$1.p12" -storetype PKCS12 -storepass stand-in -alias "$1" \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=DALRERIO $1" "${@:2}" >/dev/null 2>&1
  keytool -exportcert -keystore "$dir/$1.p12" -storepass stand-in -alias "$1" -file "$dir/$1.cer" >/dev/null 2>&1
}
if [ ! -f "$dir/truststore.p12" ]; then
  names=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  key server -ext "SAN=$names"
  keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass stand-in \
    -alias server -file "$dir/server.cer" >/dev/null 2>&1
fi
[ -f "$dir/signer.p12" ] || key signer
if [ ! -f "$dir/update.apk" ] || [ stubs/release.json -nt "$dir/update.apk" ] || [ src/main/AndroidManifest.xml -nt "$dir/update.apk" ]; then
  code=$(sed -n 's/.*"versionCode": *\([0-9]*\).*/\1/p' stubs/release.json)
  name=$(sed -n 's/.*"versionName": *"\([^"]*\)".*/\1/p' stubs/release.json)
  sed -e "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$code\"/" \
      -e "s/android:versionName=\"[^\"]*\"/android:versionName=\"$name\"/" src/main/AndroidManifest.xml > "$dir/AndroidManifest.xml"
  aapt package -f -M "$dir/AndroidManifest.xml" -S src/main/res -I /usr/share/android-framework-res/framework-res.apk \
    -F "$dir/update-unsigned.apk"
  apksigner sign --ks "$dir/signer.p12" --ks-pass pass:stand-in --ks-key-alias signer --out "$dir/update.apk" "$dir/update-unsigned.apk"
fi
# A preview build's own config assets, as a debuggable ".network" build carries them: tokens made
# here for each run, packed by aapt as an assets-only archive that tests load as a context's assets.
if [ ! -f "$dir/network-config.apk" ]; then
  mkdir -p "$dir/network/assets"
  token() { head -c 24 /dev/urandom | base64 | tr '+/' '-_'; }
  printf '{"baseUrl": "https://tvhub.example", "token": "%s"}\n' "$(token)" > "$dir/network/assets/direct-config.json"
  printf '{"token": "%s"}\n' "$(token)" > "$dir/network/assets/relay-config.json"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.dalrerio.tv.network" />\n' > "$dir/network/AndroidManifest.xml"
  aapt package -f -M "$dir/network/AndroidManifest.xml" -A "$dir/network/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$dir/network-config.apk"
fi
