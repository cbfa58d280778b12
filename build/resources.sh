#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to the build folder's aar/, puts their classes beside the app's,
# and has aapt build R.java and the resource package from the app's and the libraries' resources.
# Usage: build/resources.sh [build folder, default target]
set -e
cd "$(dirname "$0")/.."
T="${1:-target}"
RES=(); PKGS=()
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes"
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
