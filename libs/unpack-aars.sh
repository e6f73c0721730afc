#!/usr/bin/env bash
# Unpacks each AAR in TARGET/aars: classes.jar and libs/*.jar into TARGET/classes, res/ into
# TARGET/aar-res/<name>/res; lists the res folders (res-dirs.txt) and manifest packages (packages.txt) for aapt.
set -euo pipefail
target=$1
cd "$target"
mkdir -p classes aar-res
stamp=aar-res/.stamp
if [ -f "$stamp" ] && [ -z "$(find aars -newer "$stamp" -name '*.aar' | head -1)" ]; then exit 0; fi
: > aar-res/res-dirs.txt
: > aar-res/packages.txt
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  work=aar-res/$name
  rm -rf "$work"; mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d classes
  done
  rm -f "$work"/classes.jar; rm -rf "$work"/libs "$work"/jni
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    echo "$target/$work/res" >> aar-res/res-dirs.txt
    [ -n "$pkg" ] && echo "$pkg" >> aar-res/packages.txt
  fi
done
touch "$stamp"
