#!/usr/bin/env bash
# Unpacks the AndroidX AARs and Capacitor, then runs Debian's aapt to make R.java and the resource apk Robolectric loads.
# Usage: prepare-android.sh <basedir> <target>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
cap=$base/node_modules/@capacitor/android/capacitor/src/main

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }
[ -d "$cap" ] && [ -d "$base/node_modules/@capacitor/preferences" ] || (cd "$base" && npm ci --no-audit --no-fund)

rm -rf "$target/aars" "$target/libres" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/libres" "$target/assets" "$target/generated-sources/r" "$target/classes" \
  "$target/test-classes/com/android/tools"

packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aars/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
  done
  rm -rf "$target/classes/META-INF/versions"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    mkdir -p "$target/libres/$name"
    cp -r "$dir/res" "$target/libres/$name/res"
    packages+=("$pkg")
  fi
done
mkdir -p "$target/libres/capacitor"
cp -r "$cap/res" "$target/libres/capacitor/res"
packages+=(com.getcapacitor.android)

cp -r "$cap/assets/." "$target/assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"

aapt dump resources "$framework" \
  | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' > "$target/framework-attrs.txt"
python3 "$base/tools/aapt1-compat.py" "$target/framework-attrs.txt" "$target/libres"

# the debug build's res (the servers on this machine) comes first, so its values win over the app's
args=()
[ -d "$base/src/debug/res" ] && args+=(-S "$base/src/debug/res")
args+=(-S "$base/src/main/res")
for d in "$target"/libres/*/res; do args+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${args[@]}" -A "$target/assets" \
  --min-sdk-version 24 --target-sdk-version 35 --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixvoro.messages
PROPS
