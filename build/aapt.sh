#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1: their classes go into the classes output (the test
# ones into the test classes), their res/ is compiled with the app's by Debian's aapt, which writes
# R for the app, for com.ixmevik.miscandroid and for every AAR's package, and the resource package
# that Robolectric loads.
set -e
aars=$1 framework=$2
res=() pkgs=com.ixmevik.miscandroid
for f in "$aars"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  case $f in */androidx.test*) out=target/test-classes;; *) out=target/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" -x 'META-INF/*' -d "$out"
  done
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J target/generated-sources/r --extra-packages "$pkgs" \
  -F target/resources.apk
