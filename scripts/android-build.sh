#!/bin/bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the .aar libraries' classes into target/classes, makes R with aapt v1 over the
# app's and the libraries' resources, and writes Robolectric's test_config.properties.
set -euo pipefail
base="$1"; target="$2"
fw=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
mkdir -p "$target/aars-unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=(com.tellato.android.cm_libs)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aars-unpacked/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" -I "$fw" \
  -J "$target/generated-sources/r" --custom-package com.jalbeza.lw.parallax_wallpaper \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${asset_args[@]}" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.jalbeza.lw.parallax_wallpaper
PROPS
