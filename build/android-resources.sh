#!/usr/bin/env bash
# Turns the AARs that Maven fetched into what javac and Robolectric read: their classes go into
# target/classes (test-only AARs into target/test-classes), their resources and the app's go
# through Debian's aapt into target/resources.ap_ with an R class for every package, and
# Robolectric's test config points at that archive and the app's manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=target/android
rm -rf "$out"
mkdir -p "$out/gen" target/classes/com/android/tools target/test-classes
resources=()
packages=()
unpack() { # AAR, folder its classes go to
  local dir=$out/aar/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt does not take <id name="..."/>; the same id as an item it does.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\)[^>]*/>|<item type="id" name=\1/>|g' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}
for aar in target/aars/*.aar; do unpack "$aar" target/classes; done
for aar in target/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" target/test-classes; done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/gen" -F target/resources.ap_
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -f "$out/gen/com/dalrerio/tv/R.java"
cat > target/classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dalrerio.tv
CONFIG
