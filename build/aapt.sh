#!/usr/bin/env bash
# Packages src/main/AndroidManifest.xml, res/ and assets/ with the AARs' own resources into
# target/resources.ap_ (the apk Robolectric loads) and writes R for the AAR packages.
# The app's own R.java in src/main/java stays the source of its ids (res/values/public.xml pins them).
set -euo pipefail
framework=$1 aar=$2 out=$3
res=(-S src/main/res)
pkgs=()
for d in $(find "$aar" -name AndroidManifest.xml -printf "%h\n" | sort); do
  if [ -d "$d/res" ]; then
    # aapt 1 reads <item type="id"> where the AARs (built by aapt 2) write <id>; it lacks the API 31 lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf "$out/generated-r"; mkdir -p "$out/generated-r"
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I "$framework" -F "$out/resources.ap_" -J "$out/generated-r"
# this aapt writes one flat R.java; each AAR package gets a copy of it under its own name
for p in "${pkgs[@]}"; do
  mkdir -p "$out/generated-r/${p//.//}"
  sed "s/^package .*;/package $p;/" "$out/generated-r/R.java" > "$out/generated-r/${p//.//}/R.java"
done
rm -f "$out/generated-r/R.java"
