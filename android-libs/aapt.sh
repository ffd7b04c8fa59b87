#!/usr/bin/env bash
# Unpacks each AAR under target/aar/<name>, then links the app's resources with every unpacked AAR's res/ (aapt, Android 10's, from Debian) into
# target/resources.ap_ for Robolectric, and writes R.java for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")"
out=target/generated-sources/r
rm -rf "$out" && mkdir -p "$out"
rm -rf target/aar && mkdir -p target/aar
for aar in target/aars/*.aar; do
  mkdir -p "target/aar/$(basename "$aar" .aar)" && unzip -qq -o "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "target/aar/$(basename "$aar" .aar)" || [ $? -eq 11 ]
done
# Android 10's aapt predates the <id name=".."/> short form that newer AARs use, and its framework
# has no android:lStar (API 31), which androidx.core's styleables name.
find target/aar -path '*/res/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>||g' {} +
# Its framework-res (API 29) lacks the microphone service type: that attribute is left out of the
# manifest it links (the manifest itself, which Robolectric reads, keeps it).
sed 's/ android:foregroundServiceType="[^"]*"//' ../src/main/AndroidManifest.xml > target/AndroidManifest.xml
res=() pkgs=()
for dir in target/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M target/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out" -F target/resources.ap_
