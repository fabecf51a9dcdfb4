#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project base dir; $1 = target dir.
# 1. unzips each AAR that maven-dependency-plugin copied to target/aar/<scope>/ and extracts its
#    classes.jar into target/classes (compile scope) or target/test-classes (test scope);
# 2. aapt: app res + the AARs' res -> R.java for the app and every library package
#    (target/generated-sources/r) and binary resources + assets (target/resources.ap_).
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  [ "$(id -u)" = 0 ] || { echo "missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
  echo "android-prepare: installing aapt android-framework-res unzip" >&2
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q aapt android-framework-res unzip >/dev/null \
    || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res unzip >/dev/null; }
fi
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=(); PKGS=()
for scope in compile test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$out"      # no -x 'META-INF/*': support-v4's jar has nothing else (exit 11)
    [ "$scope" = compile ] || continue
    # a library with a non-empty R.txt gets its own R class (its classes read android.support.xxx.R)
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q;}' "$d/AndroidManifest.xml")")
    [ -n "$(find "$d/res" -type f -print -quit 2>/dev/null)" ] && RES+=(-S "$d/res")
  done
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
