#!/usr/bin/env bash
# Makes R (app, ...ottplayer.elemental and the libraries' packages, same ids) and the linked resources with
# Debian's aapt, and the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
root=$(cd "$1" && pwd)
target=$2
libs=$root/libs/target/aar-res
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
while read -r dir; do res_args+=(-S "$dir"); done < "$libs/res-dirs.txt"
packages=$(paste -sd: "$libs/packages.txt")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --custom-package com.brivofen.android.ottplayer \
  --extra-packages "$packages:androidx.leanback.preference:com.brivofen.android.ottplayer.elemental" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brivofen.android.ottplayer
PROPS
